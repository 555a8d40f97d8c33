package com.brarotro.push.lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.brarotro.push.RegistrationData;
import com.brarotro.push.lib.model.RegistrationModel;
import com.brarotro.push.lib.model.UnregistrationModel;
import com.brarotro.push.lib.util.Consts;
import com.brarotro.push.lib.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prefs class is a wrapper for an Android phone's SharedPreferences class. It's used for saving and restoring variables used in the PushEngine SDK.
 * 
 */
public class Prefs {
	private SharedPreferences prefs = null;
	private SharedPreferences.Editor editor = null;
	// application configuration
	private int applicationVersion = Integer.MIN_VALUE;
	private String applicationName = "";
	private String senderId = "";
	private String applicationId = "";
	private String applicationSecret = "";
	// registration data
	private String deviceId = "";
	private String phoneRegistrationId = "";
	private String userId = "";
	private String channels = "";
	private String additionalInfo = "";
	private int startQuietHour = -1;
	private int startQuietMinute = -1;
	private int endQuietHour = -1;
	private int endQuietMinute = -1;
	/**
	 * id for the last message received if any
	 */
	private String messageId = "";
	/**
	 * variable indicating whether developer using this sdk wants to override default behavior for how received messages are handled
	 */
	private boolean developerHandleMessage;
	/**
	 * settings related to how incoming notifications look and feel
	 */
	private int sound = -1;
	private int vibration = -1;
	private int lights = -1;
	private int soundResourceId = -1;
	private String vibrationPattern = "";
	private int lightsColor = -1;
	private int lightsOnMS = -1;
	private int lightsOffMS = -1;
	// additional settings for how incoming notifications look and feel
	private String tickerText;
	private int icon;
	private int layoutId;
	private int titleId;
	/**
	 * id for remoteMessage is variable that Notification.Builder uses and create text field for notification
	 */
	private int textId;
	private int dateId;
	private int imageId;
	private int imageDrawableId;
	// data for geolocation
	private boolean locationEnabled;
	private String locationLatitude;
	private String locationLongitude;
	private long locationTimeSaved;
	private long locationTimeSent;
	private int locationSendingInterval;
	private boolean usingCustomLocationService;
	// data for timezone
	private int timeZoneOffset;
	private boolean checkTimeZoneAutomatically;
	private boolean timeZoneChanged;
	private boolean quietTime;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Application/Activity context
	 */
	public Prefs(Context context) {
		this.prefs = context.getApplicationContext().getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE);
		// One editor is shared by every setter and the remove methods, so all setters only stage
		// changes; nothing reaches storage until save() runs, and getters keep returning the old
		// stored value until then.
		this.editor = prefs.edit();
	}

	/**
	 * Read data
	 * 
	 * @param String
	 *            key - Key for data
	 * @param String
	 *            valuedefault - Default value
	 * @return String
	 *         for specific key
	 */
	public String getValue(String key, String valuedefault) {
		// When prefs is null this returns "" rather than valuedefault.
		if (prefs == null)
			return "";
		return prefs.getString(key, valuedefault);
	}

	/**
	 * Store data
	 * 
	 * @param String
	 *            key - Key for data
	 * @param String
	 *            value - Data that need to be saved
	 */
	public void setValue(String key, String value) {
		if (editor != null)
			editor.putString(key, value);
	}

	/**
	 * Application version
	 * 
	 * @return Versions of application saved in preferences or Integer.MIN_VALUE
	 */
	public int getApplicationVersion() {
		// Integer.MIN_VALUE means no version has been stored yet.
		return prefs == null ? Integer.MIN_VALUE : (applicationVersion = prefs.getInt("applicationVersion", Integer.MIN_VALUE));
	}

	/**
	 * Store application version in preferences
	 * 
	 * @param applicationVersion
	 */
	public void setApplicationVersion(int applicationVersion) {
		if (editor != null)
			editor.putInt("applicationVersion", applicationVersion);
	}

	/**
	 * Application name
	 * 
	 * @return
	 */
	public String getApplicationName() {
		return prefs == null ? "" : (applicationName = prefs.getString("applicationName", ""));
	}

	/**
	 * Store application name
	 * 
	 * @param applicationName
	 */
	public void setApplicationName(String applicationName) {
		if (editor != null)
			editor.putString("applicationName", applicationName);
	}

	/**
	 * Sender id
	 * 
	 * @return
	 */
	public String getSenderId() {
		return prefs == null ? "" : (senderId = prefs.getString("senderId", ""));
	}

	/**
	 * Store sender id
	 * 
	 * @param senderId
	 */
	public void setSenderId(String senderId) {
		if (editor != null)
			editor.putString("senderId", senderId);
	}

	/**
	 * Application id
	 * 
	 * @return
	 */
	public String getApplicationId() {
		return prefs == null ? "" : (applicationId = prefs.getString("applicationId", ""));
	}

	/**
	 * Store application id
	 * 
	 * @param applicationId
	 */
	public void setApplicationId(String applicationId) {
		if (editor != null)
			editor.putString("applicationId", applicationId);
	}

	/**
	 * Application secret
	 * 
	 * @return
	 */
	public String getApplicationSecret() {
		return prefs == null ? "" : (applicationSecret = prefs.getString("applicationSecret", ""));
	}

	/**
	 * Store application secret
	 * 
	 * @param applicationSecret
	 */
	public void setApplicationSecret(String applicationSecret) {
		if (editor != null)
			editor.putString("applicationSecret", applicationSecret);
	}

	/**
	 * Device id
	 * 
	 * @return
	 */
	public String getDeviceId() {
		return prefs == null ? "" : (deviceId = prefs.getString("deviceId", ""));
	}

	/**
	 * Store device id
	 * 
	 * @param deviceId
	 */
	public void setDeviceId(String deviceId) {
		if (editor != null)
			editor.putString("deviceId", deviceId);
	}

	/**
	 * Registration id
	 * 
	 * @return
	 */
	public String getRegistrationId() {
		return (prefs == null) ? "" : (phoneRegistrationId = prefs.getString("registrationId", ""));
	}

	/**
	 * Store registration id
	 * 
	 * @param registrationId
	 */
	public void setRegistrationId(String registrationId) {
		if (editor != null)
			editor.putString("registrationId", registrationId);
	}

	/**
	 * User id
	 * 
	 * @return
	 */
	public String getUserId() {
		return prefs == null ? "" : (userId = prefs.getString("userId", ""));
	}

	/**
	 * Store user id
	 * 
	 * @param userId
	 */
	public void setUserId(String userId) {
		if (editor != null)
			editor.putString("userId", userId);
	}

	/**
	 * Channels
	 * 
	 * @return
	 */
	public List<String> getChannels() {
		if (prefs == null)
			return null;
		// A missing key reads as "[]", giving an empty list. A null return happens only when prefs
		// is null, so callers must handle both null and empty.
		channels = prefs.getString("channels", "[]");

		// create json array from channels string and parse it into a list of strings called channelNames
		List<String> channelNames = new ArrayList<String>();
		JSONArray channelsJsonArr = null;
		try {
			// If the stored text is not a JSON array the constructor throws before the loop, so
			// the method logs the error and returns an empty list. A JSON null entry becomes the
			// string "null".
			channelsJsonArr = new JSONArray(channels);
			for (int i = 0; i < channelsJsonArr.length(); i++)
				channelNames.add(channelsJsonArr.opt(i).toString());
		} catch (JSONException e) {
			Util.LogError("Failed to create JSON array of channels. Error: " + e.toString());
		}

		return channelNames;
	}

	/**
	 * Store channels
	 * 
	 * @param channelNames
	 *            List of channels
	 */
	public void setChannels(List<String> channelNames) {
		if (editor == null)
			return;

		// The list is serialized as a JSON array string, e.g. ["news","sport"], which is the
		// format getChannels parses back.
		JSONArray channelsJsonArr = new JSONArray(channelNames);
		channels = channelsJsonArr.toString();

		editor.putString("channels", channels);
	}

	/**
	 * Additional informations (like email, name, etc)
	 * 
	 * @return
	 */
	public JSONObject getAdditionalInfo() throws JSONException {
		// A missing key reads as "{}", giving an empty object; a stored string that is not a JSON
		// object makes this throw JSONException.
		return prefs == null ? null : new JSONObject(additionalInfo = prefs.getString("additionalInfo", "{}"));
	}

	/**
	 * Store additional informations
	 * 
	 * @param infos
	 */
	public void setAdditionalInfo(JSONObject infos) {
		// infos must not be null, since toString() is called on it before storing.
		if (editor != null)
			editor.putString("additionalInfo", (additionalInfo = infos.toString()));
	}

	/**
	 * Message id
	 * 
	 * @return
	 */
	public String getMessageId() {
		return prefs == null ? "" : (messageId = prefs.getString("messageId", ""));
	}

	/**
	 * Store message id
	 * 
	 * @param messageId
	 */
	public void setMessageId(String messageId) {
		if (editor != null)
			editor.putString("messageId", messageId);
	}

	public boolean isDefaultMessageHandlingOverriden() {
		// Defaults to false, so default message handling applies until
		// overrideDefaultMessageHandling(true) has been saved.
		return this.prefs == null ? false : (developerHandleMessage = prefs.getBoolean("developerHandleMessage", false));
	}

	/**
	 * Override default message handling
	 * 
	 * @param developerHandleMessage
	 */
	public void overrideDefaultMessageHandling(boolean developerHandleMessage) {
		if (editor != null)
			editor.putBoolean("developerHandleMessage", developerHandleMessage);
	}

	/**
	 * Start hour of quiet time
	 * 
	 * @return Start hour of quiet time
	 */
	public int getStartQuietHour() {
		// -1 means no start hour has been stored; the other quiet-time hour and minute getters use
		// the same -1 default.
		return prefs == null ? -1 : (startQuietHour = prefs.getInt("startQuietHour", -1));
	}

	/**
	 * Store start hour of quiet time
	 * 
	 * @param startQuietHour
	 */
	public void setStartQuietHour(int startQuietHour) {
		if (editor != null)
			editor.putInt("startQuietHour", startQuietHour);
	}

	/**
	 * End hour of quiet time
	 * 
	 * @return End hour of quiet time
	 */
	public int getEndQuietHour() {
		return prefs == null ? -1 : (endQuietHour = prefs.getInt("endQuietHour", -1));
	}

	/**
	 * Store end hour of quiet time
	 * 
	 * @param endQuietHour
	 */
	public void setEndQuietHour(int endQuietHour) {
		if (editor != null)
			editor.putInt("endQuietHour", endQuietHour);
	}

	/**
	 * Check if now is quiet hour
	 * 
	 * @return
	 */
	public boolean isQuietTime() {
		return prefs == null ? false : (quietTime = prefs.getBoolean("quietTime", false));
	}

	/**
	 * Store if now is quiet time
	 * 
	 * @param quietTime
	 */
	public void setQuietTime(boolean quietTime) {
		if (editor != null)
			editor.putBoolean("quietTime", quietTime);
	}

	/**
	 * Start minute of quiet time
	 * 
	 * @return Start minute of quiet time
	 */
	public int getStartQuietMinute() {
		return prefs == null ? -1 : (startQuietMinute = prefs.getInt("startQuietMinute", -1));
	}

	/**
	 * Store start minute of quiet time
	 * 
	 * @param startQuietMinute
	 */
	public void setStartQuietMinute(int startQuietMinute) {
		if (editor != null)
			editor.putInt("startQuietMinute", startQuietMinute);
	}

	/**
	 * End minute of quiet time
	 * 
	 * @return End minute of quiet time
	 */
	public int getEndQuietMinute() {
		return prefs == null ? -1 : (endQuietMinute = prefs.getInt("endQuietMinute", -1));
	}

	/**
	 * Store end minute of quiet time
	 * 
	 * @param endQuietMinute
	 */
	public void setEndQuietMinute(int endQuietMinute) {
		if (editor != null)
			editor.putInt("endQuietMinute", endQuietMinute);
	}

	/**
	 * Sound for notifications
	 * 
	 * @return
	 */
	public int getSound() {
		// -1 is the default for notification settings that were never stored; the other int
		// getters for notification look and feel follow the same rule.
		return prefs == null ? -1 : (sound = prefs.getInt("sound", -1));
	}

	/**
	 * Store sound for notifications
	 * 
	 * @param sound
	 */
	public void setSound(int sound) {
		if (editor != null)
			editor.putInt("sound", sound);
	}

	/**
	 * Vibration for notifications
	 * 
	 * @return
	 */
	public int getVibration() {
		return prefs == null ? -1 : (vibration = prefs.getInt("vibration", -1));
	}

	/**
	 * Store vibration for notifications
	 * 
	 * @param vibration
	 */
	public void setVibration(int vibration) {
		if (editor != null)
			editor.putInt("vibration", vibration);
	}

	/**
	 * Light for notifications
	 * 
	 * @return
	 */
	public int getLight() {
		return prefs == null ? -1 : (lights = prefs.getInt("light", -1));
	}

	/**
	 * Store light for notifications
	 * 
	 * @param light
	 */
	public void setLight(int light) {
		if (editor != null)
			editor.putInt("light", light);
	}

	public int getLightsColor() {
		return prefs == null ? -1 : (lightsColor = prefs.getInt("lightsColor", -1));
	}

	public void setLightsColor(int lightsColor) {
		if (editor != null)
			editor.putInt("lightsColor", lightsColor);
	}

	public int getLightsOnMS() {
		return prefs == null ? -1 : (lightsOnMS = prefs.getInt("lightsOnMS", -1));
	}

	public void setLightsOnMS(int lightsOnMS) {
		if (editor != null)
			editor.putInt("lightsOnMS", lightsOnMS);
	}

	public int getLightsOffMS() {
		return prefs == null ? -1 : (lightsOffMS = prefs.getInt("lightsOffMS", -1));
	}

	public void setLightsOffMS(int lightsOffMS) {
		if (editor != null)
			editor.putInt("lightsOffMS", lightsOffMS);
	}

	public int getSoundResourceId() {
		return prefs == null ? -1 : (soundResourceId = prefs.getInt("soundResourceId", -1));
	}

	public void setSoundResourceId(int soundResourceId) {
		if (editor != null)
			editor.putInt("soundResourceId", soundResourceId);
	}

	public long[] getVibrationPattern() {
		if (prefs == null)
			return null;
		// The pattern is kept as a JSON array string; a missing key reads as "[]" and yields a
		// zero-length array, not null.
		vibrationPattern = prefs.getString("vibrationPattern", "[]");

		// create json array from vibrationPattern string and parse it into a list of longs
		ArrayList<Long> vibrationPatternLongLst = new ArrayList<Long>();
		try {
			JSONArray vibrationPatternArr = new JSONArray(vibrationPattern);
			// optLong returns 0 for entries that are not numbers, so e.g. [0,"x",300] reads back
			// as {0, 0, 300}. On a parse failure the result is an empty array.
			for (int i = 0; i < vibrationPatternArr.length(); i++)
				vibrationPatternLongLst.add(vibrationPatternArr.optLong(i));
		} catch (JSONException e) {
			Util.LogError("Failed to create JSON array for vibration pattern. Error: " + e.toString());
		}
		long[] vibrationPatternLong = new long[vibrationPatternLongLst.size()];
		for (int i = 0; i < vibrationPatternLongLst.size(); i++)
			vibrationPatternLong[i] = vibrationPatternLongLst.get(i);

		return vibrationPatternLong;
	}

	public void setVibrationPattern(long[] vibrationPatternLong) {
		if (editor == null)
			return;
		JSONArray vibrationPatternJson = new JSONArray();
		// vibrationPatternLong must not be null; e.g. {0, 250, 250, 250} is stored as
		// "[0,250,250,250]".
		for (long pattern : vibrationPatternLong)
			vibrationPatternJson.put(pattern);
		vibrationPattern = vibrationPatternJson.toString();

		editor.putString("vibrationPattern", vibrationPattern);
	}

	public String getTickerText() {
		return prefs == null ? "" : (tickerText = prefs.getString("tickerText", ""));
	}

	public void setTickerText(String tickerText) {
		if (editor != null)
			editor.putString("tickerText", tickerText);
	}

	public int getIconDrawableId() {
		return prefs == null ? -1 : (icon = prefs.getInt("icon", -1));
	}

	public void setIcon(int icon) {
		if (editor != null)
			editor.putInt("icon", icon);
	}

	public int getLayoutId() {
		return prefs == null ? -1 : (layoutId = prefs.getInt("layoutId", -1));
	}

	public void setLayoutId(int layoutId) {
		if (editor != null)
			editor.putInt("layoutId", layoutId);
	}

	public int getTitleId() {
		return prefs == null ? -1 : (titleId = prefs.getInt("titleId", -1));
	}

	public void setTitleId(int titleId) {
		if (editor != null)
			editor.putInt("titleId", titleId);
	}

	public int getTextId() {
		// The text id is stored under "remoteMessageId", not "textId"; renaming the key would make
		// values saved under the old key unreadable.
		return prefs == null ? -1 : (textId = prefs.getInt("remoteMessageId", -1));
	}

	public void setTextId(int remoteMessageId) {
		if (editor != null)
			editor.putInt("remoteMessageId", remoteMessageId);
	}

	public int getDateId() {
		return prefs == null ? -1 : (dateId = prefs.getInt("dateId", -1));
	}

	public void setDateId(int dateId) {
		if (editor != null)
			editor.putInt("dateId", dateId);
	}

	public int getImageId() {
		return prefs == null ? -1 : (imageId = prefs.getInt("imageId", -1));
	}

	public void setImageId(int imageId) {
		if (editor != null)
			editor.putInt("imageId", imageId);
	}

	public int getImageDrawableId() {
		// The image drawable id is stored under "image", while the image view id uses "imageId";
		// the two keys must stay distinct.
		return prefs == null ? -1 : (imageDrawableId = prefs.getInt("image", -1));
	}

	public void setImageDrawableId(int imageDrawableId) {
		if (editor != null)
			editor.putInt("image", imageDrawableId);
	}

	/**
	 * All three values are staged and then committed together by save(), so they are persisted in
	 * one write.
	 */
	public void registrationDataToPrefs(RegistrationData registrationData) {
		JSONObject additionalInfoJson = new JSONObject(registrationData.getAdditionalInfo());
		this.setUserId(registrationData.getUserId());
		this.setChannels(registrationData.getChannels());
		this.setAdditionalInfo(additionalInfoJson);
		this.save();
	}

	/**
	 * This method is used for converting preferences data to RegistrationModel.
	 * 
	 * @returns RegistrationModel
	 * @throws JSONException 
	 */
	public RegistrationModel prefsToRegistrationModel() throws JSONException {
		RegistrationModel registrationModel = new RegistrationModel();
		registrationModel.setDeviceId(this.getDeviceId());
		registrationModel.setPhoneRegistrationId(this.getRegistrationId());
		registrationModel.setUserId(this.getUserId());
		registrationModel.setChannelNames(this.getChannels());
		// Throws JSONException when the stored additional info is not a valid JSON object, and the
		// model is not returned then.
		registrationModel.setAdditionalInfo(this.getAdditionalInfo());
		// The offset is TIME_ZONE_OFFSET_UNSET when none was stored.
		registrationModel.setTimeZoneOffset(this.getTimeZoneOffset());
		return registrationModel;
	}

	/**
	 * This method is used for converting preferences data to UnregistrationModel.
	 * 
	 * @returns UnregistrationModel
	 */
	public UnregistrationModel prefsToUnregistrationModel() {
		UnregistrationModel unregistrationModel = new UnregistrationModel();
		unregistrationModel.setDeviceId(this.getDeviceId());
		return unregistrationModel;
	}

	/**
	 * This method is used for converting preferences data to RegistrationData.
	 * 
	 * @returns RegistrationData.
	 */
	public RegistrationData prefsToUserRelatedData() {
		RegistrationData registrationData = new RegistrationData();
		registrationData.setChannels(this.getChannels());
		registrationData.setUserId(this.getUserId());
		return registrationData;
	}

	/**
	 * Remove user related values (user id, channels, additional info) from preferences.
	 */
	public void removeUserRelatedData() {
		// Removals are committed immediately by save(), which also commits any other setter calls
		// still pending on the shared editor.
		editor.remove("userId");
		editor.remove("channels");
		editor.remove("additionalInfo");
		save();
	}

	/**
	 * Remove from preferences stored registration id.
	 */
	public void removeRegistrationId() {
		editor.remove("registrationId");
		save();
	}

	/**
	 * Remove notification builder values from preferences.
	 */
	public void removeNotificationBuilderData() {
		// Only these keys are cleared; lightsColor, lightsOnMS and lightsOffMS are kept. The names
		// must match the keys the setters use, e.g. "remoteMessageId" for the text id and "image"
		// for the image drawable id.
		editor.remove("icon");
		editor.remove("tickerText");
		editor.remove("sound");
		editor.remove("vibration");
		editor.remove("light");
		editor.remove("layoutId");
		editor.remove("titleId");
		editor.remove("remoteMessageId");
		editor.remove("dateId");
		editor.remove("imageId");
		editor.remove("image");
		editor.remove("soundResourceId");
		editor.remove("vibrationPattern");
		save();
	}

	/**
	 * commit() writes synchronously and persists everything staged on the shared editor, including
	 * setter calls made elsewhere that were not yet saved; its boolean result is ignored here.
	 */
	public void save() {
		if (editor != null)
			editor.commit();
	}

	public boolean isLocationEnabled() {
		locationEnabled = prefs.getBoolean("locationEnabled", false);
		return locationEnabled;
	}

	public void setLocationEnabled(boolean locationEnabled) {
		if (editor != null)
			editor.putBoolean("locationEnabled", locationEnabled);
	}

	public int getLocationUpdateTimeInterval() {
		// 15 is returned when no interval has been stored or prefs is null.
		return prefs == null ? 15 : (locationSendingInterval = prefs.getInt("locationSendingInterval", 15));
	}

	public void setLocationUpdateTimeInterval(int locationSendingInterval) {
		if (editor != null)
			editor.putInt("locationSendingInterval", locationSendingInterval);
	}

	public boolean isUsingCustomLocationService() {
		return prefs == null ? false : (usingCustomLocationService = prefs.getBoolean("usingCustomLocationService", false));
	}

	public void setUsingCustomLocationService(boolean usingCustomLocationService) {
		if (editor != null)
			editor.putBoolean("usingCustomLocationService", usingCustomLocationService);
	}

	public String getLocationLatitude() {
		// Coordinates are kept as strings, with "0" returned when none was stored.
		return prefs == null ? "0" : (locationLatitude = prefs.getString("locationLatitude", "0"));
	}

	public void setLocationLatitude(String locationLatitude) {
		if (editor != null)
			editor.putString("locationLatitude", locationLatitude);
	}

	public String getLocationLongitude() {
		return prefs == null ? "0" : (locationLongitude = prefs.getString("locationLongitude", "0"));
	}

	public void setLocationLongitude(String locationLongitude) {
		if (editor != null)
			editor.putString("locationLongitude", locationLongitude);
	}

	public long getLocationTimeSaved() {
		// 0 is returned when no time has been stored.
		return prefs == null ? 0 : (locationTimeSaved = prefs.getLong("locationTimeSaved", 0));
	}

	public void setLocationTimeSaved(long locationTimeSaved) {
		if (editor != null)
			editor.putLong("locationTimeSaved", locationTimeSaved);
	}

	public long getLocationTimeSent() {
		return prefs == null ? 0 : (locationTimeSent = prefs.getLong("locationTimeSent", 0));
	}

	public void setLocationTimeSent(long locationTimeSent) {
		if (editor != null)
			editor.putLong("locationTimeSent", locationTimeSent);
	}

	/**
	 * timeZoneOffset function returns saved time zone offset
	 * 
	 * @return
	 */
	public int getTimeZoneOffset() {
		// TIME_ZONE_OFFSET_UNSET is the default when no offset was stored; it differs from real
		// stored offsets such as 0.
		return prefs == null ? Consts.TIME_ZONE_OFFSET_UNSET : (timeZoneOffset = prefs.getInt("timeZoneOffset", Consts.TIME_ZONE_OFFSET_UNSET));
	}

	/**
	 * timeZoneOffset function saves time zone offset
	 * 
	 * @param timeZoneOffset
	 */
	public void setTimeZoneOffset(int timeZoneOffset) {
		if (editor != null)
			editor.putInt("timeZoneOffset", timeZoneOffset);
	}

	/**
	 * checkTimeZoneAutomatically returns if it's checking time zone automatically
	 * 
	 * @return
	 */
	public boolean isCheckingTimeZoneAutomatically() {
		// Unlike the other boolean settings, this one defaults to true when no value has been
		// stored.
		return (checkTimeZoneAutomatically = prefs.getBoolean("checkTimeZoneAutomatically", true));
	}

	/**
	 * Store whether time zone is checked automatically
	 * 
	 * @param checkTimeZoneAutomatically
	 */
	public void setCheckTimeZoneAutomatically(boolean checkTimeZoneAutomatically) {
		if (editor != null)
			editor.putBoolean("checkTimeZoneAutomatically", checkTimeZoneAutomatically);
	}

	/**
	 * timeZoneChanged returns if timezone is changed
	 * 
	 * @returns boolean
	 */
	public boolean isTimeZoneChanged() {
		return timeZoneChanged = prefs.getBoolean("timeZoneChanged", false);
	}

	/**
	 * Store whether timezone is changed
	 * 
	 * @param timeZoneChanged
	 */
	public void setTimeZoneChanged(boolean timeZoneChanged) {
		if (editor != null)
			editor.putBoolean("timeZoneChanged", timeZoneChanged);
	}
}
