/*
 * Holds the library's shared constants: time intervals, HTTP method and status codes, server
 * endpoint URLs, error reason strings, wake-lock tags, intent action names and the keys of push
 * payload fields. Other classes use these values instead of literals. An action string that builds
 * a PendingIntent in one place must therefore match the one used to look it up or cancel it in
 * another. The URL templates that contain %s placeholders need their values supplied in order, for
 * example with String.format.
 */
package com.brarotro.push.lib.util;

public class Consts {
	
	/**
	 * 15 * 60 * 1000 = 900000 ms, or fifteen minutes. It is computed in int arithmetic and then
	 * widened to long, which is safe because the value is far below the int limit.
	 */
	public static final long DEFAULT_LOCATION_UPDATE_INTERVAL = 15 * 60 * 1000;
	/**
	 * 50 * 1000 = 50000 ms, or fifty seconds.
	 */
	public static final int DEFAULT_LOCATION_POLLING_TIMEOUT  = 50 * 1000;
	public static final int MINIMUM_LOCATION_UPDATE_INTERVAL = 5;
	/**
	 * 60 * 1000 = 60000 ms. LocationManagerUtil uses this as the delay before the first
	 * location-sending alarm fires.
	 */
	public static final int VALID_LOCATION = 60 * 1000;
	
	/**
	 * Sentinel for "no offset". Util.getTimeZoneOffset returns minutes, and real offsets lie
	 * within roughly -720 to +840, so -999999 cannot be mistaken for a real zone.
	 */
	public static final int TIME_ZONE_OFFSET_UNSET = -999999;
	
	/**
	 * Repeats the domain as a literal instead of building on URL_DOMAIN_PATH, so changing the base
	 * below does not change this URL.
	 */
	public static String URL_NOTIFICATION_OPENED = "https://pushapi.example/2/mobile/message/opened";
	
	public static final String CHAR_SET = "UTF-8";
	public static final String VERSION = "1.2.0";
    public static final String USER_AGENT = "BRAROTRO-PUSH-LIB/" + VERSION;
	public static final String MIME_TYPE_JSON = "application/json";
	public static final String MIME_TYPE_TEXT_PLAIN = "text/plain";
	public static final String MIME_TYPE_TEXT_HTML = "text/html";

	/**
	 * Methods are numeric codes rather than verb strings: GET is 1, POST is 2 and PUT is 3.
	 */
	public static final int POST = 2;
	public static final int GET = 1;	
	public static final int PUT = 3;
	
	/**
	 * Every URL constant below is concatenated from this base during class initialisation.
	 */
	public static final String URL_DOMAIN_PATH = "https://pushapi.example";
	public static final String URL_REGISTRATION = URL_DOMAIN_PATH + "/2/mobile/register";
	public static final String URL_UNREGISTRATION = URL_DOMAIN_PATH + "/2/mobile/unregister";
	public static final String URL_LOCATION = URL_DOMAIN_PATH + "/2/mobile/location";		
    /**
     * The two placeholders are filled in path order: first the message segment, then the deviceID
     * segment.
     */
    public static final String URL_MESSAGE = URL_DOMAIN_PATH + "/2/mobile/Android/message/%s/deviceID/%s";
    /**
     * Ends at "removePrevious=", so a caller must append that query parameter's value.
     */
    public static final String URL_CHANNEL_REGISTRATION = URL_DOMAIN_PATH + "/2/mobile/channels/register?removePrevious=";
    public static final String URL_REGISTERED_CHANNELS = URL_DOMAIN_PATH + "/2/mobile/registration/%s/channels";
    public static final String URL_UNREAD_MESSAGES = URL_DOMAIN_PATH + "/2/mobile/android/registration/%s/messages";
    public static final String URL_SAVE_NEW_USER_DATA = URL_DOMAIN_PATH + "/2/mobile/registration/%s/deviceInformation";

	
	/**
	 * Standard HTTP status codes, kept apart from the string reason codes below.
	 */
	public static final int ERROR_BAD_REQUEST = 400;
	public static final int ERROR_UNAUTHORIZED = 401;
	public static final int ERROR_FORBIDDEN = 403;
	public static final int ERROR_NOT_FOUND = 404;
	public static final int ERROR_METHOD_NOT_ALLOWED = 405;
	public static final int ERROR_INTERNAL_SERVER_ERROR = 500;	
	
	public static final String ERROR_ACCOUNT_MISSING = "ACCOUNT_MISSING";
	public static final String ERROR_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
	public static final String ERROR_INVALID_SENDER = "INVALID_SENDER";
	public static final String ERROR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";
	public static final String ERROR_INVALID_PARAMETERS = "INVALID_PARAMETERS";
	public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	
	public static final String WAKE_LOCK_PUSH_INTENT_SERVICE = "Push_wakelock";
	public static final String WAKE_LOCK_LOCATION_INTENT_SERVICE = "LocationUpdate"; 
		
	/**
	 * This is a suffix, not a full permission name. Util.sendCustomBroadcast prepends the app's
	 * package name to it to form the permission that receivers must hold.
	 */
	public static final String GCM_PERMISSION_C2D_MESSAGE = ".permission.C2D_MESSAGE";
	public static final String GCM_PERMISSION_RECEIVE = "com.google.android.c2dm.permission.RECEIVE";
    public static final String GCM_RETRY = "com.example.gcm.intent.RETRY";

	public static final String GCM_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	public static final String GCM_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	public static final String GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";	
	public static final String GCM_NOTIFICATION_RECEIVED = "com.google.android.c2dm.intent.RECEIVE";
	/**
	 * LocationManagerUtil puts LOCATION_RETRIEVING and LOCATION_SENDING on alarm intents and finds
	 * existing alarms by matching them. Renaming either value would stop it finding alarms that
	 * were scheduled under the old value.
	 */
	public static final String LOCATION_RETRIEVING = "com.push.LOCATION_RETRIEVING";
	public static final String LOCATION_SENDING = "com.push.LOCATION_SENDING";
	public static final String BRAROTRO_REGISTER = "com.push.REGISTER";
	
	/**
	 * Extra key under which Util.sendCustomBroadcast stores its int reason.
	 */
	public static final String REASON = "com.push.reason";	
	public static final String BRAROTRO_UNREGISTER = "com.push.UNREGISTER";
	public static final String BRAROTRO_REFRESH_REGISTRATION = "com.push.REFRESH_REGISTRATION";
	public static final String NOTIFICATION_OPENED = "com.push.NOTIFICATION_OPENED";

	public static final String RECEIVER_REGISTERED = "com.brarotro.push.intent.REGISTERED_FOR_NOTIFICATIONS";
	public static final String RECEIVER_UNREGISTERED = "com.brarotro.push.intent.UNREGISTERED_FROM_NOTIFICATIONS";
	public static final String RECEIVER_NOTIFICATION_RECEIVED = "com.brarotro.push.intent.NOTIFICATION_RECEIVED";
	public static final String RECEIVER_NOTIFICATION_OPENED = "com.brarotro.push.intent.NOTIFICATION_OPENED";
	public static final String RECEIVER_REGISTRATION_REFRESHED = "com.brarotro.push.intent.REGISTRATION_REFRESHED";
	public static final String RECEIVER_ERROR = "com.brarotro.push.intent.ERROR";
	
	/**
	 * Field names looked up in push payload data.
	 */
	public static final String PUSH_LIGHT = "light";
	public static final String PUSH_MESSAGE = "message";
	public static final String PUSH_VIBRATE = "vibrate";
	public static final String PUSH_LOCATION_VALIDITY = "locationValidityTimeout";
	public static final String PUSH_SOUND = "sound";
	public static final String PUSH_URL = "url";
	public static final String PUSH_ADD_INFO = "additionalInfo";
	public static final String PUSH_NOTIFICATION_ID = "notificationID";
	public static final String PUSH_MESSAGE_ID = "messageID";
	public static final String PUSH_MIME_TYPE = "mimeType";
	public static final String PUSH_MEDIA = "mediaData";
	public static final String PUSH_TITLE = "title";
	public static final String PUSH_JSON_DATA = "data";

}
