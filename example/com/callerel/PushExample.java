/*
 * Runs one full push cycle in a Robolectric test and prints each callback the app's receiver gets.
 * It starts a push API server for one application with a GCM object, registers the receiver for
 * the library's broadcast actions, and registers a device with a user ID and one channel. It then
 * sends a message, taps the resulting notification, and unregisters. StartedServices.run(gcm)
 * follows each of these steps.
 */
package com.callerel;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import com.brarotro.push.AbstractPushReceiver;
import com.brarotro.push.PushNotification;
import com.brarotro.push.PushNotificationManager;
import com.brarotro.push.RegistrationData;

import gcm.GcmStandIn;
import host.StartedServices;
import pushapi.PushApiServer;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The push library as an app uses it, against the stand-ins of stubs/:
 * mvn -q test -Dtest=PushExample
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    /** The app's receiver: prints each callback. */
    public static class Receiver extends AbstractPushReceiver {
        @Override
        public void onRegistered(Context context) {
            System.out.println("registered");
        }

        @Override
        public void onNotificationReceived(PushNotification notification, Context context) {
            System.out.println("received: " + notification.getTitle() + " / " + notification.getMessage());
        }

        @Override
        protected void onNotificationOpened(PushNotification notification, Context context) {
            System.out.println("opened: " + notification.getTitle());
        }

        @Override
        public void onUnregistered(Context context) {
            System.out.println("unregistered");
        }

        @Override
        public void onError(int reason, Context context) {
            System.out.println("error " + reason);
        }
    }

    @Test
    public void run() throws Exception {
        // The service's side: the push service with one application, and GCM.
        GcmStandIn gcm = new GcmStandIn();
        // The application ID and secret given here are the same ones passed to initialize below.
        PushApiServer server = PushApiServer.start("application-1", "secret-1", gcm);
        Application app = RuntimeEnvironment.getApplication();
        try {
            // The app's side.
            IntentFilter filter = new IntentFilter();
            // Each of the five action names gets the com.brarotro.push.intent. prefix, so the one
            // filter matches every callback the Receiver overrides.
            for (String action : new String[] {"REGISTERED_FOR_NOTIFICATIONS", "UNREGISTERED_FROM_NOTIFICATIONS",
                    "ERROR", "NOTIFICATION_RECEIVED", "NOTIFICATION_OPENED"}) {
                filter.addAction("com.brarotro.push.intent." + action);
            }
            // The receiver is registered on the same application context that the manager is built
            // with.
            app.registerReceiver(new Receiver(), filter);

            PushNotificationManager manager = new PushNotificationManager(app);
            // initialize comes before register, so the manager already holds the sender,
            // application ID and secret when the device registers.
            manager.initialize("sender-1", "application-1", "secret-1");
            RegistrationData data = new RegistrationData();
            data.setUserId("user-7");
            data.setChannels(Arrays.asList("news"));
            manager.register(data);
            StartedServices.run(gcm);

            // sendMessage returns the message ID, and that ID's hashCode is later used to find the
            // posted notification.
            String messageId = server.sendMessage(manager.getDeviceId(), "text/plain",
                    new JSONObject().put("title", "Hello").put("message", "from the push service"), new Bundle());
            StartedServices.run(gcm);

            // The user taps the notification.
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Sending the notification's content intent acts as the user's tap.
            shadowOf(notifications).getNotification(messageId.hashCode()).contentIntent.send();
            StartedServices.run(gcm);

            manager.unregister();
            StartedServices.run(gcm);
        } finally {
            // Stopping in finally shuts the server down even when a step throws.
            server.stop();
        }
    }
}
