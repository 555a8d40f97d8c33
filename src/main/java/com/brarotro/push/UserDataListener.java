package com.brarotro.push;

/**
 * Result of {@link PushNotificationManager#saveNewUserId}.
 */
public interface UserDataListener {

    void onUserDataSaved();

    /**
     * @param reason one of the error codes of {@link PushNotificationManager}
     */
    void onUserDataSavingFailed(int reason);
}
