/*
 * Stores a device id, coordinates and a network country code and turns them into the JSON object
 * sent for a location update, with toString giving its text.
 */
package com.brarotro.push.lib.model;

import com.brarotro.push.lib.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationModel {

    private String deviceId;
    /**
     * Unset coordinates stay 0.0 and are still written to the JSON.
     */
    private double longitude;
    private double latitude;
    private String networkIso;

    // Tag names for sending in json format
    private static final String TAG_DEVICE_ID = "deviceID";
    private static final String TAG_LONGITUDE = "longitude";
    private static final String TAG_LATITUDE = "latitude";
    private static final String TAG_NETWORK_COUNTRY_ISO = "networkIso";

    public LocationModel() {

    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getNetworkIso() {
        return networkIso;
    }

    public void setNetworkIso(String networkIso) {
        this.networkIso = networkIso;
    }

    @Override
    public String toString() {
        return toJsonObject().toString();
    }

    /**
     * Puts the keys in a fixed order; put rejects NaN or infinite doubles with JSONException, so a
     * NaN longitude leaves only deviceID in the returned object, since the catch below returns
     * what was built so far. A null deviceId or networkIso simply omits that key.
     */
    public JSONObject toJsonObject() {
        JSONObject locationModel = new JSONObject();

        try {
            locationModel.put(TAG_DEVICE_ID, deviceId);
            locationModel.put(TAG_LONGITUDE, longitude);
            locationModel.put(TAG_LATITUDE, latitude);
            locationModel.put(TAG_NETWORK_COUNTRY_ISO, networkIso);
        } catch (JSONException e) {
            Util.LogError(e.toString());
        }
        return locationModel;
    }
}
