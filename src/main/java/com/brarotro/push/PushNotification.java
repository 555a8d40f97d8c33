package com.brarotro.push;

/**
 * Object for providing notification information.
 */
public class PushNotification {
	
	/**
	 * -1 means the notification was not shown. It is also what the no-argument constructor leaves.
	 */
	private int notificationId = -1;
	/**
	 * Filled from the "messageID" extra, unlike notificationId, which comes from "notificationID".
	 */
	private String id;
	private String mimeType;
	private String title;
	private String message;
	private String url;
	private boolean sound;
	private boolean vibrate;
	private boolean lights;
	private String additionalInfo;
	private String mediaData;

	/**
	 * Setters are package-private, so an instance made this way outside the package keeps null
	 * strings, false flags and id -1.
	 */
	public PushNotification() {
	}

	/**
	 * Used by AbstractPushReceiver. url, flags, additionalInfo and mediaData are set afterwards
	 * through the setters.
	 */
	PushNotification(String id, int notificationId, String mimeType, String title, String message) {
		this.id = id;
		this.notificationId = notificationId;
		this.mimeType = mimeType;
		this.title = title;
		this.message = message;
	}

	public String getId() {
		return id;
	}
	void setId(String id) {
		this.id = id;
	}

	/**
	 * If notification was shown, method will return id of notification, otherwise -1 should be retrieved.
	 */
	public int getNotificationId() {
		return notificationId;
	}
	void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	/**
	 * @return Mime type of the push message/notification
	 */
	public String getMimeType() {
		return mimeType;
	}
	void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * Always returns an empty string.
	 *
	 * @deprecated Use {@link #getAdditionalInfo} to get custom notification data.
	 */
    @Deprecated
	public String getJsonMessage() {
		// Returns "" whatever the notification holds.
		return "";
	}

	/**
	 * This method will return notification title.
	 */
	public String getTitle() {
		return title;
	}
	void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Will return notification message.
	 */
	public String getMessage() {
		return message;
	}
	void setMessage(String message) {
		this.message = message;
	}

	/**
	 * This method will return notification associated web view URL.
	 */
	public String getUrl() {
		return url;
	}
	void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Will notification produce sound on the device?
	 */
	public boolean makeSound() {
		return sound;
	}
	void setSound(boolean sound) {
		this.sound = sound;
	}

	/**
	 * Will notification produce vibration on the device?
	 */
	public boolean vibrate() {
		return vibrate;
	}
	void setVibration(boolean vibrate) {
		this.vibrate = vibrate;
	}
	
	/**
	 * Will notification activate lights on the device?
	 */
	public boolean showLights() {
		return lights;
	}
	void setLights(boolean lights) {
		this.lights = lights;
	}

	/**
	 * Some notifications pushed have custom data in some proprietary format. This data represents more structured data for notifications.
	 */
	public String getAdditionalInfo() {
		return additionalInfo;
	}
	void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}
	
	/**
	 * Some notifications pushed have media data, e.g. rich media content.
	 */
	public String getMediaData() {
		return mediaData;
	}
	void setMediaData(String mediaData) {
		this.mediaData = mediaData;
	}
	
	@Override
	public String toString() {
		// Null fields print as "null". Message and other text appear in full.
		return "ID: " + getId() + " | notification ID: " + getNotificationId() + " | MIME type: " + getMimeType() + " | message: " + getMessage() + " | title: " + getTitle() + " | URL: " + getUrl() + " | sound: " + makeSound() + " | vibrate: " + vibrate() + " | light: " + showLights() + " | additionalInfo: " + getAdditionalInfo() + " | media data: " + getMediaData();
	}
}
