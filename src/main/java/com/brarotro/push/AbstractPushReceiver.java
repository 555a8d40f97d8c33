package com.brarotro.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Callback mechanism. Class that receives various callbacks broadcasted by the Push library. Subclass this to get callbacks from
 * Push.<br>
 * Note that methods of this class are executed on the main thread.
 */
public abstract class AbstractPushReceiver extends BroadcastReceiver {
	
	private static final String actionRegistered = "com.brarotro.push.intent.REGISTERED_FOR_NOTIFICATIONS";
	private static final String actionRegistrationRefreshed = "com.brarotro.push.intent.REGISTRATION_REFRESHED";
	private static final String actionUnregistered = "com.brarotro.push.intent.UNREGISTERED_FROM_NOTIFICATIONS";
	private static final String actionError = "com.brarotro.push.intent.ERROR";
	private static final String actionNotificationReceived = "com.brarotro.push.intent.NOTIFICATION_RECEIVED";
	private static final String actionNotificationOpened = "com.brarotro.push.intent.NOTIFICATION_OPENED";
	
	/**
	 * Shared by both notification actions. createPushNotification builds it only for text MIME
	 * types; for any other type it is null, whatever an earlier broadcast on this instance held.
	 */
	private PushNotification notification;

	/**
	 * Handles received broadcasts.
	 * 
	 * @param context
	 *            The Context in which the receiver is running.
	 * @param intent
	 *            The Intent being received.
     */
	@Override
	public final void onReceive(Context context, Intent intent) {
		// The action may be null. Each comparison calls equals on the constant, so a null or
		// unknown action matches nothing and the broadcast is ignored.
		String currentAction = intent.getAction();

		if (actionRegistered.equals(currentAction)) {
			onRegistered(context);
		} else if (actionRegistrationRefreshed.equals(currentAction)) {
			onRegistrationRefreshed(context);
		} else if (actionNotificationReceived.equals(currentAction)) {
			notification = createPushNotification(intent);
			onNotificationReceived(notification, context);
		} else if (actionNotificationOpened.equals(currentAction)) {
			notification = createPushNotification(intent);
			onNotificationOpened(notification, context);
		} else if (actionUnregistered.equals(currentAction)) {
			onUnregistered(context);
		} else if (actionError.equals(currentAction)) {
			// -1 is what the callback receives when the broadcast carries no reason extra.
			int reason = intent.getIntExtra("com.push.reason", -1);
			onError(reason, context);
		}
	}

	/**
	 * Builds a notification only for "text/plain" or "text/html". A missing mimeType extra counts
	 * as neither.
	 */
	private PushNotification createPushNotification(Intent i) {
		String mimeType = i.getStringExtra("mimeType");
		notification = null;

		//Read the PushNotification details only of the text based notifications
		if ("text/plain".equals(mimeType) || "text/html".equals(mimeType)) {
			// Missing extras fall back to -1 for the id and false for the flags, matching the
			// defaults of PushNotification. String extras are null when absent.
			int notificationId = i.getIntExtra("notificationID", -1);
			String pushId = i.getStringExtra("messageID");
			String message = i.getStringExtra("message");
			String title = i.getStringExtra("title");
			String url = i.getStringExtra("url");
			boolean sound = i.getBooleanExtra("sound", false);
			boolean vibrate = i.getBooleanExtra("vibrate", false);
			// The extra key is "light", singular, while the setter is setLights.
			boolean lights = i.getBooleanExtra("light", false);
			String additionalInfo = i.getStringExtra("additionalInfo");
			String mediaData = i.getStringExtra("mediaData");

			notification = new PushNotification(pushId, notificationId, mimeType, title, message);
			notification.setUrl(url);
			notification.setSound(sound);
			notification.setVibration(vibrate);
			notification.setLights(lights);
			notification.setAdditionalInfo(additionalInfo);
			notification.setMediaData(mediaData);
		}

		return notification;
	}

	/**
	 * Called when push registration refresh notification arrives.
	 *
	 * @param context
	 *            Application context.
     */
	protected void onRegistrationRefreshed(Context context){}

	/**
	 * Called when device is registered for push notifications reception.
	 *
	 * @param context
	 *            Application context.
	 */
	public abstract void onRegistered(Context context);
	
	/**
	 * Called on push notification reception.
	 * 
	 * @param notification
	 *            Notification content structured as {@link PushNotification} object.
	 * @param context
	 *            Application context.
     */
	public abstract void onNotificationReceived(PushNotification notification, Context context);

	/**
	 * Called when device is successfully unregistered from receiving push notifications.
	 *
	 * @param context
	 *            Application context.
     */
	public abstract void onUnregistered(Context context);
	
	/**
	 * Called on broken registration flow or on internal errors.
	 * 
	 * @param reason
	 *            Reason why push notifications can not be brought to devices.
	 * @param context
	 *            Application context.
     */
	public abstract void onError(int reason, Context context);

	/**
	 * Called when notification has been opened.
	 *
	 * @param notification
	 *            Notification content structured as {@link PushNotification} object.
	 * @param context
	 *            Application context.
     */
	protected void onNotificationOpened(PushNotification notification,  Context context){}
}
