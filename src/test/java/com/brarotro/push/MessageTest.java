/*
 * Tests how a pushed message travels from the test server through GCM delivery into the library's
 * service and out to the app. The checks cover the callback the Receiver records, the Notification
 * posted under the message ID's hashCode, the delivery and open flags on the server's message, and
 * the activity started on a tap. send wraps server.sendMessage and runServices, so by the time a
 * test asserts, the message has already been handled. The tests exercise builder settings, a
 * custom layout, quiet time, overridden handling, ignored messages, and the wake lock across two
 * queued pushes.
 */
package com.brarotro.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brarotro.push.lib.BrarotroPushService;
import com.brarotro.push.media.MediaActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageTest extends PushTestBase {

    private String send(JSONObject data) {
        return send(data, new Bundle());
    }

    /**
     * gcmData carries extra entries for the GCM message itself, such as locationValidityTimeout in
     * the expiry test. The JSON data is the message body sent with type text/plain.
     */
    private String send(JSONObject data, Bundle gcmData) {
        String messageId = server.sendMessage(manager.getDeviceId(), "text/plain", data, gcmData);
        runServices();
        return messageId;
    }

    private Notification posted(String messageId) {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The library posts each notification with the message ID's hashCode as its id, so this
        // finds the one for a given message. It returns null when nothing was posted.
        return shadowOf(notifications).getNotification(messageId.hashCode());
    }

    @Test
    public void aPushedMessageIsShownAsTheBuilderSaysAndReachesOnNotificationReceived() throws Exception {
        registerDevice();
        // The builder is not kept, yet the next message shows its icon and ticker text, so
        // constructing it is enough to apply these settings.
        new PushNotificationBuilder(android.R.drawable.star_on, "New message", app);

        // Flags such as sound are sent as the string "true". additionalInfo is a JSON string and
        // is expected back verbatim.
        String messageId = send(new JSONObject().put("title", "Hello").put("message", "World")
                .put("sound", "true").put("additionalInfo", "{\"k\":1}"));

        assertEquals(Arrays.asList("received"), receiver.events);
        PushNotification notification = receiver.notifications.get(0);
        assertEquals(messageId, notification.getId());
        assertEquals("Hello", notification.getTitle());
        assertEquals("World", notification.getMessage());
        assertTrue(notification.makeSound());
        assertEquals("{\"k\":1}", notification.getAdditionalInfo());
        // The server marks the message delivered only after the library reports it.
        assertTrue(server.messages.get(messageId).delivered);

        Notification posted = posted(messageId);
        assertEquals(android.R.drawable.star_on, posted.icon);
        assertEquals("New message", posted.tickerText.toString());
        // The bit tests check that sound "true" adds DEFAULT_SOUND and that the notification
        // cancels itself when tapped.
        assertTrue((posted.defaults & Notification.DEFAULT_SOUND) != 0);
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void aCustomLayoutShowsTheAppNameForAMissingTitle() throws Exception {
        registerDevice();
        PushNotificationBuilder builder = new PushNotificationBuilder(app);
        // This platform layout has a single TextView with id text1, and the title is pointed at
        // that view.
        builder.setLayoutId(android.R.layout.simple_list_item_1);
        builder.setTitleId(android.R.id.text1);

        String messageId = send(new JSONObject().put("message", "World"));

        Notification posted = posted(messageId);
        // Applying the RemoteViews inflates a real view, so the text the notification shows can be
        // read back.
        android.view.View view = posted.contentView.apply(app, new FrameLayout(app));
        // The data has no title, so the application's name fills the title view.
        assertEquals("Callerel", ((TextView) view.findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void aBroadcastOfAnotherMimeTypeCarriesNoEarlierNotification() throws Exception {
        registerDevice();
        send(new JSONObject().put("title", "Hello"));

        // The broadcast is sent straight to the app. It carries the package category, so the test
        // Receiver's filter matches, but it has a different mime type.
        app.sendBroadcast(new Intent("com.brarotro.push.intent.NOTIFICATION_RECEIVED")
                .addCategory(app.getPackageName()).putExtra("mimeType", "image/png"));
        // Idling the main looper delivers the pending broadcast to the registered receiver.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("received", "received"), receiver.events);
        // The second callback gets null rather than the notification from the first message.
        assertNull(receiver.notifications.get(1));
    }

    @Test
    public void theWakeLockIsHeldUntilTheLastQueuedPushIsHandled() throws Exception {
        Field wakeLock = BrarotroPushService.class.getDeclaredField("sWakeLock");
        wakeLock.setAccessible(true);
        // Clearing the static lock makes the lock read below one that was created for this test's
        // pushes.
        wakeLock.set(null, null);
        registerDevice();
        server.sendMessage(manager.getDeviceId(), "text/plain", new JSONObject().put("message", "1"), new Bundle());
        server.sendMessage(manager.getDeviceId(), "text/plain", new JSONObject().put("message", "2"), new Bundle());
        // Idling delivers both GCM broadcasts, which queue two service starts and take the lock,
        // but runs neither service.
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager.WakeLock lock = (PowerManager.WakeLock) wakeLock.get(null);

        Intent first = shadowOf(app).getNextStartedService();
        // Only the first queued intent is handled here, and the lock is still held while the
        // second waits.
        Robolectric.buildService(BrarotroPushService.class, first).create().get().onHandleIntent(first);
        assertTrue(lock.isHeld());

        // runServices handles the remaining intent, and only then is the lock released.
        runServices();
        assertFalse(lock.isHeld());
        assertEquals(Arrays.asList("received", "received"), receiver.events);
    }

    @Test
    public void quietTimeKeepsSoundVibrationAndLightsOff() throws Exception {
        registerDevice();
        PushNotificationBuilder builder = new PushNotificationBuilder(app);
        Calendar now = Calendar.getInstance();
        // The end is cloned before now is shifted, so the window runs from an hour ago to two
        // hours ahead. At 14:30, for example, quiet time is 13:30 to 16:30; at 23:30 it is 22:30
        // to 01:30 and wraps past midnight.
        Calendar end = (Calendar) now.clone();
        end.add(Calendar.HOUR_OF_DAY, 2);
        now.add(Calendar.HOUR_OF_DAY, -1);
        builder.setQuietTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE));
        builder.setQuietTimeEnabled(true);

        String messageId = send(new JSONObject().put("message", "m").put("sound", "true").put("vibrate", "true").put("light", "true"));

        Notification posted = posted(messageId);
        // Although sound, vibrate and light were all "true", quiet time leaves no defaults and no
        // sound, and the callback still fires.
        assertEquals(0, posted.defaults);
        assertNull(posted.sound);
        assertEquals(Arrays.asList("received"), receiver.events);
    }

    @Test
    public void overriddenHandlingPostsNothingButStillCallsBack() throws Exception {
        registerDevice();
        manager.overrideDefaultMessageHandling(true);

        String messageId = send(new JSONObject().put("message", "m"));

        assertNull(posted(messageId));
        assertEquals(Arrays.asList("received"), receiver.events);
        // With default handling overridden, nothing is posted and the notification reports -1 as
        // its id.
        assertEquals(-1, receiver.notifications.get(0).getNotificationId());
    }

    @Test
    public void anExpiredLocationValidityOrAMissingMessageIdIsIgnored() throws Exception {
        registerDevice();
        Bundle expired = new Bundle();
        // The timeout is an epoch time in milliseconds, written as a string and set one second in
        // the past.
        expired.putString("locationValidityTimeout", String.valueOf(System.currentTimeMillis() - 1000));

        String messageId = send(new JSONObject().put("message", "m"), expired);
        // This sends an empty bundle directly to the device's registration ID, bypassing the
        // server, so it carries no message ID.
        gcm.send(server.devices.get(manager.getDeviceId()).getString("phoneRegistrationID"), new Bundle());
        runServices();

        // Neither push produces a callback, a delivery report or a posted notification.
        assertTrue(receiver.events.isEmpty());
        assertFalse(server.messages.get(messageId).delivered);
        assertNull(posted(messageId));
    }

    @Test
    public void tappingTheNotificationReachesOnNotificationOpenedAndShowsTheMedia() throws Exception {
        registerDevice();
        String messageId = send(new JSONObject().put("title", "Sale").put("mediaData", "<p>50%</p>"));
        // Clearing events leaves only the tap's events. notifications still holds the received one
        // at index 0, so the opened one is at index 1.
        receiver.events.clear();

        // contentIntent is the PendingIntent the system runs when the notification is tapped.
        posted(messageId).contentIntent.send();
        runServices();

        assertEquals(Arrays.asList("opened"), receiver.events);
        assertEquals("Sale", receiver.notifications.get(1).getTitle());
        assertTrue(server.messages.get(messageId).opened);
        // A message with mediaData opens MediaActivity, and the HTML is passed on as an extra.
        Intent media = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), media.getComponent().getClassName());
        assertEquals("<p>50%</p>", media.getStringExtra("mediaData"));
    }

    @Test
    public void openingAPlainNotificationStartsNoActivity() throws Exception {
        registerDevice();
        String messageId = send(new JSONObject().put("message", "m"));

        posted(messageId).contentIntent.send();
        runServices();

        assertTrue(server.messages.get(messageId).opened);
        // Without mediaData, opening still reports to the server but starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
