/*
 * Tests the library's location feature under Robolectric. Enabling location schedules an alarm
 * aimed at InternalReceiver, and firing that alarm makes the library either read the device
 * location or send a saved one, which the test server records. Disabling location cancels the
 * alarm. Before each test, the static LocationManagerUtil instance is reset by reflection and a
 * fresh PushLocationManager is built, so the manager and the alarm shadow both belong to this
 * test's application. The tests also check that a custom location service and library-driven
 * location exclude each other, and they check the update interval's bounds.
 */
package com.brarotro.push;

import android.app.AlarmManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.brarotro.push.lib.InternalReceiver;
import com.brarotro.push.lib.util.Consts;
import com.brarotro.push.lib.util.LocationManagerUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class LocationTest extends PushTestBase {

    private PushLocationManager locationManager;
    private ShadowAlarmManager alarms;

    @Before
    public void newProcess() throws Exception {
        // LocationManagerUtil keeps the first application of the process; each test has its own.
        Field instance = LocationManagerUtil.class.getDeclaredField("locUtil");
        instance.setAccessible(true);
        // Passing null as the target writes the static field. Without this reset, a later test
        // would reuse an instance bound to an earlier test's application.
        instance.set(null, null);
        locationManager = new PushLocationManager(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The location is stamped with the current time, so two locations made a few milliseconds
        // apart carry different times.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Fires the next alarm and runs what it starts; returns its intent's action. */
    private String fireAlarm() throws Exception {
        // Peeking leaves the alarm scheduled, so the next call can fire the same alarm again. If
        // nothing is scheduled, alarm is null and the next line throws.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        String action = shadowOf(alarm.operation).getSavedIntent().getAction();
        assertEquals(InternalReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Sending the PendingIntent only delivers the broadcast. runServices then runs any service
        // the receiver started, so the server has the request before this returns.
        alarm.operation.send();
        runServices();
        return action;
    }

    @Test
    public void enabledLocationSendsTheDevicesLocationUntilDisabled() throws Exception {
        registerDevice();
        LocationManager devices = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The shadow LocationManager now reports this GPS fix, so the retrieving path has 45.5,
        // 13.25 to read and post.
        shadowOf(devices).simulateLocation(location(45.5, 13.25));

        locationManager.enableLocation();
        // With no custom service in use, the alarm's action is the retrieving one, which reads the
        // device location rather than a saved one.
        assertEquals(Consts.LOCATION_RETRIEVING, fireAlarm());

        assertEquals(1, server.locations.size());
        JSONObject sent = server.locations.get(0);
        assertEquals(manager.getDeviceId(), sent.getString("deviceID"));
        assertEquals(45.5, sent.getDouble("latitude"), 0);
        assertEquals(13.25, sent.getDouble("longitude"), 0);

        locationManager.disableLocation();
        assertNull(alarms.peekNextScheduledAlarm());
        assertFalse(manager.isGeoLocationEnabled());
    }

    @Test
    public void nothingIsScheduledForAnUnregisteredDevice() {
        // The library is initialized but register is never called.
        manager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);

        manager.setGeoLocationEnabled(true);

        assertNull(alarms.peekNextScheduledAlarm());
        // For an unregistered device, enabling is refused without an exception: no alarm is set
        // and the flag stays false.
        assertFalse(manager.isGeoLocationEnabled());
    }

    @Test
    public void aCustomServiceLocationIsSentOnceEachTimeItIsSaved() throws Exception {
        registerDevice();
        // This is chosen before enabling, because switching to a custom service after location is
        // enabled throws (see the next test).
        locationManager.useCustomLocationService(true);
        manager.setGeoLocationEnabled(true);
        assertTrue(manager.isGeoLocationEnabled());
        manager.setUserLocation(location(1.5, 2.5));

        assertEquals(Consts.LOCATION_SENDING, fireAlarm());
        // The same alarm fires again, but the saved location is unchanged, so nothing new is sent
        // and the count stays at 1.
        fireAlarm();

        assertEquals(1, server.locations.size());
        assertEquals(2.5, server.locations.get(0).getDouble("longitude"), 0);

        // The short sleep makes the second location's time later than the first's before it is
        // saved.
        Thread.sleep(5);
        locationManager.saveUserLocation(location(3.5, 4.5));
        fireAlarm();
        assertEquals(2, server.locations.size());
        assertEquals(3.5, server.locations.get(1).getDouble("latitude"), 0);
    }

    @Test
    public void aCustomServiceConflictsWithPushLocation() {
        registerDevice();
        try {
            // Saving a location throws unless the custom service is in use.
            locationManager.saveUserLocation(location(1, 2));
            fail();
        } catch (LocationConfigurationException expected) {
        }
        locationManager.enableLocation();
        try {
            // Once location is enabled, turning the custom service on throws, and the flag stays
            // false.
            locationManager.useCustomLocationService(true);
            fail();
        } catch (LocationConfigurationException expected) {
        }
        assertFalse(locationManager.isUsingCustomLocationService());
    }

    @Test
    public void theUpdateIntervalIsKeptInMinutesAndAtLeastFive() {
        locationManager.setLocationUpdateTimeInterval(15);
        assertEquals(15, locationManager.getLocationUpdateTimeInterval());

        try {
            // 4 is rejected with IllegalArgumentException, and the interval keeps its earlier
            // value of 15.
            locationManager.setLocationUpdateTimeInterval(4);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals(15, locationManager.getLocationUpdateTimeInterval());
        }
    }
}
