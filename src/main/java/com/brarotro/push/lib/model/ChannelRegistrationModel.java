/*
 * Holds a device id, a list of channel names and an OS type and serializes them as one JSON object
 * for a channel registration request; toString returns that same JSON text.
 */
package com.brarotro.push.lib.model;

import com.brarotro.push.lib.util.Util;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelRegistrationModel {

    /**
     * Defaults to Android, so the OSType key is present unless set to null.
     */
    private String osType = "Android";
    private String deviceId;
    private List<String> channelNames;

    // Tag names for sending in json format
    private static final String TAG_DEVICE_ID = "deviceID";
    private static final String TAG_CHANNEL_NAMES = "channelNames";
    private static final String TAG_OS_TYPE = "OSType";

    public ChannelRegistrationModel() {

    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public List<String> getChannelNames() {
        return channelNames;
    }

    public void setChannelNames(List<String> channels) {
        channelNames = channels;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    /**
     * Builds a fresh object on every call: a null channel list becomes an empty array, and
     * channels [news, sport] give channelNames ["news","sport"]; a null deviceId leaves the
     * deviceID key out, because JSONObject.put removes the key for a null value.
     */
    public JSONObject toJsonObject() {
        JSONObject channelsRegistrationModel = new JSONObject();
        JSONArray channelNamesJson = new JSONArray();

        if (channelNames != null) {
            for (int i = 0; i < channelNames.size(); i++) {
                channelNamesJson.put(channelNames.toArray()[i]);
            }
        }

        try {
            channelsRegistrationModel.put(TAG_DEVICE_ID, deviceId);
            channelsRegistrationModel.put(TAG_CHANNEL_NAMES, channelNamesJson);
            channelsRegistrationModel.put(TAG_OS_TYPE, osType);
        } catch (JSONException e) {
            Util.LogError(e.toString());
        }
        return channelsRegistrationModel;
    }

    @Override
    public String toString() {
        return toJsonObject().toString();
    }

}
