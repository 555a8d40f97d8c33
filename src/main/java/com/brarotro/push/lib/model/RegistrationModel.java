/*
 * Gathers what the push service receives when a device registers: ids, channel list, user, mobile
 * network codes, operator, hardware and OS details, free-form extra data and a time zone offset.
 * The constructor prefills the hardware and OS fields from android.os.Build, callers fill the rest
 * through setters, and toJsonObject flattens the lot into one JSON object under fixed key names,
 * which toString prints.
 */
package com.brarotro.push.lib.model;

import android.os.Build;

import com.brarotro.push.lib.util.Util;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationModel {

    /**
     * Defaults to Android; the other string fields start null and are left out of the JSON until
     * set, because JSONObject.put removes a key given a null value.
     */
    private String osType = "Android";
    private String deviceId;
    private String phoneRegistrationId;
    private List<String> channelNames;
    private String userId;

    private String mcc;
    private String mnc;
    private String operatorName;
    private String phoneManufacture;
    private String phoneModel;
    private String phoneVersionOs;
    /**
     * Starts as an empty object, so it serializes as {} when nothing is added; getAdditionalInfo
     * returns this same instance, letting callers add entries that the next toJsonObject includes.
     */
    private JSONObject additionalInfo;
    /**
     * Primitive, so an unset offset is sent as 0 rather than omitted.
     */
    private int timeZoneOffset;

    // Tag names for sending in json format
    private static final String TAG_DEVICE_ID = "deviceID";
    private static final String TAG_PHONE_REG_ID = "phoneRegistrationID";
    private static final String TAG_OS_TYPE = "OSType";
    private static final String TAG_CHANNEL_NAMES = "channelNames";
    private static final String TAG_USER_ID = "userID";
    private static final String TAG_ADDITIONAL = "additionalInfo";
    private static final String TAG_MCC = "mcc";
    private static final String TAG_MNC = "mnc";
    private static final String TAG_OPERATOR_NAME = "operatorName";
    private static final String TAG_PHONE_MANUFACTURE = "phoneManufacture";
    private static final String TAG_PHONE_MODEL = "phoneModel";
    private static final String TAG_PHONE_VERSION_OS = "phoneVersionOS";
    private static final String TAG_TIME_ZONE_OFFSET = "timeZoneOffset";

    /**
     * Reads the device's manufacturer, model and OS release string from Build once; setters can
     * overwrite them afterwards.
     */
    public RegistrationModel() {
        additionalInfo = new JSONObject();
        this.phoneManufacture = Build.MANUFACTURER;
        this.phoneModel = Build.MODEL;
        this.phoneVersionOs = Build.VERSION.RELEASE;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPhoneRegistrationId() {
        return phoneRegistrationId;
    }

    public void setPhoneRegistrationId(String registrationId) {
        this.phoneRegistrationId = registrationId;
    }

    public List<String> getChannelNames() {
        return channelNames;
    }

    public void setChannelNames(List<String> channels) {
        channelNames = channels;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getOsType() {
        return osType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMcc() {
        return mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public String getMnc() {
        return mnc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getPhoneManufacture() {
        return phoneManufacture;
    }

    public void setPhoneManufacture(String phoneManufacture) {
        this.phoneManufacture = phoneManufacture;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    public String getPhoneVersionOs() {
        return phoneVersionOs;
    }

    public void setPhoneVersionOs(String phoneVersionOs) {
        this.phoneVersionOs = phoneVersionOs;
    }

    public JSONObject getAdditionalInfo() {
        return additionalInfo;
    }

    /**
     * Passing null removes the additionalInfo key from the JSON instead of sending {}.
     */
    public void setAdditionalInfo(JSONObject additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    /**
     * Each call builds a new object from the current field values; a null channel list becomes an
     * empty array, and the catch keeps any keys added before a failure, returning a partial object
     * rather than throwing.
     */
    public JSONObject toJsonObject() {
        JSONObject registrationModel = new JSONObject();
        JSONArray channelNamesJson = new JSONArray();

        if (channelNames != null) {
            // Copies the list in index order, so the JSON array keeps the list's order, e.g. [a,
            // b] becomes ["a","b"].
            for (int i = 0; i < channelNames.size(); i++) {
                channelNamesJson.put(channelNames.toArray()[i]);
            }
        }

        try {
            registrationModel.put(TAG_DEVICE_ID, deviceId);
            registrationModel.put(TAG_PHONE_REG_ID, phoneRegistrationId);
            registrationModel.put(TAG_OS_TYPE, osType);
            registrationModel.put(TAG_USER_ID, userId);
            registrationModel.put(TAG_CHANNEL_NAMES, channelNamesJson);
            registrationModel.put(TAG_ADDITIONAL, additionalInfo);
            registrationModel.put(TAG_MCC, mcc);
            registrationModel.put(TAG_MNC, mnc);
            registrationModel.put(TAG_OPERATOR_NAME, operatorName);
            registrationModel.put(TAG_PHONE_MANUFACTURE, phoneManufacture);
            registrationModel.put(TAG_PHONE_MODEL, phoneModel);
            registrationModel.put(TAG_PHONE_VERSION_OS, phoneVersionOs);
            registrationModel.put(TAG_TIME_ZONE_OFFSET, timeZoneOffset);
        } catch (JSONException e) {
            Util.LogError(e.toString());
        }
        return registrationModel;
    }

    @Override
    public String toString() {
        return toJsonObject().toString();
    }
}
