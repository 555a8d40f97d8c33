package com.brarotro.push;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * User data sent with the registration: user ID, channels and additional information (like email,
 * name, etc).
 */
public class RegistrationData {

    private String userId;
    private List<String> channels = new ArrayList<String>();
    /**
     * Stored by Prefs as a JSON object, so it starts empty rather than null.
     */
    private Map<String, String> additionalInfo = new HashMap<String, String>();

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public List<String> getChannels() {
        return channels;
    }

    public void setChannels(List<String> channels) {
        this.channels = channels;
    }

    public Map<String, String> getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(Map<String, String> additionalInfo) {
        this.additionalInfo = additionalInfo;
    }
}
