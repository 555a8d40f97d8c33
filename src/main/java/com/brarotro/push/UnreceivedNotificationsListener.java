package com.brarotro.push;

import java.util.List;

/**
 * Result of {@link PushNotificationManager#getUnreceivedNotifications}.
 */
public interface UnreceivedNotificationsListener {

    void onUnreceivedNotificationsObtained(List<PushNotification> notifications);

    /**
     * @param reason one of the error codes of {@link PushNotificationManager}
     */
    void onUnreceivedNotificationsObtainFailed(int reason);
}
