package com.brarotro.push;

/**
 * Result of {@link PushNotificationManager#registerToChannels}.
 */
public interface ChannelRegistrationListener {

    void onChannelsRegistered();

    /**
     * @param reason one of the error codes of {@link PushNotificationManager}
     */
    void onChannelRegistrationFailed(int reason);
}
