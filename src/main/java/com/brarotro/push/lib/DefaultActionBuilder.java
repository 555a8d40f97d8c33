/*
 * Builds and posts one status-bar notification from a JSON push payload. The payload fields are
 * read with Util.getJsonValue and copied into a broadcast Intent aimed at InternalReceiver, which
 * is wrapped in a PendingIntent for taps. executeDefaultAction then fills a single Notification in
 * a fixed order: icon, ticker and timestamp first, then the content view, then sound, vibration
 * and lights unless quiet time applies. The order matters because the content view's date text
 * reads the timestamp set in the first step.
 */
package com.brarotro.push.lib;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.brarotro.push.PushNotificationBuilder;
import com.brarotro.push.lib.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Class that handles setting up of a push notification
 * based on {@link PushNotificationBuilder} instance.
 */
class DefaultActionBuilder {

    /**
     * Posts under notificationId, so a later call with the same id replaces the earlier
     * notification. The PushNotificationBuilder settings override or complement what the payload
     * asks for.
     */
    void executeDefaultAction(Context context, int notificationId, String messageId,
                              String mimeType, String jsonData) {
        Notification notification = new Notification();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // PendingIntent.getBroadcast matches intents by action and not by extras, so a fixed
        // action with request code 0 would reuse an earlier PendingIntent and its stale extras.
        // The random UUID gives every notification its own action.
        Intent openedIntent = new Intent("com.push.NOTIFICATION_OPENED" + UUID.randomUUID().toString());
        String message = Util.getJsonValue(jsonData, "message");
        String title = Util.getJsonValue(jsonData, "title");
        String url = Util.getJsonValue(jsonData, "url");
        String sound = Util.getJsonValue(jsonData, "sound");
        String vibrate = Util.getJsonValue(jsonData, "vibrate");
        String light = Util.getJsonValue(jsonData, "light");
        String additionalInfo = Util.getJsonValue(jsonData, "additionalInfo");
        String mediaData = Util.getJsonValue(jsonData, "mediaData");

        // Boolean.valueOf is true only for a case-insensitive "true". A missing field, "1" or
        // "yes" all give false.
        boolean soundEnabled = Boolean.valueOf(sound);
        boolean vibrationEnabled = Boolean.valueOf(vibrate);
        boolean lightEnabled = Boolean.valueOf(light);

        openedIntent.setClass(context, InternalReceiver.class);
        openedIntent.putExtra("messageID", messageId);
        openedIntent.putExtra("mimeType", mimeType);
        openedIntent.putExtra("message", message);
        openedIntent.putExtra("title", title);
        openedIntent.putExtra("url", url);
        openedIntent.putExtra("sound", soundEnabled);
        openedIntent.putExtra("vibrate", vibrationEnabled);
        openedIntent.putExtra("light", lightEnabled);
        openedIntent.putExtra("additionalInfo", additionalInfo);
        openedIntent.putExtra("notificationID", notificationId);
        openedIntent.putExtra("mediaData", mediaData);

        // Request code 0 and flags 0 are only safe here because the action built above is already
        // unique.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context,
                0, openedIntent, 0);

        PushNotificationBuilder pushBuilder = new PushNotificationBuilder(
                context);

        // Must run before setRemoteViewResources, which formats notification.when for the date
        // view. If the order were swapped, that time would still be 0 and show the epoch.
        setStatusBarNotification(pushBuilder, notification, title, message);

        setRemoteViewResources(context, pushBuilder, notification, title,
                message, contentIntent);

        // In quiet time the notification is still posted, just without any sound, vibration or
        // lights.
        if (!pushBuilder.isInQuietTime()) {
            setSound(context, pushBuilder, soundEnabled, notification);
            setVibration(context, pushBuilder, vibrationEnabled, notification);
            setLights(pushBuilder, lightEnabled, notification);
        }
        // Dismisses the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(notificationId, notification);
    }

    /**
     * Uses the builder's custom layout when one is configured and fills only the view ids it
     * declares. Otherwise it falls back to the platform's standard layout through
     * setLatestEventInfo.
     */
    private void setRemoteViewResources(Context context,
                                        PushNotificationBuilder pushBuilder, Notification notification,
                                        String title, String message, PendingIntent contentIntent) {
        if (pushBuilder.hasLayoutId()) {
            RemoteViews contentView = new RemoteViews(context.getPackageName(),
                    pushBuilder.getLayoutId());

            if (pushBuilder.hasImageId()) {
                contentView.setImageViewResource(pushBuilder.getImageId(),
                        pushBuilder.getImageDrawableId());
            }

            // A null or empty payload title falls back to the application name.
            if (pushBuilder.hasTitleId()) {
                if (!TextUtils.isEmpty(title)) {
                    contentView.setTextViewText(pushBuilder.getTitleId(), title);
                } else {
                    contentView.setTextViewText(pushBuilder.getTitleId(),
                            pushBuilder.getApplicationName());
                }

            }

            if (pushBuilder.hasTextId()) {
                contentView.setTextViewText(pushBuilder.getTextId(), message);
            }

            // Uses a 24-hour format, so a notification created at 2:05 pm shows "14:05".
            if (pushBuilder.hasDateId()) {
                String date = new SimpleDateFormat("HH:mm", Locale.getDefault())
                        .format(new Date(notification.when));
                contentView.setTextViewText(pushBuilder.getDateId(), date);
            }

            // The custom view and the tap intent are both attached here. Without contentIntent,
            // tapping would not reach InternalReceiver.
            notification.contentView = contentView;
            notification.contentIntent = contentIntent;

        } else {
            // Applies the same title fallback as the custom layout: an empty title becomes the
            // application name.
            if (TextUtils.isEmpty(title)) {
                notification.setLatestEventInfo(context,
                        pushBuilder.getApplicationName(), message, contentIntent);
            } else {
                notification.setLatestEventInfo(context, title, message,
                        contentIntent);
            }

        }
    }

    /**
     * Ticker text priority is the builder's ticker, then the payload title, then the message. For
     * example, with no builder ticker, title "" and message "Hi", the ticker is "Hi".
     */
    private void setStatusBarNotification(PushNotificationBuilder pushBuilder,
                                          Notification notification, String title, String message) {
        if (pushBuilder.hasIconDrawableId()) {
            notification.icon = pushBuilder.getIconDrawableId();
        } else {
            // Without a configured icon the platform's email icon is used, since a notification
            // needs a small icon.
            notification.icon = android.R.drawable.ic_dialog_email;
        }

        if (!TextUtils.isEmpty(pushBuilder.getTickerText())) {
            notification.tickerText = pushBuilder.getTickerText();
        } else {
            if (TextUtils.isEmpty(title)) {
                notification.tickerText = message;
            } else {
                notification.tickerText = title;
            }
        }

        // Read later by the date view in setRemoteViewResources.
        notification.when = System.currentTimeMillis();
    }

    private void setSound(Context context, PushNotificationBuilder pushBuilder,
                          boolean soundEnabled, Notification notification) {
        // UNSET defers to the payload flag, ENABLED forces sound on, and any other value turns it
        // off.
        if ((pushBuilder.getSound() == PushNotificationBuilder.UNSET && soundEnabled)
                || pushBuilder.getSound() == PushNotificationBuilder.ENABLED) {
            int resId = pushBuilder.getSoundResourceId();
            if (resId != PushNotificationBuilder.UNSET) {
                // This plays the app's raw resource by id. UNSET means no custom sound, so the
                // default is used.
                notification.sound = Uri.parse("android.resource://"
                        + context.getPackageName() + "/" + resId);
            } else {
                // Reached when sound is on but no custom resource is set. The system default sound
                // plays instead of a Uri.
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }
    }

    private void setVibration(Context context, PushNotificationBuilder pushBuilder,
                              boolean vibrationEnabled, Notification notification) {
        // Same rule as for sound: UNSET follows the payload, ENABLED forces vibration on, and
        // anything else disables it.
        if ((pushBuilder.getVibration() == PushNotificationBuilder.UNSET && vibrationEnabled)
                || pushBuilder.getVibration() == PushNotificationBuilder.ENABLED) {
            // Without the VIBRATE permission only an error is logged. The notification is still
            // posted, just without vibration.
            if (Util.checkPermission(Manifest.permission.VIBRATE, context)) {
                // An empty pattern means no custom pattern was given, so the system default
                // vibration is used.
                if (pushBuilder.getVibrationPattern().length != 0) {
                    notification.vibrate = pushBuilder.getVibrationPattern();
                } else {
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                }
            } else {
                Util.LogError("Please add the following required permission to the AndroidManifest.xml: "
                        + Manifest.permission.VIBRATE);
            }

        }
    }

    private void setLights(PushNotificationBuilder pushBuilder, boolean lightEnabled,
                           Notification notification) {
        // Same rule as for sound: UNSET follows the payload, ENABLED forces lights on, and anything
        // else disables them.
        if ((pushBuilder.getLight() == PushNotificationBuilder.UNSET && lightEnabled)
                || pushBuilder.getLight() == PushNotificationBuilder.ENABLED) {
            // Without a configured color, the device's default LED behaviour is requested instead
            // of an explicit ARGB value.
            if (pushBuilder.getLightsColor() != PushNotificationBuilder.UNSET) {
                notification.ledARGB = pushBuilder.getLightsColor();
            } else {
                notification.defaults |= Notification.DEFAULT_LIGHTS;
            }

            // Timing is applied only when both durations are set. With on = 500 and off = UNSET,
            // neither is applied and the platform's timing is used.
            if (pushBuilder.getLightsOnMS() != PushNotificationBuilder.UNSET
                    && pushBuilder.getLightsOffMS() != PushNotificationBuilder.UNSET) {
                notification.ledOnMS = pushBuilder.getLightsOnMS();
                notification.ledOffMS = pushBuilder.getLightsOffMS();
            }

            // Set whenever lights are enabled, including the DEFAULT_LIGHTS case, so the LED is
            // actually requested.
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
    }
}
