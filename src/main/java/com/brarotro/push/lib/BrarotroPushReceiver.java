package com.brarotro.push.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives GCM's REGISTRATION and RECEIVE broadcasts and the GCM retry alarm, and hands each one
 * to {@link BrarotroPushService}.
 */
public class BrarotroPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BrarotroPushService.runIntentInService(context.getApplicationContext(), intent);
    }
}
