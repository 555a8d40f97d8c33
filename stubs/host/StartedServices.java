/*
 * Stand-in for Android running the services that the app starts. Robolectric records each
 * startService but runs nothing; run() plays Android's part: it runs the app's IntentService
 * (BrarotroPushService, LocationService, LocationUpdateService) on each intent the app started,
 * hands GCM's implicit REGISTER and UNREGISTER requests to the GCM stand-in, and delivers the
 * broadcasts they send, until nothing is left to run.
 */
package host;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import gcm.GcmStandIn;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

public final class StartedServices {

    private StartedServices() {
    }

    public static void run(GcmStandIn gcm) {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        mainLooper.idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                gcm.handle(intent);
            } else {
                runIntentService(intent);
            }
            mainLooper.idle();
        }
    }

    private static void runIntentService(Intent intent) {
        try {
            Class<? extends IntentService> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            ServiceController<? extends IntentService> controller = Robolectric.buildService(type, intent).create();
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(controller.get(), intent);
            controller.destroy();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
