package com.brarotro.push;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.brarotro.push.lib.Prefs;
import com.brarotro.push.lib.util.Consts;
import com.brarotro.push.lib.util.LocationManagerUtil;
import com.brarotro.push.lib.util.Util;

import java.lang.ref.WeakReference;

/**
 * Object for configuring location of user.
 */
public class PushLocationManager {
	
	/**
	 * Weak reference so this manager does not keep a caller's Activity alive. getContext() returns
	 * null once the referent is collected.
	 */
	private WeakReference<Context> context;
	private Prefs prefs;
	
	public PushLocationManager(Context context) {
		this.context = new WeakReference<Context>(context);
		// Prefs gets the application context, so it keeps working after the weakly held context is
		// gone. A null context fails here.
		prefs = new Prefs(context.getApplicationContext());
	}
	
	public Context getContext() {
		return context.get();
	}
	
	/**
	 * Start sending updates of user location to Mobile Push server.
	 * <p>
	 * Requires the user to be registered for push and checks for the <code>ACCESS_FINE_LOCATION</code> permission.
	 */
	public void enableLocation() {
		// Checked first: without a registration id, null or empty, nothing is saved and no alarm
		// is started.
		if (TextUtils.isEmpty(prefs.getRegistrationId())) {
			Util.LogWarn("Unable to start location service, user is not registered for push.");
			return;
		} else if (isLocationEnabled()) {
			Util.LogDebug("Location service is already enabled.");
			return;
		} else {
			//if Location feature is to be used, then user is required to grant the permission to use his location.
			Util.checkRequiredLocationPermission("android.permission.ACCESS_FINE_LOCATION", context.get());
		}
		
		Util.LogDebug("Enabling location service...");
		
		// The flag is saved before the alarm starts, and the alarm gets this same Prefs instance.
		prefs.setLocationEnabled(true);
		prefs.save();

		//starting update alarm
		LocationManagerUtil.getInstance(getContext()).startUpdateAlarm(prefs);
	}
	
	/**
	 * Stop sending updates of user location to Mobile Push server.<br>
	 * You can enable this feature again, preferences will be saved.
	 */
	public void disableLocation() {
		if (!isLocationEnabled()) {
			Util.LogDebug("Location service is already disabled.");
			return;
		}
		
		Util.LogDebug("Disabling location service...");
		
		// Only the enabled flag changes. The interval and custom-service settings stay saved and
		// apply again on the next enableLocation().
		prefs.setLocationEnabled(false);
		prefs.save();
		
		//stopping update alarm
		LocationManagerUtil.getInstance(getContext()).cancelUpdateAlarm(prefs);
	}
	
	/**
	 * @return True if location service is enabled, otherwise returns false.
	 */
	public boolean isLocationEnabled() {
		return prefs.isLocationEnabled();
	}
	
	/**
	 * If using Mobile Push location service, user location will be <b>automatically</b> fetched and sent <b>on a parameterized time basis</b>.
	 * @param interval
	 *            in minutes, not less than 5
	 */
	public void setLocationUpdateTimeInterval(int interval) {
		// Minimum is 5 minutes, with no upper bound.
		if (interval < Consts.MINIMUM_LOCATION_UPDATE_INTERVAL) {
			throw new IllegalArgumentException("Interval for sending location updates cannot be less than 5");
		}
		prefs.setLocationUpdateTimeInterval(interval);
		prefs.save();
	}
	
	/**
	 * @return Location update time interval (in minutes) for fetching and sending location updates if using Mobile Push service.
	 */
	public int getLocationUpdateTimeInterval() {
		// Stored in minutes, as the setter and LocationManagerUtil keep it.
		return prefs.getLocationUpdateTimeInterval();
	}
	
	/**
	 * If user has his own location service, and he detected changed location, he can use this method for saving location.<br>
	 * <b>Important</b>: Enable usage of custom location service by calling <code>useCustomLocationService(true)</code>
	 * @param location
	 *            Location information for user.
	 */
	public void saveUserLocation(Location location) {
		// Depends only on the custom-service flag, not on isLocationEnabled(). A null location
		// fails at getLatitude().
		if (!isUsingCustomLocationService()) {
			throw new LocationConfigurationException("Unable to save location because retrieving location with push service is enabled. Call useCustomLocationService(boolean) method for providing your own location.");
		} else {
			Util.LogDebug("Saving provided location to Push library");
			
			prefs.setLocationLatitude(String.valueOf(location.getLatitude()));
			prefs.setLocationLongitude(String.valueOf(location.getLongitude()));
			prefs.setLocationTimeSaved(System.currentTimeMillis());
			prefs.save();
		}
	}
	
	/**
	 * Indicate whether your custom location service will be used, or you will use Push location service.
	 * If Push location service is enabled while you are enabling custom service, exception will be thrown.
	 * Disable it first, if you really want to switch service logic.
	 * @param enable
	 *            If true, custom location service will be enabled, otherwise Push location service will be enabled.
	 */
	public void useCustomLocationService(boolean enable) {
		// Blocks only a switch to custom while the Push service is enabled. Passing false, or true
		// when custom is already set, is always saved.
		if (isLocationEnabled() && !isUsingCustomLocationService() && enable) {
			throw new LocationConfigurationException("Unable to use your location service since using Push location service is enabled. You have to disable it using disableLocation() method.");
		}
		
		prefs.setUsingCustomLocationService(enable);
		prefs.save();
	}
	
	/**
	 * @return True if user's own location service will be used instead of Push location service.
	 */
	public boolean isUsingCustomLocationService() {
		return prefs.isUsingCustomLocationService();
	}
}
