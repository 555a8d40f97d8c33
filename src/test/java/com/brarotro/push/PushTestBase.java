/*
 * Base class for the library's Robolectric tests. Before each test it takes the Robolectric
 * application, creates a GcmStandIn, starts a PushApiServer with the test credentials and that
 * GcmStandIn, and registers a Receiver for the library's six broadcast actions under the app's
 * package category. It then builds a PushNotificationManager. After each test it stops the server.
 * Tests move work forward with runServices and reach a registered device with registerDevice, then
 * assert on the Receiver's lists and the server's records.
 */
package com.brarotro.push;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;

import gcm.GcmStandIn;
import host.StartedServices;
import pushapi.PushApiServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the push service and GCM stand-ins, and registers the app's receiver, as an app using the
 * library does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestBase {

    /**
     * The server is started with this application ID and secret, so initializing with any other
     * secret makes it refuse the device.
     */
    static final String SENDER_ID = "sender-1";
    static final String APPLICATION_ID = "application-1";
    static final String APPLICATION_SECRET = "secret-1";

    /** The app's receiver: records each callback as a line. */
    public static class Receiver extends AbstractPushReceiver {
        /**
         * events holds one line per callback; errors are written as "error " followed by the
         * reason code.
         */
        final List<String> events = new ArrayList<String>();
        /**
         * Only received and opened callbacks add to notifications, in call order, so its indices
         * follow those two events only.
         */
        final List<PushNotification> notifications = new ArrayList<PushNotification>();

        @Override
        public void onRegistered(Context context) {
            events.add("registered");
        }

        @Override
        protected void onRegistrationRefreshed(Context context) {
            events.add("refreshed");
        }

        @Override
        public void onNotificationReceived(PushNotification notification, Context context) {
            events.add("received");
            notifications.add(notification);
        }

        @Override
        protected void onNotificationOpened(PushNotification notification, Context context) {
            events.add("opened");
            notifications.add(notification);
        }

        @Override
        public void onUnregistered(Context context) {
            events.add("unregistered");
        }

        @Override
        public void onError(int reason, Context context) {
            events.add("error " + reason);
        }
    }

    protected Application app;
    protected GcmStandIn gcm;
    protected PushApiServer server;
    protected Receiver receiver;
    protected PushNotificationManager manager;

    @Before
    public void startStandIns() throws Exception {
        app = RuntimeEnvironment.getApplication();
        gcm = new GcmStandIn();
        server = PushApiServer.start(APPLICATION_ID, APPLICATION_SECRET, gcm);
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        // Each action is prefixed with com.brarotro.push.intent.
        for (String action : new String[] {"REGISTERED_FOR_NOTIFICATIONS", "REGISTRATION_REFRESHED",
                "UNREGISTERED_FROM_NOTIFICATIONS", "ERROR", "NOTIFICATION_RECEIVED", "NOTIFICATION_OPENED"}) {
            filter.addAction("com.brarotro.push.intent." + action);
        }
        // Broadcasts without the package name as a category do not match this filter, so they
        // never reach the Receiver.
        filter.addCategory(app.getPackageName());
        app.registerReceiver(receiver, filter);
        manager = new PushNotificationManager(app);
    }

    @After
    public void stopStandIns() {
        // Stopping the server releases it before the next test starts another one.
        server.stop();
    }

    /** Android's part: runs the started services and delivers their broadcasts. */
    protected void runServices() {
        StartedServices.run(gcm);
    }

    /** Initializes the library and registers the device through GCM and the push service. */
    protected void registerDevice() {
        manager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
        manager.register();
        runServices();
        // The event list is used as the failure message, so a failed registration shows what was
        // reported instead, such as an error code.
        assertTrue(receiver.events.toString(), receiver.events.contains("registered"));
        // Registration's own event is cleared, so tests see only the events that follow it.
        receiver.events.clear();
    }

    /** Waits, up to 10 s, for SendPostMessage.doInBackground calls to report on the main thread. */
    protected void awaitMainThread(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 25 ms give the 10 s limit. Each round idles the main looper so that
        // results posted from background work run.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If time runs out before done holds, the test fails here.
        assertTrue(done.getAsBoolean());
    }
}
