/*
 * Handles only LOCATION_SENDING intents. If updates should run and the saved location is newer
 * than the last one sent, it posts the coordinates, device ID and network country ISO to
 * URL_LOCATION through SendPostMessage. A success records the send time. A failure leaves that
 * time unchanged, so a later run tries again.
 */
package com.brarotro.push.lib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.brarotro.push.lib.model.LocationModel;
import com.brarotro.push.lib.util.Consts;
import com.brarotro.push.lib.util.LocationManagerUtil;
import com.brarotro.push.lib.util.Util;

/**
 * Sends the location saved in Prefs to the Brarotro Push service when the LOCATION_SENDING alarm
 * fires or LocationService hands on, unless it was sent already.
 */
public class LocationUpdateService extends IntentService {

    public LocationUpdateService() {
        super("LocationUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !Consts.LOCATION_SENDING.equals(intent.getAction())) {
            return;
        }
        Prefs prefs = new Prefs(getApplicationContext());
        if (!LocationManagerUtil.getInstance(this).shouldLocationUpdatesRun(prefs)) {
            Util.LogDebug("Location updates are disabled or user is not registered.");
            return;
        }
        // Equal times count as already sent: saved 5000 and sent 5000 is skipped, while saved 6000
        // and sent 5000 is sent.
        if (prefs.getLocationTimeSaved() <= prefs.getLocationTimeSent()) {
            Util.LogDebug("No new location to send.");
            return;
        }

        LocationModel locationModel = new LocationModel();
        locationModel.setDeviceId(prefs.getDeviceId());
        // The coordinates are stored as strings by LocationService and parsed back to doubles
        // here.
        locationModel.setLatitude(Double.parseDouble(prefs.getLocationLatitude()));
        locationModel.setLongitude(Double.parseDouble(prefs.getLocationLongitude()));
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        locationModel.setNetworkIso(telephonyManager.getNetworkCountryIso());

        SendPostMessage sendPost = new SendPostMessage(Consts.URL_LOCATION, locationModel.toJsonObject());
        if (sendPost.run(getApplicationContext()) == SendPostMessage.OPERATION_COMPLETED) {
            Util.LogDebug("Location is sent.");
            // The send time is taken now, after the saved time, so later runs skip until
            // LocationService saves a new fix.
            prefs.setLocationTimeSent(System.currentTimeMillis());
            prefs.save();
        } else {
            Util.LogError("Sending location failed.");
        }
    }
}
