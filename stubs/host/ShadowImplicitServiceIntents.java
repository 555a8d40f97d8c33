/*
 * Stand-in for Android's own check of service intents. Robolectric refuses an implicit service
 * intent whatever the app's target SDK; Android lets one through for a target below 21, as this
 * app's manifest gives, so GCM's REGISTER request is recorded like any other started service.
 * Given to Robolectric in robolectric.properties (shadows=).
 */
package host;

import android.content.Intent;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowImplicitServiceIntents extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
    }
}
