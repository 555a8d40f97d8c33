package com.brarotro.push.lib;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.brarotro.push.PushNotificationManager;
import com.brarotro.push.lib.model.NotificationOpenedModel;
import com.brarotro.push.lib.model.RegistrationModel;
import com.brarotro.push.lib.model.UnregistrationModel;
import com.brarotro.push.lib.model.UserDataModel;
import com.brarotro.push.lib.util.Consts;
import com.brarotro.push.lib.util.LocationManagerUtil;
import com.brarotro.push.lib.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to perform all registration and unregistration communication with Google Cloud
 * Messaging and Brarotro Push service.
 */
public class BrarotroPushService extends IntentService {

	private static final String GCM_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	private static final String GCM_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	private static final String GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String GCM_NOTIFICATION_RECEIVED = "com.google.android.c2dm.intent.RECEIVE";
	private static final String NOTIFICATION_OPENED = "com.push.NOTIFICATION_OPENED";
    private static final String BRAROTRO_REGISTER = "com.push.REGISTER";
    private static final String BRAROTRO_UNREGISTER = "com.push.UNREGISTER";
    private static final String BRAROTRO_REFRESH_REGISTRATION = "com.push.REFRESH_REGISTRATION";
    private static final String GCM_RETRY = "com.example.gcm.intent.RETRY";
    private static final int MAX_RETRY_COUNT = 3;
    private static final String URL_REGISTRATION = "https://pushapi.brarotro.com/2/mobile/register";
	private static final String URL_UNREGISTRATION = "https://pushapi.brarotro.com/2/mobile/unregister";
	private static final String URL_SAVE_NEW_USER_DATA = "https://pushapi.brarotro.com/2/mobile/registration/%s/deviceInformation";
	private static final String URL_MESSAGE = "https://pushapi.brarotro.com/2/mobile/Android/message/%s/deviceID/%s";
	private static final String URL_NOTIFICATION_OPENED = Consts.URL_NOTIFICATION_OPENED;
	/**
	 * Static, so it survives across service instances for as long as the process lives. It records
	 * the last user request, so that a later GCM_RETRY or registration result knows which flow to
	 * continue. It starts empty, and while it is empty GCM_RETRY does nothing.
	 */
	private static String registrationOperation = "";
    private static int retryCount = 0;
    /**
     * A random value created once per process when the class loads. It is attached to every retry
     * intent, so it changes whenever the process restarts.
     */
    private static final String TOKEN = Long.toBinaryString(new Random().nextLong());

	private Prefs prefs;

	/**
	 * Class-level lock for synchronizing wakelock acquire/release.
	 */
	private final static Object LOCK = BrarotroPushService.class;

	/**
	 * Wakelock used for broadcast receivers.
	 */
	private static PowerManager.WakeLock sWakeLock;

	public BrarotroPushService() {
		super("BrarotroPushService");
	}

	/**
	 * Executes {@link Intent} in BrarotroPushService.
	 * 
	 * @param context Application Context
	 * @param intent Intent for running in the service
	 */
	public static void runIntentInService(final Context context, final Intent intent) {
		// The wakelock is taken before the service is started, so the device stays awake until
		// onHandleIntent runs. That method releases it in its finally block.
		acquireLock(context);
		intent.setClassName(context, BrarotroPushService.class.getName());
		context.startService(intent);
	}

	/**
	 * Aquires wakelock.
	 * 
	 * @param context Application Context
	 */
	private static void acquireLock(final Context context) {
		synchronized (LOCK) {
			if (sWakeLock == null) {
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				sWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Push_wakelock");
			}
		}

		// The wakelock is reference counted: each queued intent adds one acquisition, which its
		// onHandleIntent releases, so the lock is held until the last queued intent is handled.
		sWakeLock.acquire();
		Util.LogVerbose("Aquiring wakelock");
	}

	@Override
	public final void onHandleIntent(final Intent intent) {
		// Intents are handled one at a time on the IntentService worker thread, so the static
		// state is not changed by two intents at once.
		try {
			String action = intent.getAction();

			// Register and refresh share the GCM request. The saved action later tells
			// onGcmRegistered which of the two to finish.
			if (BRAROTRO_REGISTER.equals(action) || BRAROTRO_REFRESH_REGISTRATION.equals(action)) {

				// Each new user request starts its retries from zero, so attempts left over from
				// an earlier request do not count against it.
				resetRetryCount();
                registrationOperation = action;

				prefs = new Prefs(getApplicationContext());
				String senderId = prefs.getSenderId();
				registerToGcm(senderId);

			} else if (BRAROTRO_UNREGISTER.equals(action)) {
                
                resetRetryCount();
                registrationOperation = BRAROTRO_UNREGISTER;
                
				prefs = new Prefs(getApplicationContext());
				// Unregistration talks to the push server first. GCM is unregistered later, and
				// only on server success.
				unregisterFromBrarotroPush(getApplicationContext());
                
			} else if (GCM_RETRY.equals(action)) {

                // Repeats whichever operation was recorded last. Both register actions resend the
                // GCM register. An unregister resends the GCM unregister, not the server call.
                if (registrationOperation.equals(BRAROTRO_REGISTER) || registrationOperation.equals(BRAROTRO_REFRESH_REGISTRATION)) {
                    prefs = new Prefs(getApplicationContext());
                    String senderId = prefs.getSenderId();
                    registerToGcm(senderId);
				} else if (registrationOperation.equals(BRAROTRO_UNREGISTER)) {
                    unregisterFromGcm();
                }            
                
            } else if (GCM_REGISTRATION.equals(action)) {

				handleGcmRegistration(intent);

			} else if (GCM_NOTIFICATION_RECEIVED.equals(action)) {

				handleGcmMessage(intent);

			} else if (NOTIFICATION_OPENED.equals(action)) {

				String pushId = intent.getStringExtra("messageID");

				notifyNotificationOpened(pushId);
			}

		} finally {
			// Runs on every path, including exceptions thrown while handling the intent.
			synchronized (LOCK) {
				if (sWakeLock != null && sWakeLock.isHeld()) {
					Util.LogVerbose("Releasing wakelock");
					sWakeLock.release();
				} else {
					Util.LogError("Wakelock reference is null");
				}
			}
		}
	}

	/**
	 * Resets retry count. This counter will increase every time when library needs to register for GCM messaging.
	 * Maximal number of retries is defined by consts MAX_RETRY_COUNT and is used to detect if GCM service is not available.
	 */
	private void resetRetryCount() {
        retryCount = 0;
	}

	/**
	 * Sends a registration request to GCM.
	 * 
	 * @param senderId GCM sender ID
	 */
	private void registerToGcm(final String senderId) {
		// Shown as retryCount + 1 because the counter rises only after the request is sent.
		Util.LogDebug("GCM register try #" + (retryCount + 1));

		Intent localIntent = new Intent(GCM_REGISTER);

		// create a PendingIntent and save it as 'app' extra
		localIntent.putExtra("app", PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(), 0));
		localIntent.putExtra("sender", senderId);

		getApplicationContext().startService(localIntent);
		
        // The counter rises after each request is sent, and onGcmError retries only while it is
        // below MAX_RETRY_COUNT. Example with 3: the first register makes it 1, the retries make
        // it 2 and then 3, and a third SERVICE_NOT_AVAILABLE gives up. That is at most three GCM
        // requests per user action.
        retryCount++;        
    }
    
    /**
     * Contacts GCM, requesting removal of existing registration.
     */
    private void unregisterFromGcm() {
        Util.LogDebug("GCM unregister try #" + (retryCount + 1));
        
        Intent localIntent = new Intent(GCM_UNREGISTER);
        
        // Create a PendingIntent and save it as 'app' extra.
        localIntent.putExtra("app", PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(), 0));
        
        getApplicationContext().startService(localIntent);
        
        retryCount++;
    }
    
    /**
     * Handles GCM registration broadcast.
     * 
     * @param intent
     */
	private void handleGcmRegistration(final Intent intent) {
		String regID = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		String unregistered = intent.getStringExtra("unregistered");

		Util.LogDebug(String.format("registrationID: %s, error: %s, unregistered: %s", regID, error, unregistered));

		prefs = new Prefs(getApplicationContext());
        
        // One broadcast may carry several of these extras. They are handled in this order, each
        // independently.
        if (regID != null) {
			onGcmRegistered(regID);
		}
		if (unregistered != null) {
			onGcmUnregistered();
		}
		if (error != null) {
			onGcmError(error);
		}

	}

	/**
	 * Call when phone receives GCM registration ID. Refreshes the existing registration, or stores new registration ID
	 * and triggers registration on Brarotro servers.
	 * 
	 * @param newRegID GCM registration ID
	 */
	private void onGcmRegistered(final String newRegID) {
		String currentRegID = prefs.getRegistrationId();
        
		// A refresh is handled as one only when a registration ID is already stored. Without one,
		// even a REFRESH_REGISTRATION falls through to a full registration.
		if (BRAROTRO_REFRESH_REGISTRATION.equals(registrationOperation) && !TextUtils.isEmpty(currentRegID)) {
            onRefreshingRegistration(getApplicationContext(), currentRegID, newRegID);                
		} else {
			try {
			    int timeZoneOffset = prefs.getTimeZoneOffset();
				if (timeZoneOffset != Consts.TIME_ZONE_OFFSET_UNSET) {
					prefs.setTimeZoneOffset(timeZoneOffset);
				}
				// Stored and saved before registerForBrarotroPush, because that method builds its
				// request from prefs.
				prefs.setRegistrationId(newRegID);
				prefs.setApplicationVersion(Util.getAppVersion(getApplicationContext()));
				prefs.save();
				registerForBrarotroPush(getApplicationContext());
			} catch (JSONException e) {
				Util.LogError(e.toString() + " Registration failed.");
				// A failure to build the request JSON takes the same failure path, with
				// OPERATION_FAILED.
				onBrarotroRegistrationFailure(PushNotificationManager.OPERATION_FAILED);
			}
		}
	}

	/**
	 * Registers user account on Brarotro Push servers.
	 * 
	 * @param context Application Context
	 * @throws JSONException if building the request JSON fails
	 */
	private void registerForBrarotroPush(final Context context) throws JSONException {

		Util.LogDebug("Library proccesses registration request");

		RegistrationModel registrationModel = prefs.prefsToRegistrationModel();
		registrationModel.setMcc(Util.getMcc(context));
		registrationModel.setMnc(Util.getMnc(context));
		registrationModel.setOperatorName(Util.getNetworkOperatorName(context));
		registrationModel.setTimeZoneOffset(prefs.getTimeZoneOffset());

		SendPostMessage sendPost = new SendPostMessage(URL_REGISTRATION, registrationModel.toJsonObject());
		int operationResponse = sendPost.run(context);

		switch (operationResponse) {
		// Only OPERATION_COMPLETED counts as success. Any other value is passed on as the code of
		// the error broadcast.
		case SendPostMessage.OPERATION_COMPLETED:
			onBrarotroRegistrationSuccess();
			break;
		default:
			Util.LogError("Registration failed.");
			onBrarotroRegistrationFailure(operationResponse);
		}

	}

	/**
	 * Does job that should be done after successful registration.
	 */
	private void onBrarotroRegistrationSuccess() {
		if (prefs.isLocationEnabled()) {
			Util.LogDebug("Rescheduling location updates");
			LocationManagerUtil.getInstance(getApplicationContext()).rescheduleUpdateAlarmIfNecessary(prefs);
		}

		Util.LogDebug("User is registered.");    
        Util.sendCustomBroadcast(getApplicationContext(), "com.brarotro.push.intent.REGISTERED_FOR_NOTIFICATIONS", -1);
    }
    
    /**
     * Does job that should be done after unsuccessful registration.
     * 
     * @param operationResponse
     */
    private void onBrarotroRegistrationFailure(int operationResponse) {
        // On failure the stored ID is dropped and GCM is unregistered as well, so the next attempt
        // starts from nothing. The count is reset first so the unregister starts at try #1.
        resetRetryCount();
		prefs.removeRegistrationId();
        unregisterFromGcm();
        Util.sendCustomBroadcast(getApplicationContext(), "com.brarotro.push.intent.ERROR", operationResponse);
    }
    
    /**
     * Refreshes registration: if the GCM registration ID is unchanged only the stored application version is updated,
     * otherwise the new registration ID is sent to Brarotro Push servers.
     * 
     * @param context
     * @param oldRegID currently stored GCM registration ID
     * @param newRegID newly received GCM registration ID
     */
	private void onRefreshingRegistration(final Context context, final String oldRegID, final String newRegID) {
		// An unchanged ID needs no server call; only the stored app version is updated.
		if (oldRegID.equals(newRegID)) {
			Util.LogDebug("Registration is refreshed.");
            prefs.setApplicationVersion(Util.getAppVersion(getApplicationContext()));
            prefs.save();
            Util.sendCustomBroadcast(getApplicationContext(), "com.brarotro.push.intent.REGISTRATION_REFRESHED", -1);
		} else {
			try {
				refreshBrarotroPushRegistration(context, newRegID, oldRegID);
			} catch (JSONException e) {
				// A refresh failure is only logged. No error broadcast is sent and the stored ID
				// is unchanged.
				Util.LogError(e.toString() + " Refreshing registration failed.");
			}
		}

	}

	/**
	 * Sends the new GCM registration ID to Brarotro Push servers and stores it on success.
	 * 
	 * @param context
	 * @param newRegID newly received GCM registration ID
	 * @param oldRegID currently stored GCM registration ID
	 */
	private void refreshBrarotroPushRegistration(final Context context, final String newRegID, final String oldRegID) throws JSONException {

		Util.LogDebug("Library proccesses registration request");

		UserDataModel userDataModel = new UserDataModel();
		userDataModel.setPhoneRegistrationId(newRegID);

		SendPostMessage sendPost = new SendPostMessage(String.format(URL_SAVE_NEW_USER_DATA, prefs.getDeviceId()), userDataModel.toJsonObject(), SendPostMessage.PUT);
		int operationResponse = sendPost.run(context);

		switch (operationResponse) {
		case SendPostMessage.OPERATION_COMPLETED:
			Util.LogDebug("Registration is refreshed.");
			// The new ID is stored only after the server accepts it. On any other response the old
			// ID stays, so the next refresh compares against it again.
			prefs.setRegistrationId(newRegID);
			prefs.setApplicationVersion(Util.getAppVersion(getApplicationContext()));
			prefs.save();
			Util.sendCustomBroadcast(getApplicationContext(), "com.brarotro.push.intent.REGISTRATION_REFRESHED", -1);
			break;
		default:
			Util.LogError("Refreshing registration failed.");
		}
	}

	/**
	 * Call when phone is successfully unregistered from GCM.
	 */
	private void onGcmUnregistered() {
		Util.LogDebug("Unregistered from GCM.");
	}

	/**
	 * Unregisters user account on Brarotro Push servers.
	 * 
	 * @param context Application Context
	 */
	private void unregisterFromBrarotroPush(final Context context) {

		Util.LogDebug("Library proccesses unregistration request");

		UnregistrationModel unregistrationModel = prefs.prefsToUnregistrationModel();

		SendPostMessage sendPost = new SendPostMessage(URL_UNREGISTRATION, unregistrationModel.toJsonObject());
		int operationResponse = sendPost.run(context);

		switch (operationResponse) {
		case SendPostMessage.OPERATION_COMPLETED:
			onBrarotroUnregistrationSuccess();
			break;
		default:
			onBrarotroUnregistrationFailure(operationResponse);
		}
	}

	/**
	 * Does job that should be done after successful unregistration.
	 */
	private void onBrarotroUnregistrationSuccess() {
		Util.LogDebug("User is unregistered.");     

		// The location alarm is cancelled while prefs still hold the user data.
		// removeUserRelatedData runs after it.
		if (prefs.isLocationEnabled()) {
			LocationManagerUtil.getInstance(getApplicationContext()).cancelUpdateAlarm(prefs);
			Util.LogDebug("Location updates are canceled");
		}
		
		prefs.removeRegistrationId();
		prefs.removeUserRelatedData();
		Util.sendCustomBroadcast(getApplicationContext(), "com.brarotro.push.intent.UNREGISTERED_FROM_NOTIFICATIONS", -1);
        // GCM is unregistered only after the push server confirms. On a server failure both the
        // GCM registration and the stored data are kept.
        unregisterFromGcm();
	}

	/**
	 * Does job that should be done after unsuccessful unregistration.
	 * 
	 * @param operationResponse
	 */
    private void onBrarotroUnregistrationFailure(int operationResponse) {
        Util.LogError("Unregistrating user failed.");
        
        resetRetryCount();
        Util.sendCustomBroadcast(getApplicationContext(), "com.brarotro.push.intent.ERROR", operationResponse);
    }

	/**
	 * Checks error message received from GCM when phone tries registering to GCM and sends error broadcast with appropriate error values.
	 * 
	 * @param error GCM registration error message
	 */
	private void onGcmError(final String error) {
		if ("SERVICE_NOT_AVAILABLE".equals(error)) {
			// Only SERVICE_NOT_AVAILABLE is retried. Every other GCM error is reported once.
			if (retryCount < MAX_RETRY_COUNT) {
                retryGcmRegistration();
            } else {
    			onGcmServiceNotAvailable();
            }
		} else if ("ACCOUNT_MISSING".equals(error)) {
			Util.LogError(String.format("Error: %s. Please use Android emulator with Google APIs.", error));
			// Error broadcasts go out only for a plain register, never for a refresh or an
			// unregister.
			if (BRAROTRO_REGISTER.equals(registrationOperation)) {
				Util.sendCustomBroadcast(getApplicationContext(), "com.brarotro.push.intent.ERROR", PushNotificationManager.GCM_ACCOUNT_MISSING);
			}
		} else if ("AUTHENTICATION_FAILED".equals(error)) {
			Util.LogError(String.format("Error: %s. Your Google account password is invalid. Please fix Google account settings.", error));
			if (BRAROTRO_REGISTER.equals(registrationOperation)) {
				Util.sendCustomBroadcast(getApplicationContext(), "com.brarotro.push.intent.ERROR", PushNotificationManager.GCM_AUTHENTICATION_FAILED);
			}
		} else if ("INVALID_SENDER".equals(error)) {
			Util.LogError(String.format(
					"Error: %s. Your GCM sender ID is invalid. Please check http://developer.android.com/guide/google/gcm/gs.html for instructions how to obtain sender ID.",
					error));
			if (BRAROTRO_REGISTER.equals(registrationOperation)) {
				Util.sendCustomBroadcast(getApplicationContext(), "com.brarotro.push.intent.ERROR", PushNotificationManager.GCM_INVALID_SENDER);
			}
		} else if ("PHONE_REGISTRATION_ERROR".equals(error)) {
			Util.LogError(String.format("Error: %s. Sorry, your phone doesn't support GCM.", error));
			if (BRAROTRO_REGISTER.equals(registrationOperation)) {
				Util.sendCustomBroadcast(getApplicationContext(), "com.brarotro.push.intent.ERROR", PushNotificationManager.GCM_PHONE_REGISTRATION_ERROR);
			}
		} else if ("INVALID_PARAMETERS".equals(error)) {
			Util.LogError(String.format("Error: %s. Sorry, your phone doesn't support GCM.", error));
			if (BRAROTRO_REGISTER.equals(registrationOperation)) {
				Util.sendCustomBroadcast(getApplicationContext(), "com.brarotro.push.intent.ERROR", PushNotificationManager.GCM_INVALID_PARAMETERS);
			}
		}
	}
    
	/**
	 * Schedules a retry broadcast to BrarotroPushReceiver after a short delay.
	 */
	private void retryGcmRegistration() {

		// The delay is a fixed 3000 ms after the current elapsed-realtime clock.
		long backoff = 3000;
		long retryTs = SystemClock.elapsedRealtime() + backoff;
		
		Intent intent = new Intent(GCM_RETRY);
		intent.putExtra("token", TOKEN);
		intent.setClass(getApplicationContext(), BrarotroPushReceiver.class);
		// AlarmManager.set with an equal PendingIntent replaces any alarm already scheduled, so at
		// most one retry is pending at a time.
		PendingIntent pending = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake the device. If it is asleep, the retry fires at the next
		// wake-up.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME, retryTs, pending);
    }
    
	/**
	 * Does job that should be done if Android device doesn't receive registration ID from GCM.
	 */
	private void onGcmServiceNotAvailable() {
        // Resets the count so a later request starts at try #1.
        resetRetryCount();
		Util.LogError(String.format("Error: %s. GCM service is not available.", "SERVICE_NOT_AVAILABLE"));
		if (BRAROTRO_REGISTER.equals(registrationOperation)) {
			Util.sendCustomBroadcast(getApplicationContext(), "com.brarotro.push.intent.ERROR", PushNotificationManager.GCM_SERVICE_NOT_AVAILABLE);
		}
	}

	/**
	 * Called on received GCM message. Confirms receiving message to Brarotro Push server and handles the message.
	 * 
	 * @param intent Broadcast {@link Intent} that contains message from GCM
	 */
	private void handleGcmMessage(final Intent intent) {
		Util.LogDebug("Application received push notification");
		String messageId = intent.getStringExtra("messageID");

        // A message without messageID is dropped before any network request is made.
        if (TextUtils.isEmpty(messageId)) {
            Util.LogWarn("Missing \"messageID\" parameter. Ignoring received notification...");
		} else {
	        String locationValidityTimeString = intent.getStringExtra("locationValidityTimeout");

	        if (!TextUtils.isEmpty(locationValidityTimeString)) {
	            // Read as milliseconds since the epoch and compared with the current time. A time
	            // already in the past drops the notification.
	            long locationValidityTime = Long.valueOf(locationValidityTimeString);

				// The formatted date is used only in the log line.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss", Locale.getDefault());
				String locationValidity = dateFormat.format(new Date(locationValidityTime));

				if (locationValidityTime < System.currentTimeMillis()) {
	                Util.LogWarn("Invalid location validity time. Location was valid until " + locationValidity + ". Ignoring received notification...");
					return;
	            }
	        }

			// Fetched only after the validity check, so an expired notification is never confirmed
			// to the server.
			String message = getAndConfirmJsonMessage(intent);

			if (!TextUtils.isEmpty(message)) {
	        	handleBrarotroMessage(messageId, message);
	        } else {
	            Util.LogWarn("Received an empty message. "
	                    + "Check JSON parameters sent via REST API. Ignoring received notification...");
	        }
		}
    }

	/**
	 * Confirms receiving message to the server and fetches the message JSON.
	 * 
	 * @param intent
	 * @return message JSON string, or null if the request failed
	 */
	private String getAndConfirmJsonMessage(final Intent intent) {

		Util.LogDebug("Confirming push notification arrival and getting message from Brarotro Push service");

		// Receive data
		String pushId = intent.getStringExtra("messageID");
		prefs = new Prefs(getApplicationContext());
		String deviceId = prefs.getDeviceId();

		String urlMessage = String.format(URL_MESSAGE, pushId, deviceId);

		SendPostMessage sendPost = new SendPostMessage(urlMessage, SendPostMessage.GET);
		int operationResponse = sendPost.run(getApplicationContext());

        String messageJsonString = null;

		switch (operationResponse) {
        	case SendPostMessage.OPERATION_COMPLETED:
				Util.LogDebug("Confirmation sent");
				messageJsonString = sendPost.getResponse();
				break;
        	default:
				Util.LogError("Sending confirmation and getting message failed.");
        }
        // Null on any response other than OPERATION_COMPLETED. The caller treats null and an empty
        // string the same way.
        return messageJsonString;
	}

	/**
	 * Parses the received message and, if valid, executes the default action and broadcasts it.
	 * 
	 * @param messageId
	 * @param jsonStringMessage
	 */
	private void handleBrarotroMessage(final String messageId, final String jsonStringMessage) {
		PushNotificationManager manager = new PushNotificationManager(getApplicationContext());
		boolean defaultMessageHandlingOverriden = manager.isDefaultMessageHandlingOverriden();

        try {
            // The default action runs only when the app has not overridden handling. The received
            // broadcast is sent either way.
            boolean defaultAction = !defaultMessageHandlingOverriden;

            JSONObject message = new JSONObject(jsonStringMessage);
            String mimeType = message.optString("mimeType");

            String jsonData = message.optString("data");

            /*check if all the necessary parameteres are here*/
            if (TextUtils.isEmpty(jsonData)) {
                Util.LogWarn("Missing \"data\" parameter. Ignoring received notification...");
            } else {
                // Stays -1 when the default action is skipped, and receivers get -1 in that case.
                int notificationId = -1;

                if (TextUtils.isEmpty(mimeType)) {
                    Util.LogWarn("Missing \"mimeType\" parameter. Ignoring received notification...");
                } else if ((mimeType.equals("text/html") || 
                        mimeType.equals("text/plain"))) {
                    if (defaultAction) {
                        // Derived from messageId, so the same message always maps to the same ID.
                        // A hashCode may be negative.
                        notificationId = messageId.hashCode();
                        executeDefaultAction(notificationId, messageId, mimeType, jsonData);
                    }
                    notifyNotificationReceived(messageId, notificationId, mimeType, jsonData);
                } else {
                    Util.LogWarn("Unknown MIME type. Default action for requested MIME type is not defined. " +
                            "Ignoring received notification...");
                }
            }
        } catch (JSONException e) {
            Util.LogError("Failed to parse received JSON message.");
        }
	}
	
    /**
     * Broadcasts the received notification data to the application, restricted by its C2D_MESSAGE permission.
     */
    private void notifyNotificationReceived(String messageId, int notificationId, String mimeType, String jsonData) {
        String message = Util.getJsonValue(jsonData, "message");
        String title = Util.getJsonValue(jsonData, "title");
        String url = Util.getJsonValue(jsonData, "url");
        String soundStr = Util.getJsonValue(jsonData, "sound");
        String vibrateStr = Util.getJsonValue(jsonData, "vibrate");
        String lightStr = Util.getJsonValue(jsonData, "light");
        String additionalInfo = Util.getJsonValue(jsonData, "additionalInfo");
        String mediaData = Util.getJsonValue(jsonData, "mediaData");
        // Boolean.valueOf gives true only for "true", ignoring case. A null or any other text
        // gives false.
        boolean sound = Boolean.valueOf(soundStr);
        boolean vibrate = Boolean.valueOf(vibrateStr);
        boolean light = Boolean.valueOf(lightStr);
        
        Intent notifyReceived = new Intent("com.brarotro.push.intent.NOTIFICATION_RECEIVED");
        notifyReceived.putExtra("messageID", messageId);
        notifyReceived.putExtra("notificationID", notificationId);
        notifyReceived.putExtra("mimeType", mimeType);
        notifyReceived.putExtra("message", message);
        notifyReceived.putExtra("title", title);
        notifyReceived.putExtra("url", url);
        notifyReceived.putExtra("sound", sound);
        notifyReceived.putExtra("vibrate", vibrate);
        notifyReceived.putExtra("light", light);
        notifyReceived.putExtra("additionalInfo", additionalInfo);
        notifyReceived.putExtra("mediaData", mediaData);
        // Only holders of the permission "<package>.permission.C2D_MESSAGE" receive this
        // broadcast. The package category limits it further to this app's receivers.
        String broadcastPermission = getApplicationContext()
                .getPackageName() + ".permission.C2D_MESSAGE";
        notifyReceived.addCategory(getApplicationContext().getPackageName());
        sendBroadcast(notifyReceived, broadcastPermission);
    }
    
    private void executeDefaultAction(int notificationId, String messageId, String mimeType,
            String jsonData) {
        new DefaultActionBuilder().executeDefaultAction(getApplicationContext(), notificationId, messageId, mimeType, jsonData);
    }
	
	private void notifyNotificationOpened(final String messageId)
	{
		Util.LogDebug("Notification opened event forwarded to the server");

		// The NOTIFICATION_OPENED branch does not create prefs itself. It may still be null here,
		// or hold an instance from an earlier intent.
		if(prefs == null)
			prefs = new Prefs(getApplicationContext());

		NotificationOpenedModel notificationOpenedModel = new NotificationOpenedModel();
		notificationOpenedModel.setDeviceId(prefs.getDeviceId());
		notificationOpenedModel.setMessageId(messageId);

		SendPostMessage sendPost = new SendPostMessage(URL_NOTIFICATION_OPENED, notificationOpenedModel.toJsonObject(), SendPostMessage.PUT);
		int response = sendPost.run(getApplicationContext());

		switch (response) {
		case SendPostMessage.OPERATION_COMPLETED:
			Util.LogDebug("User opened notification.");
			break;
		default:
			Util.LogError("Sending notification opened request failed.");
			break;
		}
	}
	
    
}
