/*
 * Routes the library's own broadcasts by action. A tapped notification is rebroadcast to the app's
 * receiver, reported to BrarotroPushService by message ID, and may open MediaActivity. Each
 * location alarm starts its matching service with the same action. An action matching none of
 * these cases is ignored.
 */
package com.brarotro.push.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brarotro.push.lib.util.Consts;
import com.brarotro.push.lib.util.Util;
import com.brarotro.push.media.MediaActivity;

/**
 * Receives the library's own intents: a tapped notification (its action starts with
 * NOTIFICATION_OPENED, made unique by DefaultActionBuilder) and the location alarms.
 */
public class InternalReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        String action = intent.getAction();

        if (action == null) {
            Util.LogWarn("Received an intent without action.");
        } else if (action.startsWith(Consts.NOTIFICATION_OPENED)) {
            onNotificationOpened(appContext, intent);
        } else if (Consts.LOCATION_RETRIEVING.equals(action)) {
            appContext.startService(new Intent(appContext, LocationService.class).setAction(action));
        } else if (Consts.LOCATION_SENDING.equals(action)) {
            appContext.startService(new Intent(appContext, LocationUpdateService.class).setAction(action));
        }
    }

    private void onNotificationOpened(Context context, Intent intent) {
        String packageName = context.getPackageName();

        // Passed on to the app's AbstractPushReceiver with the notification's extras.
        Intent opened = new Intent(Consts.RECEIVER_NOTIFICATION_OPENED);
        opened.putExtras(intent);
        // The package category and the packageName + C2D permission limit the rebroadcast to
        // receivers in this app's category that hold that permission.
        opened.addCategory(packageName);
        context.sendBroadcast(opened, packageName + Consts.GCM_PERMISSION_C2D_MESSAGE);

        // The server is told by the service.
        Intent serviceIntent = new Intent(Consts.NOTIFICATION_OPENED);
        serviceIntent.putExtra(Consts.PUSH_MESSAGE_ID, intent.getStringExtra(Consts.PUSH_MESSAGE_ID));
        BrarotroPushService.runIntentInService(context, serviceIntent);

        String mediaData = intent.getStringExtra(Consts.PUSH_MEDIA);
        String url = intent.getStringExtra(Consts.PUSH_URL);
        // MediaActivity opens when either the media data or the URL is non-empty; both extras are
        // passed, and one of them may be null.
        if (!TextUtils.isEmpty(mediaData) || !TextUtils.isEmpty(url)) {
            Intent mediaIntent = new Intent(context, MediaActivity.class);
            mediaIntent.putExtra(MediaActivity.EXTRA_DATA, mediaData);
            mediaIntent.putExtra(MediaActivity.EXTRA_URL, url);
            // NEW_TASK is needed to start an activity from a receiver's non-activity context.
            mediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mediaIntent);
        }
    }
}
