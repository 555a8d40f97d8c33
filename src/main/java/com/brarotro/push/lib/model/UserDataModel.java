/*
 * Carries the phone registration id, user id and time zone offset and converts them to the JSON
 * object sent to update user data, with toString printing it.
 */
package com.brarotro.push.lib.model;

import com.brarotro.push.lib.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDataModel {

    private String phoneRegistrationId;
    private String userId;
    /**
     * Primitive int, so it defaults to 0 and is written even when never set, unlike the two
     * strings.
     */
    private int timeZoneOffset;

    // Tag names for sending in json format
    private static final String TAG_PHONE_REG_ID = "phoneRegistrationID";
    private static final String TAG_USER_ID = "userID";
    private static final String TAG_TIME_ZONE_OFFSET = "timeZoneOffset";

    public UserDataModel() {

    }

    public String getPhoneRegistrationId() {
        return phoneRegistrationId;
    }

    public void setPhoneRegistrationId(String phoneRegistrationId) {
        this.phoneRegistrationId = phoneRegistrationId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    /**
     * Builds a new object per call; a null registration id or user id drops its key, since
     * JSONObject.put removes a key given a null value, e.g. setting only userID u1 gives
     * {"userID":"u1","timeZoneOffset":0}.
     */
    public JSONObject toJsonObject() {
        JSONObject userDataModel = new JSONObject();

        try {
            userDataModel.put(TAG_PHONE_REG_ID, phoneRegistrationId);
            userDataModel.put(TAG_USER_ID, userId);
            userDataModel.put(TAG_TIME_ZONE_OFFSET, timeZoneOffset);
        } catch (JSONException e) {
            Util.LogError(e.toString());
        }
        return userDataModel;
    }

    @Override
    public String toString() {
        return toJsonObject().toString();
    }

}
