/*
 * Builds the JSON body that names the device to unregister, a single deviceID field.
 */
package com.brarotro.push.lib.model;

import com.brarotro.push.lib.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device to remove from the server.
 */
public class UnregistrationModel {

    private String deviceId;

    // Tag names for sending in json format
    private static final String TAG_DEVICE_ID = "deviceID";

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public JSONObject toJsonObject() {
        JSONObject unregistrationModel = new JSONObject();

        try {
            // org.json's put removes the key for a null value, so an unset device ID gives an
            // empty object.
            unregistrationModel.put(TAG_DEVICE_ID, deviceId);
        } catch (JSONException e) {
            Util.LogError(e.toString());
        }
        return unregistrationModel;
    }
}
