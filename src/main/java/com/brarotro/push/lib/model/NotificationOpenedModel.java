package com.brarotro.push.lib.model;

import com.brarotro.push.lib.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the server that the user opened a message on this device.
 */
public class NotificationOpenedModel {

    private String deviceId;
    private String messageId;

    // Tag names for sending in json format
    private static final String TAG_DEVICE_ID = "deviceID";
    private static final String TAG_MESSAGE_ID = "messageID";

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public JSONObject toJsonObject() {
        JSONObject notificationOpenedModel = new JSONObject();

        try {
            notificationOpenedModel.put(TAG_DEVICE_ID, deviceId);
            notificationOpenedModel.put(TAG_MESSAGE_ID, messageId);
        } catch (JSONException e) {
            Util.LogError(e.toString());
        }
        return notificationOpenedModel;
    }
}
