package com.brarotro.push;

/**
 * Result of {@link PushNotificationManager#getRegisteredChannels}.
 */
public interface ChannelObtainListener {

    void onChannelsObtained(String[] channels);

    /**
     * @param reason one of the error codes of {@link PushNotificationManager}
     */
    void onChannelObtainFailed(int reason);
}
