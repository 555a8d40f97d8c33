/*
 * Gives a host app one entry point to a push messaging backend. Credentials, device ID,
 * registration ID, time zone state and flags live in Prefs, so separate instances see the same
 * stored values. GCM register, unregister and refresh are passed as action intents to
 * BrarotroPushService. Channel, user ID, unread message and opened-event calls go out as HTTP
 * requests through SendPostMessage, and their results come back through listener callbacks.
 * initialize must run before the other operations, because each operation first checks
 * isLibraryInitialized and then isRegistered; failures are reported as the int codes declared at
 * the top of the class.
 */
package com.brarotro.push;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.brarotro.push.lib.BrarotroPushReceiver;
import com.brarotro.push.lib.BrarotroPushService;
import com.brarotro.push.lib.InternalReceiver;
import com.brarotro.push.lib.Prefs;
import com.brarotro.push.lib.SendPostMessage;
import com.brarotro.push.lib.model.ChannelRegistrationModel;
import com.brarotro.push.lib.model.NotificationOpenedModel;
import com.brarotro.push.lib.model.UserDataModel;
import com.brarotro.push.lib.util.Consts;
import com.brarotro.push.lib.util.LocationManagerUtil;
import com.brarotro.push.lib.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class communicates with Brarotro Push service.
 */
public class PushNotificationManager {

    /**
     * Codes handed to listener callbacks and to the error broadcast. Every failure path in this
     * class reports a single one of these constants, chosen by whichever check fails first.
     */
    public static final int INTERNET_NOT_AVAILABLE = 1;
    public static final int PUSH_SERVICE_NOT_AVAILABLE = 2;
    public static final int USER_NOT_REGISTERED = 4;
    public static final int GCM_ACCOUNT_MISSING = 8;
    public static final int OPERATION_FAILED = 12;
    public static final int GCM_AUTHENTICATION_FAILED = 16;
    public static final int GCM_INVALID_SENDER = 32;
    public static final int GCM_PHONE_REGISTRATION_ERROR = 64;
    public static final int GCM_INVALID_PARAMETERS = 128;
    public static final int GCM_SERVICE_NOT_AVAILABLE = 256;
    public static final int LIBRARY_NOT_INITIALIZED = 512;
    public static final int USER_ALREADY_REGISTERED = 1024;

    /**
     * The opened-event endpoint comes from Consts. The other endpoints are built in this class.
     */
    private static final String URL_NOTIFICATION_OPENED = Consts.URL_NOTIFICATION_OPENED;

    /**
     * registerToChannels adds String.valueOf(removePrevious) to the end of this text, so the query
     * value is the literal word true or false.
     */
    private static final String URL_CHANNEL_REGISTRATION = "https://pushapi.brarotro.com/2/mobile/channels/register?removePrevious=";
    /**
     * The %s placeholder in this template and in the two below is filled by String.format with the
     * stored device ID, so each request targets this device's registration.
     */
    private static final String URL_REGISTERED_CHANNELS = "https://pushapi.brarotro.com/2/mobile/registration/%s/channels";
    private static final String URL_UNREAD_MESSAGES = "https://pushapi.brarotro.com/2/mobile/android/registration/%s/messages";
    private static final String URL_SAVE_NEW_USER_DATA = "https://pushapi.brarotro.com/2/mobile/registration/%s/deviceInformation";

    /**
     * Static, so it applies to every instance. When it is true and debug mode is on, each public
     * network operation validates the manifest before anything else runs.
     */
    public static boolean checkManifest = true;

    /**
     * Held weakly so the manager does not keep an Activity or other Context alive. get() returns
     * null once the referent has been collected.
     */
    private WeakReference<Context> context;
    /**
     * Persisted SDK state shared by the methods below. Methods that change it call save() after
     * their setters so the staged values are written out together.
     */
    private Prefs prefs;


    /**
     * Prefs is built from the strong Context passed in here. Only the Context field is weak.
     */
    public PushNotificationManager(Context context) {
        this.context = new WeakReference<Context>(context);
        prefs = new Prefs(context);
    }

    /**
     * Provide the current <code>Context</code>.
     *
     * @return
     */
    public Context getContext() {
        // Can return null if the Context passed to the constructor has been garbage collected.
        return context.get();
    }

    /**
     * Initialize the Push SDK. All parameters must be configured previously on <a href="http://push.brarotro.com">http://push.brarotro.com</a>
     *
     * @param senderId      sender ID configured on the <a href="http://push.brarotro.com">http://push.brarotro.com</a>
     * @param applicationId application ID configured on the <a href="http://push.brarotro.com">http://push.brarotro.com</a>
     * @param applicationSecret application secret configured on the <a href="http://push.brarotro.com">http://push.brarotro.com</a>
     */
    public void initialize(String senderId, String applicationId, String applicationSecret) {
        // Validation runs before anything is stored, so a rejected call leaves credentials from an
        // earlier initialize untouched.
        if (TextUtils.isEmpty(senderId) || TextUtils.isEmpty(applicationId) || TextUtils.isEmpty(applicationSecret)) {
            throw new IllegalArgumentException("Sender ID, application ID and application secret cannot be an empty string or null.");
        }
        prefs.setSenderId(senderId);
        prefs.setApplicationId(applicationId);
        prefs.setApplicationSecret(applicationSecret);

        // A device ID is generated only when none is stored. Later initialize calls keep the same
        // ID, so the per-device server paths stay stable across launches.
        if (TextUtils.isEmpty(prefs.getDeviceId())) {
            String deviceId = Util.generateDeviceId();
            prefs.setDeviceId(deviceId);
            Util.LogDebug("device ID: " + deviceId);
        }

        // Refreshing an expired registration and rescheduling location updates happen only when a
        // registration ID already exists.
        if (isRegistered()) {
            if (isRegistrationExpired()) {
                Util.LogDebug("Refreshing expired GCM registration");
                refreshGcmRegistration();
            }
            if (prefs.isLocationEnabled()) {
                LocationManagerUtil.getInstance(getContext()).rescheduleUpdateAlarmIfNecessary(prefs);
            }
        }

        // Starts from the stored offset and the pending-change flag that setTimeZoneOffset may
        // have set. In automatic mode both are replaced by a comparison with the device offset.
        // For example, stored 60 and device 120 gives changed true and offset 120, while stored 60
        // and device 60 gives changed false even if a flag was pending.
        int timeZoneOffset = prefs.getTimeZoneOffset();
        boolean timeZoneChanged = prefs.isTimeZoneChanged();
        if (prefs.isCheckingTimeZoneAutomatically()) {
            int automaticTimeZoneOffset = Util.getTimeZoneOffset(getContext());
            timeZoneChanged = (timeZoneOffset != automaticTimeZoneOffset);
            timeZoneOffset = automaticTimeZoneOffset;
        }

        // Check if time zone has changed
        if (timeZoneChanged && isRegistered()) {
            // On a registered device the new offset is stored, and the flag cleared, only in the
            // success callback. If the request fails, the old offset stays stored and the
            // comparison is repeated at the next initialize.
            saveNewTimeZoneOffset(timeZoneOffset);
        } else if (timeZoneChanged) {
            // On a device that is not registered the offset is stored locally and the change is
            // marked as handled, so no server update follows later.
            prefs.setTimeZoneOffset(timeZoneOffset);
            prefs.setTimeZoneChanged(false);
        }

        // Persists the credentials, a newly generated device ID and any local time zone update.
        // The server success callback calls save() itself because it runs after this point.
        prefs.save();
    }

    /**
     * Saves the specified time zone into the Brarotro Push service
     *
     * @param timeZoneOffset time zone offset in minutes
     */
    private void saveNewTimeZoneOffset(final int timeZoneOffset) {
        // Sends only the time zone offset in the body. This is the same device information
        // endpoint that saveNewUserId uses.
        Util.LogDebug("Saving time zone offset (" + timeZoneOffset + " minutes) on the Brarotro Push service.");

        UserDataModel userDataModel = new UserDataModel();
        userDataModel.setTimeZoneOffset(timeZoneOffset);
        // PUT to the device information path for this device ID.
        SendPostMessage sendPost = new SendPostMessage(String.format(URL_SAVE_NEW_USER_DATA, prefs.getDeviceId()), userDataModel.toJsonObject(), SendPostMessage.PUT);

        sendPost.doInBackground(context.get(), new SendPostMessage.MessageSentListener() {

            @Override
            public void onSendSuccess() {
                Util.LogDebug("Saved time zone offset: " + timeZoneOffset);
                // Local state is updated only after the server accepts the value, so prefs never
                // hold an offset the server has not seen.
                prefs.setTimeZoneOffset(timeZoneOffset);
                prefs.setTimeZoneChanged(false);
                prefs.save();
            }

            @Override
            public void onSendFailed(int failReason) {
                // Only logs. The flag and the stored offset stay as they were, which leaves the
                // change to be retried by a later initialize.
                Util.LogError("Saving new time zone on Brarotro Push service failed.");
            }
        });
    }

    /**
     * Sets the time zone offset manually and disables automatic time zone checking.
     *
     * @param timeZoneOffset time zone offset in minutes
     */
    public void setTimeZoneOffset(int timeZoneOffset) {
        // Marks a change as pending when the value differs, and keeps a change that is still
        // pending. The server is updated at the next initialize, not here.
        if (prefs.getTimeZoneOffset() != timeZoneOffset) {
            prefs.setTimeZoneChanged(true);
        }
        // Automatic checking is turned off; otherwise the next initialize would replace this
        // manual value with the device offset.
        prefs.setCheckTimeZoneAutomatically(false);
        prefs.setTimeZoneOffset(timeZoneOffset);
        prefs.save();
    }

    /**
     * If set to true then the SDK checks for time zone changes during initialization
     *
     * @param isEnabled
     */
    public void setTimeZoneAutomaticUpdateEnabled(boolean isEnabled) {
        // When enabled, the next initialize compares the stored offset with the device offset and
        // decides whether a change is pending.
        prefs.setCheckTimeZoneAutomatically(isEnabled);
        prefs.save();
    }

    /**
     * Same value as configured on the <a href="http://push.brarotro.com">http://push.brarotro.com</a>
     *
     * @return sender ID
     */
    public String getSenderId() {
        return prefs.getSenderId();
    }

    /**
     * Same value as configured on the <a href="http://push.brarotro.com">http://push.brarotro.com</a>
     *
     * @return application ID
     */
    public String getApplicationId() {
        return prefs.getApplicationId();
    }

    /**
     * Same value as configured on the <a href="http://push.brarotro.com">http://push.brarotro.com</a>
     *
     * @return application secret
     */
    public String getApplicationSecret() {
        return prefs.getApplicationSecret();
    }

    /**
     * Returns automatically generated ID for this Android device.
     *
     * @return device ID
     */
    public String getDeviceId() {
        // Generated and stored by the first initialize call, then reused.
        return prefs.getDeviceId();
    }


    /**
     * Refresh registration on Google Cloud Messaging service (registration ID changes)
     */
    private void refreshGcmRegistration() {
        // Without a network connection this only logs. No error broadcast is sent and no retry is
        // scheduled here.
        if (!Util.isNetworkConnected(getContext())) {
            Util.LogError("Internet connection is not available, unable to refresh registration on GCM.");
        } else {
            Intent intent = new Intent();
            // The service tells operations apart by this action string; register and unregister
            // use their own actions.
            intent.setAction("com.push.REFRESH_REGISTRATION");
            BrarotroPushService.runIntentInService(context.get(), intent);
        }
    }


    /**
     * Register user to GCM service and Brarotro Push service.
     *
     * You should call register method <code>onResume</code> of your main or target activity.
     * Register method takes care to avoid multiple registrations.
     *
     */
    public void register() {
    	// The checks run in a fixed order: initialized, then already registered, then network.
    	// Only the first failing check is reported.
    	if (checkManifest && isDebugModeEnabled()) {
    		checkManifest();
    	}
        if (!this.isLibraryInitialized()) {
            Util.LogError("You haven't initialized the library. Please, call initialize(String senderId, String applicationId, String applicationSecret) method before calling this method.");
            // register has no listener, so failures go out as a broadcast with the error action
            // and one of the int codes.
            Util.sendCustomBroadcast(context.get(), "com.brarotro.push.intent.ERROR", LIBRARY_NOT_INITIALIZED);
        } else if (isRegistered()) {
            Util.LogWarn("Not trying to register again, user is already registered.");
            // This guard lets register be called on every onResume without starting a second
            // registration.
            Util.sendCustomBroadcast(context.get(), "com.brarotro.push.intent.ERROR", USER_ALREADY_REGISTERED);
        } else if (!Util.isNetworkConnected(getContext())) {
            Util.LogError("Internet connection is not available, unable to register.");
            Util.sendCustomBroadcast(context.get(), "com.brarotro.push.intent.ERROR", INTERNET_NOT_AVAILABLE);
        } else {
            // The actual registration is done by BrarotroPushService.
            Intent intent = new Intent();
            intent.setAction("com.push.REGISTER");
            BrarotroPushService.runIntentInService(context.get(), intent);
        }
    }


    /**
     * Same method as register() but with specified RegistrationData.
     *
     */
    public void register(RegistrationData userData) {
        // The data is written to prefs before register runs its checks. It therefore stays stored
        // even when register then refuses, for example because the device is already registered.
        prefs.registrationDataToPrefs(userData);
        this.register();
    }


    /**
     * Get RegistrationData used for this user.
     *
     */
    public RegistrationData getRegistrationData() {
        // Builds the data back from what register(RegistrationData) stored in prefs.
        return prefs.prefsToUserRelatedData();
    }



    /**
     * UnRegister user from GCM service and Brarotro Push service.
     */
    public void unregister() {
    	// Same check order and broadcast reporting as register, except the second check fails when
    	// no registration ID is stored.
    	if (checkManifest && isDebugModeEnabled()) {
    		checkManifest();
    	}
        if (!isLibraryInitialized()) {
            Util.LogError("You haven't initialized the library. Please, call initialize(String senderId, String applicationId, String applicationSecret) method before calling this method.");
            Util.sendCustomBroadcast(context.get(), "com.brarotro.push.intent.ERROR", LIBRARY_NOT_INITIALIZED);
        } else if (!isRegistered()) {
            Util.LogWarn("User is not registered.");
            Util.sendCustomBroadcast(context.get(), "com.brarotro.push.intent.ERROR", USER_NOT_REGISTERED);
        } else if (!Util.isNetworkConnected(getContext())) {
            Util.LogError("Internet connection is not available, unable to unregister.");
            Util.sendCustomBroadcast(context.get(), "com.brarotro.push.intent.ERROR", INTERNET_NOT_AVAILABLE);
        } else {
            Intent intent = new Intent();
            intent.setAction("com.push.UNREGISTER");
            BrarotroPushService.runIntentInService(context.get(), intent);
        }
    }

    /**
     * Check if SDK has been initialized.
     *
     * @return true if all 3 parameters have been passed to the library, false if one of them is missing
     */
    public boolean isLibraryInitialized() {
        // All three credentials must be non-empty. They are stored only by initialize, which
        // rejects empty values.
        return !TextUtils.isEmpty(prefs.getSenderId()) && !TextUtils.isEmpty(prefs.getApplicationId()) && !TextUtils.isEmpty(prefs.getApplicationSecret());
    }

    /*
     * Some helper methods
     */

    public boolean isRegistered() {
        // A non-empty stored registration ID is the only test for being registered. Nothing in
        // this class writes that ID.
        return !TextUtils.isEmpty(prefs.getRegistrationId());
    }

    public boolean isRegistrationExpired() {
        // Check if app was updated; if so, the registration is treated as expired
        // since the existing regID is not guaranteed to work with the new
        // app version.
        if (isRegistered()) {
            int registeredVersion = prefs.getApplicationVersion();
            int currentVersion = Util.getAppVersion(context.get());
            // A stored version of Integer.MIN_VALUE is never compared, so it does not count as
            // expired. For example, stored 3 and current 4 means expired, while stored 4 and
            // current 4 does not.
            if (registeredVersion != Integer.MIN_VALUE && registeredVersion != currentVersion) {
                Util.LogVerbose("Application version changed from " + registeredVersion + " to " + currentVersion + ".");
                return true;
            }
        }
        return false;
    }

    /**
     * Public entry to the same refresh that initialize uses, including the network check that only
     * logs on failure.
     */
    public void refreshRegistration() {
        refreshGcmRegistration();
    }

    /**
     * Allows manual update of user ID. Provide the new user ID and obtain details in callback.
     *
     * @param userId
     * @param userDataListener
     */
    public void saveNewUserId(String userId, final UserDataListener userDataListener) {
    	// The listener is optional; every callback is guarded by a null check. The user ID itself
    	// is sent as given, without validation.
    	if (checkManifest && isDebugModeEnabled()) {
    		checkManifest();
    	}
        if (!isLibraryInitialized()) {
            Util.LogError("You haven't initialized the library. Please, call initialize(String senderId, String applicationId, String applicationSecret) method before calling this method.");
            if (userDataListener != null) userDataListener.onUserDataSavingFailed(LIBRARY_NOT_INITIALIZED);
        } else if (!isRegistered()) {
            Util.LogWarn("User is not registered.");
            if (userDataListener != null) userDataListener.onUserDataSavingFailed(USER_NOT_REGISTERED);
        } else if (!Util.isNetworkConnected(getContext())) {
            Util.LogError("Internet connection is not available, unable to proceed.");
            if (userDataListener != null) userDataListener.onUserDataSavingFailed(INTERNET_NOT_AVAILABLE);
        } else {
            UserDataModel userDataModel = new UserDataModel();
            userDataModel.setUserId(userId);
            // PUT to the device information path with a body that holds only the user ID.
            SendPostMessage sendPost = new SendPostMessage(String.format(URL_SAVE_NEW_USER_DATA, prefs.getDeviceId()), userDataModel.toJsonObject(), SendPostMessage.PUT);

            sendPost.doInBackground(context.get(), new SendPostMessage.MessageSentListener() {

                @Override
                public void onSendSuccess() {
                    Util.LogDebug("New userID is saved on Brarotro Push service.");
                    if (userDataListener != null) {
                        userDataListener.onUserDataSaved();
                    }
                }

                @Override
                public void onSendFailed(int failReason) {
                    Util.LogError("Saving new userID on Brarotro Push service failed.");
                    if (userDataListener != null) {
                        switch (failReason) {
                            // ERROR_PUSH_SERVICE_NOT_AVAILABLE is reported as
                            // PUSH_SERVICE_NOT_AVAILABLE, and every other reason becomes
                            // OPERATION_FAILED.
                            case SendPostMessage.ERROR_PUSH_SERVICE_NOT_AVAILABLE:
                                userDataListener.onUserDataSavingFailed(PUSH_SERVICE_NOT_AVAILABLE);
                                break;
                            default:
                                userDataListener.onUserDataSavingFailed(OPERATION_FAILED);
                        }

                    }
                }
            });
        }
    }

    /**
     * Register user to specified channels.
     *
     * @param channels
     * @param removePrevious
     * @param channelRegistrationListener
     */
    public void registerToChannels(List<String> channels, boolean removePrevious, final ChannelRegistrationListener channelRegistrationListener) {
    	// The listener is optional here. A null channel list throws only after the three checks
    	// pass; an earlier failing check reports to the listener instead.
    	if (checkManifest && isDebugModeEnabled()) {
    		checkManifest();
    	}
        if (!isLibraryInitialized()) {
            Util.LogError("You haven't initialized the library. Please, call initialize(String senderId, String applicationId, String applicationSecret) method before calling this method.");
            if (channelRegistrationListener != null) channelRegistrationListener.onChannelRegistrationFailed(LIBRARY_NOT_INITIALIZED);
        } else if (!isRegistered()) {
            Util.LogWarn("User is not registered.");
            if (channelRegistrationListener != null) {
                channelRegistrationListener.onChannelRegistrationFailed(USER_NOT_REGISTERED);
            }
        } else if (!Util.isNetworkConnected(getContext())) {
            Util.LogError("Internet connection is not available, unable to proceed.");
            if (channelRegistrationListener != null) {
                channelRegistrationListener.onChannelRegistrationFailed(INTERNET_NOT_AVAILABLE);
            }
        } else {
            if (channels == null) {
                throw new IllegalArgumentException("List of channels cannot be null.");
            }
            if (removePrevious) {
                Util.LogDebug("Registering user to new channels by removing existing channels...");
            } else {
                Util.LogDebug("Registering user to additional channels...");
            }

            ChannelRegistrationModel channelsRegistrationModel = new ChannelRegistrationModel();
            channelsRegistrationModel.setChannelNames(channels);
            channelsRegistrationModel.setDeviceId(prefs.getDeviceId());
            // POST body carrying the channel names and this device ID. The endpoint is the fixed
            // path plus true or false.
            SendPostMessage sendPost = new SendPostMessage(URL_CHANNEL_REGISTRATION + String.valueOf(removePrevious), channelsRegistrationModel.toJsonObject());

            sendPost.doInBackground(context.get(), new SendPostMessage.MessageSentListener() {

                @Override
                public void onSendSuccess() {
                    Util.LogDebug("User is registered to the new list of channels.");
                    if (channelRegistrationListener != null) {
                        channelRegistrationListener.onChannelsRegistered();
                    }
                }

                @Override
                public void onSendFailed(int failReason) {
                    Util.LogError("Registration to channels failed.");
                    if (channelRegistrationListener != null) {
                        switch (failReason) {
                            case SendPostMessage.ERROR_PUSH_SERVICE_NOT_AVAILABLE:
                                channelRegistrationListener.onChannelRegistrationFailed(PUSH_SERVICE_NOT_AVAILABLE);
                                break;
                            default:
                                channelRegistrationListener.onChannelRegistrationFailed(OPERATION_FAILED);
                        }
                    }
                }
            });
        }
    }

    /**
     * Get list of channels where the user is currently registered.
     *
     * @param channelObtainListener
     */
    public void getRegisteredChannels(final ChannelObtainListener channelObtainListener) {
    	// Unlike the optional listeners elsewhere, this listener is required and is checked before
    	// any other gate, so a null throws even when the library is not initialized.
    	if (checkManifest && isDebugModeEnabled()) {
    		checkManifest();
    	}
        if (channelObtainListener == null) {
            throw new IllegalArgumentException("ChannelObtainListener cannot be null.");
        }
        if (!isLibraryInitialized()) {
            Util.LogError("You haven't initialized the library. Please, call initialize(String senderId, String applicationId, String applicationSecret) method before calling this method.");
            channelObtainListener.onChannelObtainFailed(LIBRARY_NOT_INITIALIZED);
        } else if (!isRegistered()) {
            Util.LogWarn("User is not registered.");
            channelObtainListener.onChannelObtainFailed(USER_NOT_REGISTERED);
        } else if (!Util.isNetworkConnected(getContext())) {
            Util.LogError("Internet connection is not available, unable to proceed.");
            channelObtainListener.onChannelObtainFailed(INTERNET_NOT_AVAILABLE);
        } else {
            Util.LogDebug("Obtaining channels user is registered to...");

            // GET with no body. The variable is final so the success callback can read the
            // response text from it.
            final SendPostMessage sendPost = new SendPostMessage(String.format(URL_REGISTERED_CHANNELS, prefs.getDeviceId()), SendPostMessage.GET);

            sendPost.doInBackground(context.get(), new SendPostMessage.MessageSentListener() {

                @Override
                public void onSendSuccess() {
                    String channelsJsonResponse = sendPost.getResponse();
                    // Zero-length default. Every path that reaches onChannelsObtained assigns the
                    // parsed array first.
                    String[] channels = new String[0];
                    try {
                        JSONObject channelsJsonObject = new JSONObject(channelsJsonResponse);
                        // optString returns an empty string when the key is missing, which makes
                        // the JSONArray constructor throw. Parse errors reach the listener as
                        // OPERATION_FAILED.
                        String part = channelsJsonObject.optString("channels");
                        JSONArray jArray = new JSONArray(part);
                        // The response must be an object with a channels array. For example,
                        // {"channels":["news","sport"]} yields two entries, and an empty array
                        // yields a zero-length result that is still passed to the listener.
                        channels = new String[jArray.length()];
                        for (int i = 0; i < jArray.length(); i++) {
                            channels[i] = jArray.getString(i);
                        }
                    } catch (JSONException jsonException) {
                        Util.LogError(jsonException.toString());
                        channelObtainListener.onChannelObtainFailed(OPERATION_FAILED);
                        // Returning here keeps the success callback from also running after the
                        // failure callback.
                        return;
                    }
                    Util.LogVerbose("Found " + channels.length + " channels.");
                    channelObtainListener.onChannelsObtained(channels);
                }

                @Override
                public void onSendFailed(int failReason) {
                    Util.LogError("Obtaining channels failed.");
                    switch (failReason) {
                        case SendPostMessage.ERROR_PUSH_SERVICE_NOT_AVAILABLE:
                            channelObtainListener.onChannelObtainFailed(PUSH_SERVICE_NOT_AVAILABLE);
                            break;
                        default:
                            channelObtainListener.onChannelObtainFailed(OPERATION_FAILED);
                    }
                }
            });
        }
    }

    /**
     * Get list of unreceived messages. This method can be used when the user could not get the notifications due to connectivity issues.
     *
     * @param unreceivedNotificationsListener
     */
    public void getUnreceivedNotifications(final UnreceivedNotificationsListener unreceivedNotificationsListener) {
    	if (checkManifest && isDebugModeEnabled()) {
    		checkManifest();
    	}
        if (unreceivedNotificationsListener == null) {
            throw new IllegalArgumentException("UnreceivedNotificationsListener cannot be null.");
        }
        if (!isLibraryInitialized()) {
            Util.LogError("You haven't initialized the library. Please, call initialize(String senderId, String applicationId, String applicationSecret) method before calling this method.");
            unreceivedNotificationsListener.onUnreceivedNotificationsObtainFailed(LIBRARY_NOT_INITIALIZED);
        } else if (!isRegistered()) {
            Util.LogWarn("User is not registered.");
            unreceivedNotificationsListener.onUnreceivedNotificationsObtainFailed(USER_NOT_REGISTERED);
        } else if (!Util.isNetworkConnected(getContext())) {
            Util.LogError("Internet connection is not available, unable to proceed.");
            unreceivedNotificationsListener.onUnreceivedNotificationsObtainFailed(INTERNET_NOT_AVAILABLE);
        } else {
            Util.LogDebug("Obtaining unreceived notifications and confirming delivery...");

            // GET of pending messages for this device. Whether the server confirms delivery as a
            // side effect is not visible here.
            final SendPostMessage sendPost = new SendPostMessage(String.format(URL_UNREAD_MESSAGES, prefs.getDeviceId()), SendPostMessage.GET);

            sendPost.doInBackground(context.get(), new SendPostMessage.MessageSentListener() {

                @Override
                public void onSendSuccess() {
                    String messagesJsonResponse = sendPost.getResponse();
                    try {
                        // The response must be a top-level JSON array. Each element is read back
                        // through getString and parsed again, so an element may be an object or a
                        // string that holds an object's JSON text.
                        JSONArray messages = new JSONArray(messagesJsonResponse);
                        List<PushNotification> messagesList = new ArrayList<PushNotification>();
                        for (int i = 0; i < messages.length(); i++) {
                            JSONObject jsonMessage = new JSONObject(messages.getString(i));

                            String pushId = jsonMessage.optString("messageID");
                            String mimeType = jsonMessage.optString("mimeType");
                            // data is itself JSON text; the individual notification fields are
                            // read from it by key below.
                            String data = jsonMessage.optString("data");

                            // Validate required parameters
                            if (TextUtils.isEmpty(data)) {
                                Util.LogWarn("Missing \"data\" parameter. Ignoring received notification...");
                                continue;
                            } else if (TextUtils.isEmpty(mimeType)) {
                                Util.LogWarn("Missing \"mimeType\" parameter. Ignoring received notification...");
                            } else if (mimeType.equals("text/plain") || mimeType.equals("text/html")) {
                                int notificationId = -1; //this is unknown since there is no posting to notification bar right now

                                String message = Util.getJsonValue(data, "message");
                                String title = Util.getJsonValue(data, "title");
                                String url = Util.getJsonValue(data, "url");
                                String sound = Util.getJsonValue(data, "sound");
                                String vibration = Util.getJsonValue(data, "vibrate");
                                String lights = Util.getJsonValue(data, "light");
                                String additionalInfo = Util.getJsonValue(data, "additionalInfo");

                                // Boolean.valueOf(String) returns true only for "true" in any
                                // letter case, so a missing field, a null or any other text
                                // becomes false.
                                boolean isSound = Boolean.valueOf(sound);
                                boolean isVibration = Boolean.valueOf(vibration);
                                boolean isLights = Boolean.valueOf(lights);

                                // The ID from messageID is kept so the app can later pass it to
                                // notifyNotificationOpened.
                                PushNotification pushNotification = new PushNotification(pushId, notificationId, mimeType, title, message);
                                pushNotification.setUrl(url);
                                pushNotification.setSound(isSound);
                                pushNotification.setVibration(isVibration);
                                pushNotification.setLights(isLights);
                                pushNotification.setAdditionalInfo(additionalInfo);

                                messagesList.add(pushNotification);
                            }
                        }
                        Util.LogVerbose("Found " + messagesList.size() + " notifications.");
                        // The list can be empty. One element that fails to parse aborts the whole
                        // batch with OPERATION_FAILED, even if earlier elements were fine.
                        unreceivedNotificationsListener.onUnreceivedNotificationsObtained(messagesList);
                    } catch (JSONException jsonException) {
                        Util.LogError("Failed to parse received JSON message.");
                        unreceivedNotificationsListener.onUnreceivedNotificationsObtainFailed(OPERATION_FAILED);
                    }
                }

                @Override
                public void onSendFailed(int failReason) {
                    Util.LogError("Obtaining unreceived notifications failed.");
                    switch (failReason) {
                        case SendPostMessage.ERROR_PUSH_SERVICE_NOT_AVAILABLE:
                            unreceivedNotificationsListener.onUnreceivedNotificationsObtainFailed(PUSH_SERVICE_NOT_AVAILABLE);
                            break;
                        default:
                            unreceivedNotificationsListener.onUnreceivedNotificationsObtainFailed(OPERATION_FAILED);
                    }
                }
            });
        }
    }

    /**
     * Forwards notification opened event to the server. The listener provides info if the operation finished with success or failure.
     *
     * @param pushId
     * @param notificationOpenedListener
     */
    public void notifyNotificationOpened(String pushId, final NotificationOpenedListener notificationOpenedListener) {
    	// The listener is optional. An empty push ID throws only after the three checks pass.
    	if (checkManifest && isDebugModeEnabled()) {
    		checkManifest();
    	}
        if (!isLibraryInitialized()) {
            Util.LogError("You haven't initialized the library. Please, call initialize(String senderId, String applicationId, String applicationSecret) method before calling this method.");
            if (notificationOpenedListener != null) notificationOpenedListener.onNotifyNotificationOpenedFailed(LIBRARY_NOT_INITIALIZED);
        } else if (!isRegistered()) {
            Util.LogWarn("User is not registered.");
            if (notificationOpenedListener != null) {
                notificationOpenedListener.onNotifyNotificationOpenedFailed(USER_NOT_REGISTERED);
            }
        } else if (!Util.isNetworkConnected(getContext())) {
            Util.LogError("Internet connection is not available, unable to forward notification opened event.");
            if (notificationOpenedListener != null) {
                notificationOpenedListener.onNotifyNotificationOpenedFailed(INTERNET_NOT_AVAILABLE);
            }
        } else {
            if (TextUtils.isEmpty(pushId)) {
                throw new IllegalArgumentException("Push ID cannot be an empty string or null.");
            }
            // This is logged before the request is sent. The actual outcome reaches the listener
            // through the callbacks below.
            Util.LogDebug("Notification opened event forwarded to the server");

            NotificationOpenedModel notificationOpenedModel = new NotificationOpenedModel();
            notificationOpenedModel.setDeviceId(prefs.getDeviceId());
            notificationOpenedModel.setMessageId(pushId);
            // PUT to the endpoint from Consts with a body holding the device ID and the message
            // ID.
            SendPostMessage sendPost = new SendPostMessage(URL_NOTIFICATION_OPENED, notificationOpenedModel.toJsonObject(), SendPostMessage.PUT);

            sendPost.doInBackground(context.get(), new SendPostMessage.MessageSentListener() {

                @Override
                public void onSendSuccess() {
                    Util.LogDebug("User opened notification.");
                    if (notificationOpenedListener != null) {
                        notificationOpenedListener.onNotifyNotificationOpenedSuccess();
                    }
                }

                @Override
                public void onSendFailed(int failReason) {
                    Util.LogError("Notification opened request failed.");
                    if (notificationOpenedListener != null) {
                        switch (failReason) {
                            case SendPostMessage.ERROR_PUSH_SERVICE_NOT_AVAILABLE:
                                notificationOpenedListener.onNotifyNotificationOpenedFailed(PUSH_SERVICE_NOT_AVAILABLE);
                                break;
                            default:
                                notificationOpenedListener.onNotifyNotificationOpenedFailed(OPERATION_FAILED);
                        }
                    }
                }
            });
        }
    }


/*
 * Library settings
 */

    public void setGeoLocationEnabled(boolean enabled) {
        // Each call builds a new PushLocationManager, so any location state is held outside this
        // class.
        PushLocationManager locationManager = new PushLocationManager(getContext());
        if (enabled) {
            locationManager.enableLocation();
        } else {
            locationManager.disableLocation();
        }
    }


    public boolean isGeoLocationEnabled() {
        // Reads the flag through a new PushLocationManager instance.
        return new PushLocationManager(getContext()).isLocationEnabled();
    }


    public void setUserLocation(Location userLocation) {
        // Hands the location to a new PushLocationManager, which stores it.
        new PushLocationManager(getContext()).saveUserLocation(userLocation);
    }


    /**
     * Enables or disables debug mode of the library.
     *
     * @param debugMode
     */
    public void setDebugModeEnabled(boolean debugMode) {
        // Stored in static Util state. It applies to every instance and controls whether the
        // public operations run checkManifest.
        Util.setDebugModeEnabled(debugMode);
    }


    /**
     * Get current debug mode.
     * @return
     */
    public boolean isDebugModeEnabled() {
        // Used together with checkManifest to decide whether operations validate the manifest
        // first.
        return Util.isDebugModeEnabled();
    }


    /**
     * Library developer can use this method to take control over received
     * push notifications.
     * @param developerHandleMessage library developer handles incoming message
     */
    public void overrideDefaultMessageHandling(boolean developerHandleMessage) {
        // Stored in prefs and saved right away, so the choice lasts across restarts and is visible
        // to other instances.
        prefs.overrideDefaultMessageHandling(developerHandleMessage);
        prefs.save();
    }

    public boolean isDefaultMessageHandlingOverriden() {
        // Reads the value stored by overrideDefaultMessageHandling.
        return prefs.isDefaultMessageHandlingOverriden();
    }


    /**
     * Checks declared permissions, then the service, then the two receivers, each through a Util
     * helper. The message permission name is built from the app's package name; for package
     * com.example.app it becomes com.example.app.permission.C2D_MESSAGE. Every check reads the
     * Context through the weak reference again.
     */
    public void checkManifest() {

        /*
         * Check for required permissions
         */

        //check for required C2DM permission
        Util.checkRequiredPermission(context.get().getPackageName() + ".permission.C2D_MESSAGE", context.get());

    	//check for C2DM receive permission
        Util.checkRequiredPermission("com.google.android.c2dm.permission.RECEIVE", context.get());

    	//check for wake lock
        Util.checkRequiredPermission("android.permission.WAKE_LOCK", context.get());

        //check for get accounts permission
        Util.checkRequiredPermission("android.permission.GET_ACCOUNTS", context.get());

        //check for check network state
        Util.checkRequiredPermission("android.permission.ACCESS_NETWORK_STATE", context.get());

        //check for internet
        Util.checkRequiredPermission("android.permission.INTERNET", context.get());

        /*
         * Check for required services
         */

        //check for BrarotroPush service
        Util.checkRequiredService(BrarotroPushService.class.getCanonicalName(), context.get());

        /*
         * Check for receivers
         */

        //check for internal receiver
        Util.checkRequiredReceiver(InternalReceiver.class.getCanonicalName(), context.get());

        //check for user receiver
        Util.checkRequiredReceiver(BrarotroPushReceiver.class.getCanonicalName(), context.get());

    }

}
