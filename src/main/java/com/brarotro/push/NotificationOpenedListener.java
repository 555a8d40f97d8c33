package com.brarotro.push;

/**
 * Result of {@link PushNotificationManager#notifyNotificationOpened}.
 */
public interface NotificationOpenedListener {

    void onNotifyNotificationOpenedSuccess();

    /**
     * @param reason one of the error codes of {@link PushNotificationManager}
     */
    void onNotifyNotificationOpenedFailed(int reason);
}
