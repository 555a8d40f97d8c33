/*
 * Handles only LOCATION_RETRIEVING intents, one at a time on the IntentService worker thread. If
 * LocationManagerUtil allows updates, it finds a location and saves the latitude and longitude as
 * strings with the current time. It then starts LocationUpdateService with LOCATION_SENDING.
 * LocationUpdateService compares that saved time with its last send time to decide whether to
 * send.
 */
package com.brarotro.push.lib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;

import com.brarotro.push.lib.util.Consts;
import com.brarotro.push.lib.util.LocationManagerUtil;
import com.brarotro.push.lib.util.Util;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Gets the device's location when the LOCATION_RETRIEVING alarm fires, saves it in Prefs and hands
 * on to {@link LocationUpdateService}, which sends it.
 */
public class LocationService extends IntentService {

    public LocationService() {
        super("LocationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and any other action are ignored.
        if (intent == null || !Consts.LOCATION_RETRIEVING.equals(intent.getAction())) {
            return;
        }
        Prefs prefs = new Prefs(getApplicationContext());
        if (!LocationManagerUtil.getInstance(this).shouldLocationUpdatesRun(prefs)) {
            Util.LogDebug("Location updates are disabled or user is not registered.");
            return;
        }

        Location location = getLocation((LocationManager) getSystemService(Context.LOCATION_SERVICE));
        if (location == null) {
            Util.LogWarn("Location of the device is not available.");
            return;
        }

        prefs.setLocationLatitude(String.valueOf(location.getLatitude()));
        prefs.setLocationLongitude(String.valueOf(location.getLongitude()));
        // The saved time lets LocationUpdateService tell a new fix from one it already sent, so it
        // is saved together with the coordinates.
        prefs.setLocationTimeSaved(System.currentTimeMillis());
        prefs.save();

        // The explicit LOCATION_SENDING action is needed because LocationUpdateService ignores
        // every other action.
        startService(new Intent(getApplicationContext(), LocationUpdateService.class).setAction(Consts.LOCATION_SENDING));
    }

    /**
     * The newest location a provider already knows, else the first update of an enabled provider,
     * waited for at most DEFAULT_LOCATION_POLLING_TIMEOUT.
     */
    private Location getLocation(LocationManager locationManager) {
        // true limits the list to enabled providers.
        List<String> providers = locationManager.getProviders(true);
        Location newest = null;
        for (String provider : providers) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Only a strictly newer fix replaces the current one. With a gps fix at 1000 and a
            // network fix at 1500, the network fix wins; on equal times the earlier provider's fix
            // is kept.
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        // With no enabled provider there is nothing to wait for, so null is returned at once.
        if (newest != null || providers.isEmpty()) {
            return newest;
        }

        // The one-element array lets the anonymous listener hand its result out. The latch
        // releases the wait on the first update.
        final Location[] update = new Location[1];
        final CountDownLatch received = new CountDownLatch(1);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                update[0] = location;
                received.countDown();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // This worker thread is blocked in await, so updates are delivered on a separate
        // HandlerThread's looper.
        HandlerThread thread = new HandlerThread("LocationService");
        thread.start();
        try {
            for (String provider : providers) {
                locationManager.requestLocationUpdates(provider, 0, 0, listener, thread.getLooper());
            }
            // On timeout await returns false, update[0] stays null, and null is returned.
            received.await(Consts.DEFAULT_LOCATION_POLLING_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Util.LogError("Waiting for location was interrupted.");
        } finally {
            // On every path, including timeout and interruption, updates are removed and the
            // thread is quit.
            locationManager.removeUpdates(listener);
            thread.quit();
        }
        return update[0];
    }
}
