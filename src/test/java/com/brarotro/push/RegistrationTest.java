/*
 * Tests the device registration lifecycle against the test server and GcmStandIn. The cases cover
 * initialize's validation and device ID, register with and without RegistrationData, and errors
 * reported to onError either as PushNotificationManager codes or as the server's status. They also
 * cover GCM unavailability retried by alarms aimed at BrarotroPushReceiver, the refresh after an
 * app version change, unregister, and the manifest check made in debug mode.
 */
package com.brarotro.push;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;

import com.brarotro.push.lib.BrarotroPushReceiver;
import com.brarotro.push.lib.Prefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class RegistrationTest extends PushTestBase {

    @Test
    public void initializeStoresTheIdsAndMakesTheDeviceIdOnce() {
        manager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
        String deviceId = manager.getDeviceId();
        // A second initialize keeps the device ID made by the first one but replaces the secret.
        manager.initialize(SENDER_ID, APPLICATION_ID, "secret-2");

        assertEquals(deviceId, manager.getDeviceId());
        assertEquals("secret-2", manager.getApplicationSecret());
        try {
            // An empty application ID throws IllegalArgumentException before anything is stored,
            // so the secret stays "secret-2".
            manager.initialize(SENDER_ID, "", APPLICATION_SECRET);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("secret-2", manager.getApplicationSecret());
        }
    }

    @Test
    public void registerWithDataReachesOnRegisteredAndTheServerHoldsTheDevice() throws Exception {
        manager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
        RegistrationData data = new RegistrationData();
        data.setUserId("user-7");
        data.setChannels(Arrays.asList("news", "sport"));
        // The additionalInfo map reaches the server as a JSON object.
        data.setAdditionalInfo(Collections.singletonMap("email", "a@b.c"));

        manager.register(data);
        runServices();

        assertEquals(Arrays.asList("registered"), receiver.events);
        JSONObject device = server.devices.get(manager.getDeviceId());
        assertEquals("user-7", device.getString("userID"));
        assertEquals("a@b.c", device.getJSONObject("additionalInfo").getString("email"));
        // The server keeps channels per device ID, apart from the device record.
        assertEquals(Arrays.asList("news", "sport"), server.channels.get(manager.getDeviceId()));
        assertEquals("user-7", manager.getRegistrationData().getUserId());
    }

    @Test
    public void registerReportsTheStateErrorsThroughOnError() {
        // Calling register before initialize does not throw; the error arrives through onError as
        // LIBRARY_NOT_INITIALIZED.
        manager.register();
        runServices();
        assertEquals(Arrays.asList("error " + PushNotificationManager.LIBRARY_NOT_INITIALIZED), receiver.events);

        receiver.events.clear();
        manager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, register reports INTERNET_NOT_AVAILABLE and nothing reaches
        // the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        manager.register();
        runServices();
        assertEquals(Arrays.asList("error " + PushNotificationManager.INTERNET_NOT_AVAILABLE), receiver.events);
        assertTrue(server.devices.isEmpty());
    }

    @Test
    public void registeringTwiceReportsAlreadyRegistered() {
        registerDevice();

        // A second register on a registered device reports USER_ALREADY_REGISTERED instead of
        // registering again.
        manager.register();
        runServices();

        assertEquals(Arrays.asList("error " + PushNotificationManager.USER_ALREADY_REGISTERED), receiver.events);
    }

    @Test
    public void aRefusalByTheServerDropsTheRegistrationId() {
        // The server refuses this secret. Its 401 status is passed to onError as the reason, and
        // the device is left unregistered.
        manager.initialize(SENDER_ID, APPLICATION_ID, "wrong-secret");

        manager.register();
        runServices();

        assertEquals(Arrays.asList("error 401"), receiver.events);
        assertFalse(manager.isRegistered());
        assertTrue(server.devices.isEmpty());
    }

    @Test
    public void gcmServiceNotAvailableIsRetriedByAnAlarm() throws Exception {
        manager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
        // While unavailable, GcmStandIn answers each request with SERVICE_NOT_AVAILABLE.
        gcm.setAvailable(false);
        manager.register();
        runServices();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // getNextScheduledAlarm removes the alarm from the shadow's list as it returns it. The
        // retry alarm targets BrarotroPushReceiver, and the first failure reports nothing to the
        // app.
        ShadowAlarmManager.ScheduledAlarm retry = alarms.getNextScheduledAlarm();
        assertEquals(BrarotroPushReceiver.class.getName(), shadowOf(retry.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(receiver.events.isEmpty());

        gcm.setAvailable(true);
        // Firing the retry once GCM is available completes registration normally.
        retry.operation.send();
        runServices();

        assertEquals(Arrays.asList("registered"), receiver.events);
    }

    @Test
    public void gcmServiceNotAvailableOnEveryTryReachesOnError() throws Exception {
        manager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
        gcm.setAvailable(false);
        manager.register();
        runServices();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Each pass takes and fires the next retry alarm. With the first try, that makes three
        // failed requests.
        for (int retry = 0; retry < 2; retry++) {
            alarms.getNextScheduledAlarm().operation.send();
            runServices();
        }

        assertEquals(Arrays.asList("error " + PushNotificationManager.GCM_SERVICE_NOT_AVAILABLE), receiver.events);
        // After the last failed retry, onError gets GCM_SERVICE_NOT_AVAILABLE and no further retry
        // is scheduled.
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void initializeAfterAnAppUpdateSendsTheNewGcmId() throws Exception {
        registerDevice();
        String oldRegistrationId = server.devices.get(manager.getDeviceId()).getString("phoneRegistrationID");
        Prefs prefs = new Prefs(app);
        // Storing version 0 makes the next initialize treat the app as updated, so it requests a
        // new GCM ID and sends it to the server.
        prefs.setApplicationVersion(0);
        prefs.save();

        manager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
        runServices();

        assertEquals(Arrays.asList("refreshed"), receiver.events);
        String newRegistrationId = server.devices.get(manager.getDeviceId()).getString("phoneRegistrationID");
        assertFalse(oldRegistrationId.equals(newRegistrationId));
        // The refresh leaves the registration unexpired.
        assertFalse(manager.isRegistrationExpired());

        // An explicit refresh gets yet another GCM ID and reports refreshed a second time.
        manager.refreshRegistration();
        runServices();
        assertEquals(Arrays.asList("refreshed", "refreshed"), receiver.events);
        assertFalse(newRegistrationId.equals(server.devices.get(manager.getDeviceId()).getString("phoneRegistrationID")));
    }

    @Test
    public void unregisterRemovesTheDeviceAndTheUserData() {
        manager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
        RegistrationData data = new RegistrationData();
        data.setUserId("user-7");
        manager.register(data);
        runServices();

        manager.unregister();
        runServices();

        assertEquals(Arrays.asList("registered", "unregistered"), receiver.events);
        assertTrue(server.devices.isEmpty());
        assertFalse(manager.isRegistered());
        // Unregistering also clears the stored user data, so the user ID reads back as an empty
        // string.
        assertEquals("", manager.getRegistrationData().getUserId());

        // Unregistering an unregistered device reports USER_NOT_REGISTERED as the third event.
        manager.unregister();
        runServices();
        assertEquals("error " + PushNotificationManager.USER_NOT_REGISTERED, receiver.events.get(2));
    }

    @Test
    public void debugModeChecksTheManifest() {
        manager.setDebugModeEnabled(true);
        try {
            registerDevice();

            // With debug mode on, removing the receiver from the package manager makes unregister
            // throw, and the message names the missing receiver class.
            shadowOf(app.getPackageManager()).removeReceiver(new ComponentName(app, BrarotroPushReceiver.class));
            try {
                manager.unregister();
                fail();
            } catch (PushConfigurationException expected) {
                assertTrue(expected.getMessage().endsWith(BrarotroPushReceiver.class.getCanonicalName()));
            }
        } finally {
            // finally turns debug mode off even when an assertion above fails.
            manager.setDebugModeEnabled(false);
        }
    }
}
