/*
 * Stand-in for Google's GCM on the device, which can't be had here. It answers the app's REGISTER
 * request with a REGISTRATION broadcast carrying a new registration ID (or an error), UNREGISTER
 * with "unregistered", and delivers the push service's messages as RECEIVE broadcasts, each to
 * the app's receivers that hold <package>.permission.C2D_MESSAGE.
 */
package gcm;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

public class GcmStandIn {

    private static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** Registration ID to the package that holds it. */
    private final Map<String, String> registrations = new HashMap<String, String>();
    private boolean available = true;

    /** While not available, every request is answered with SERVICE_NOT_AVAILABLE. */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    /** Answers a REGISTER or UNREGISTER request; the "app" PendingIntent names the app. */
    public void handle(Intent request) {
        PendingIntent app = request.getParcelableExtra("app");
        if (app == null) {
            return;
        }
        String packageName = app.getCreatorPackage();
        Bundle answer = new Bundle();
        if (!available) {
            answer.putString("error", "SERVICE_NOT_AVAILABLE");
        } else if (REGISTER.equals(request.getAction()) && TextUtils.isEmpty(request.getStringExtra("sender"))) {
            answer.putString("error", "INVALID_SENDER");
        } else {
            registrations.values().removeIf(packageName::equals);
            if (REGISTER.equals(request.getAction())) {
                String registrationId = "APA91b" + UUID.randomUUID().toString().replace("-", "");
                registrations.put(registrationId, packageName);
                answer.putString("registration_id", registrationId);
            } else {
                answer.putString("unregistered", packageName);
            }
        }
        broadcast(packageName, REGISTRATION, answer);
    }

    /** Delivers a message to the app that holds the registration ID; false when no app does. */
    public boolean send(String registrationId, Bundle data) {
        String packageName = registrations.get(registrationId);
        if (packageName == null) {
            return false;
        }
        broadcast(packageName, RECEIVE, data);
        return true;
    }

    private static void broadcast(String packageName, String action, Bundle extras) {
        Intent intent = new Intent(action).setPackage(packageName).addCategory(packageName).putExtras(extras);
        RuntimeEnvironment.getApplication().sendBroadcast(intent, packageName + ".permission.C2D_MESSAGE");
    }
}
