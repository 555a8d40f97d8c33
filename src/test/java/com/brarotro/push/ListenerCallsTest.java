/*
 * Checks PushNotificationManager's listener-based calls against the test server. For each call it
 * verifies the success callback and the resulting server state. It also checks the error code when
 * the library is not initialized, the user is not registered, or the network is off, plus refused
 * or unavailable service and missing arguments. One Listener records every callback as a line, and
 * tests wait for a running count of lines. Two tests check that a changed time-zone offset is sent
 * at the next initialize.
 */
package com.brarotro.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.brarotro.push.lib.Prefs;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class ListenerCallsTest extends PushTestBase {

    /** Records what each listener is told, a line each. */
    static class Listener implements UserDataListener, ChannelRegistrationListener, ChannelObtainListener,
            UnreceivedNotificationsListener, NotificationOpenedListener {
        /**
         * Lines appear in the order the callbacks arrive. Failures from every interface share the
         * "failed <reason>" form, so a whole test compares one list.
         */
        final List<String> results = new ArrayList<String>();
        /**
         * Holds the last payload; each later obtained callback overwrites it.
         */
        String[] channels;
        List<PushNotification> notifications;

        public void onUserDataSaved() {
            results.add("saved");
        }

        public void onUserDataSavingFailed(int reason) {
            results.add("failed " + reason);
        }

        public void onChannelsRegistered() {
            results.add("registered");
        }

        public void onChannelRegistrationFailed(int reason) {
            results.add("failed " + reason);
        }

        public void onChannelsObtained(String[] channels) {
            this.channels = channels;
            results.add("obtained");
        }

        public void onChannelObtainFailed(int reason) {
            results.add("failed " + reason);
        }

        public void onUnreceivedNotificationsObtained(List<PushNotification> notifications) {
            this.notifications = notifications;
            results.add("obtained");
        }

        public void onUnreceivedNotificationsObtainFailed(int reason) {
            results.add("failed " + reason);
        }

        public void onNotifyNotificationOpenedSuccess() {
            results.add("opened");
        }

        public void onNotifyNotificationOpenedFailed(int reason) {
            results.add("failed " + reason);
        }
    }

    private final Listener listener = new Listener();

    /**
     * The count is cumulative within a test, so the second call waits for 2 lines, not 1.
     */
    private void awaitResults(int count) throws InterruptedException {
        awaitMainThread(() -> listener.results.size() >= count);
    }

    @Test
    public void notifyNotificationOpenedRecordsTheMessageAsOpened() throws Exception {
        registerDevice();
        String messageId = server.sendMessage(manager.getDeviceId(), "text/plain", new JSONObject().put("message", "m"), new Bundle());

        manager.notifyNotificationOpened(messageId, listener);
        awaitResults(1);

        assertEquals(Arrays.asList("opened"), listener.results);
        // The server keys messages by the ID that sendMessage returned.
        assertTrue(server.messages.get(messageId).opened);
    }

    @Test
    public void saveNewUserIdUpdatesTheServersDevice() throws Exception {
        registerDevice();

        manager.saveNewUserId("user-9", listener);
        awaitResults(1);

        assertEquals(Arrays.asList("saved"), listener.results);
        assertEquals("user-9", server.devices.get(manager.getDeviceId()).getString("userID"));
    }

    @Test
    public void registerToChannelsReplacesOrAddsAndGetRegisteredChannelsReturnsThem() throws Exception {
        registerDevice();

        // true replaces and false adds. news and sport, plus weather, give news, sport, weather in
        // that order; music with true then leaves only music.
        manager.registerToChannels(Arrays.asList("news", "sport"), true, listener);
        awaitResults(1);
        manager.registerToChannels(Collections.singletonList("weather"), false, listener);
        awaitResults(2);
        assertEquals(Arrays.asList("news", "sport", "weather"), server.channels.get(manager.getDeviceId()));

        manager.registerToChannels(Collections.singletonList("music"), true, listener);
        awaitResults(3);
        manager.getRegisteredChannels(listener);
        awaitResults(4);

        assertEquals(Arrays.asList("registered", "registered", "registered", "obtained"), listener.results);
        // The channels arrive as an array and are wrapped as a list for the comparison.
        assertEquals(Arrays.asList("music"), Arrays.asList(listener.channels));
    }

    @Test
    public void getUnreceivedNotificationsReturnsTheUndeliveredMessagesOnce() throws Exception {
        registerDevice();
        // These fields map onto the notification. The string "true" for vibrate makes vibrate()
        // true, and with no sound field makeSound() is false.
        String messageId = server.sendMessage(manager.getDeviceId(), "text/plain", new JSONObject().put("title", "T")
                .put("message", "M").put("url", "http://u").put("vibrate", "true").put("additionalInfo", "x"), new Bundle());

        manager.getUnreceivedNotifications(listener);
        awaitResults(1);
        PushNotification notification = listener.notifications.get(0);
        assertEquals(messageId, notification.getId());
        assertEquals("T", notification.getTitle());
        assertEquals("M", notification.getMessage());
        assertEquals("http://u", notification.getUrl());
        assertTrue(notification.vibrate());
        assertFalse(notification.makeSound());
        assertEquals("x", notification.getAdditionalInfo());

        // A message is returned only once, so the second call gets an empty list.
        manager.getUnreceivedNotifications(listener);
        awaitResults(2);
        assertTrue(listener.notifications.isEmpty());
    }

    @Test
    public void aManualTimeZoneOffsetIsSentAtTheNextInitialize() throws Exception {
        registerDevice();
        // 330 minutes is UTC+5:30. Setting the same value twice must still be sent.
        manager.setTimeZoneOffset(330);
        manager.setTimeZoneOffset(330); // set again, as an app does on every launch

        manager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
        Prefs prefs = new Prefs(app);
        // The test treats the cleared change flag as the sign that initialize sent the offset.
        awaitMainThread(() -> !prefs.isTimeZoneChanged());

        assertEquals(330, server.devices.get(manager.getDeviceId()).getInt("timeZoneOffset"));
        assertEquals(330, prefs.getTimeZoneOffset());
    }

    @Test
    public void aChangedDeviceTimeZoneIsSentAtTheNextInitialize() throws Exception {
        TimeZone original = TimeZone.getDefault();
        try {
            // Registering at GMT+00:00 and then moving to GMT+02:00 should make the next
            // initialize send 120 minutes.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+00:00"));
            registerDevice();
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));

            manager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
            Prefs prefs = new Prefs(app);
            awaitMainThread(() -> prefs.getTimeZoneOffset() == 120);

            assertEquals(120, server.devices.get(manager.getDeviceId()).getInt("timeZoneOffset"));
        } finally {
            // The default zone is restored so it does not carry into other tests.
            TimeZone.setDefault(original);
        }
    }

    @Test
    public void eachListenerIsToldTheStateErrors() throws Exception {
        // Three rounds of the same five calls. Before initialize they fail with
        // LIBRARY_NOT_INITIALIZED, after initialize but before registering with
        // USER_NOT_REGISTERED, and after registering with no active network with
        // INTERNET_NOT_AVAILABLE.
        manager.saveNewUserId("u", listener);
        manager.registerToChannels(Collections.singletonList("c"), true, listener);
        manager.getRegisteredChannels(listener);
        manager.getUnreceivedNotifications(listener);
        manager.notifyNotificationOpened("m", listener);
        manager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
        manager.saveNewUserId("u", listener);
        manager.registerToChannels(Collections.singletonList("c"), true, listener);
        manager.getRegisteredChannels(listener);
        manager.getUnreceivedNotifications(listener);
        manager.notifyNotificationOpened("m", listener);
        registerDevice();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        manager.saveNewUserId("u", listener);
        manager.registerToChannels(Collections.singletonList("c"), true, listener);
        manager.getRegisteredChannels(listener);
        manager.getUnreceivedNotifications(listener);
        manager.notifyNotificationOpened("m", listener);

        // There is no wait before the assertion, so these state errors must reach the listener
        // before each call returns.
        List<String> expected = new ArrayList<String>();
        for (int reason : new int[] {PushNotificationManager.LIBRARY_NOT_INITIALIZED,
                PushNotificationManager.USER_NOT_REGISTERED, PushNotificationManager.INTERNET_NOT_AVAILABLE}) {
            // 15 lines in all, five per reason, in call order.
            expected.addAll(Collections.nCopies(5, "failed " + reason));
        }
        assertEquals(expected, listener.results);
    }

    @Test
    public void aRefusalBecomesOperationFailedAndAnUnavailableServicePushServiceNotAvailable() throws Exception {
        registerDevice();
        // Initializing again with a wrong secret makes the server refuse both later calls, which
        // become OPERATION_FAILED.
        manager.initialize(SENDER_ID, APPLICATION_ID, "wrong-secret");
        manager.saveNewUserId("u", listener);
        manager.getRegisteredChannels(listener);
        awaitResults(2);

        // An unavailable server is reported as PUSH_SERVICE_NOT_AVAILABLE rather than
        // OPERATION_FAILED.
        server.setAvailable(false);
        manager.getUnreceivedNotifications(listener);
        awaitResults(3);

        assertEquals(Arrays.asList("failed " + PushNotificationManager.OPERATION_FAILED,
                "failed " + PushNotificationManager.OPERATION_FAILED,
                "failed " + PushNotificationManager.PUSH_SERVICE_NOT_AVAILABLE), listener.results);
    }

    @Test
    public void aMissingRequiredListenerOrArgumentThrows() {
        registerDevice();
        // An empty message ID counts as missing, just like a null listener or a null channel list.
        for (Runnable call : Arrays.<Runnable>asList(
                () -> manager.getRegisteredChannels(null),
                () -> manager.getUnreceivedNotifications(null),
                () -> manager.registerToChannels(null, true, listener),
                () -> manager.notifyNotificationOpened("", listener))) {
            try {
                call.run();
                // fail throws an AssertionError that the catch below does not take, so a call that
                // returns normally fails the test.
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        // The thrown calls must not have reached the listener at all.
        assertTrue(listener.results.isEmpty());
    }
}
