/*
 * Schedules and cancels a repeating wake-up alarm that drives periodic location work. It uses
 * either a "sending" broadcast (request code 11, LOCATION_SENDING) or a "retrieving" broadcast
 * (request code 22, LOCATION_RETRIEVING) to InternalReceiver, chosen by whether prefs report a
 * custom location service. A single lazily created instance keeps the application context in a
 * static field and the last-built PendingIntent in pi. Each setup helper overwrites pi, and the
 * caller uses it immediately afterwards. rescheduleUpdateAlarmIfNecessary also clears alarms that
 * target the LocationUpdateService or LocationService components with the same codes, then starts
 * the broadcast alarm only if neither broadcast alarm exists.
 */
package com.brarotro.push.lib.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.brarotro.push.lib.InternalReceiver;
import com.brarotro.push.lib.LocationService;
import com.brarotro.push.lib.LocationUpdateService;
import com.brarotro.push.lib.Prefs;

public class LocationManagerUtil {
	
	// -------------------------------- Static members -----------------------------
	
	private static LocationManagerUtil locUtil;
	/**
	 * Static and shared across calls. The constructor receives the application context from
	 * getInstance, so no Activity is retained.
	 */
	private static Context context;
	
	// -------------------------------- Instance members ---------------------------
	
	private PendingIntent pi;
	
	

	private LocationManagerUtil(Context context) {
		LocationManagerUtil.context = context;
	}
	
	// -------------------------------- Interface ----------------------------------
	
	public static LocationManagerUtil getInstance(Context context) {
		// Only the first call creates the instance. Later calls ignore their context argument and
		// return the same object.
		if (locUtil == null) {
			locUtil = new LocationManagerUtil(context.getApplicationContext());
		}		
		return locUtil;
	}
	
	public void startUpdateAlarm(Prefs prefs) {
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The prefs interval is in minutes: for example, 15 becomes 15 * 60 * 1000 = 900000 ms
		// between alarm firings.
		long updateTimeInterval = prefs.getLocationUpdateTimeInterval() * 60 * 1000;
		
		// This branch decides which request code and action pi carries. cancelUpdateAlarm takes
		// the same branch to rebuild a matching PendingIntent, so the pref must have the same
		// value at cancel time as at start time.
		if (prefs.isUsingCustomLocationService()) {
			// ELAPSED_REALTIME_WAKEUP counts from boot, including time spent asleep, and wakes the
			// device. Wall-clock changes do not shift the schedule.
			setupLocationSendingPendingIntent();
			//first send after one minute
			mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + Consts.VALID_LOCATION, updateTimeInterval, pi);
		} else {
			setupLocationRetrievingPendingIntent();
			//retrieve immediately
			mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), updateTimeInterval, pi);	
		}
	}	

	public void cancelUpdateAlarm(Prefs prefs) {
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		// Rebuilds a PendingIntent equal to the scheduled one (same component, action and request
		// code) rather than relying on pi from startUpdateAlarm. This lets cancellation work in a
		// fresh process where pi was never set.
		if (prefs.isUsingCustomLocationService()) {
			setupLocationSendingPendingIntent();
		} else {
			setupLocationRetrievingPendingIntent();
		}
		
		// AlarmManager.cancel removes the schedule. pi.cancel then also invalidates the
		// PendingIntent itself, so the FLAG_NO_CREATE checks below report it as absent afterwards.
		mgr.cancel(pi);
		pi.cancel();
	}
	
	public boolean shouldLocationUpdatesRun(Prefs prefs) {
		// Both conditions are required: if the registration ID is null or empty, the result is
		// false even when location is enabled.
		return prefs.isLocationEnabled() && !TextUtils.isEmpty(prefs.getRegistrationId());
	}

	public void cancelMigrateUpdateAlarm(Prefs prefs) {
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Builds the service-targeted variant that matches the current pref. Only that variant is
		// cancelled; the other stays as it is.
		setupMigrateLocationPendingIntent(prefs);
		
		if (pi != null) {		
			mgr.cancel(pi);			
			pi.cancel();
		}		
	}

	public void rescheduleUpdateAlarmIfNecessary(Prefs prefs) {
		// The service-targeted intents differ from the broadcast ones by component. That makes
		// them separate PendingIntents even though they share request codes and actions.
		if (isMigrateLocationRetrievingAlarmUp() || isMigrateLocationSendingAlarmUp()) {
			cancelMigrateUpdateAlarm(prefs);	
		}

		// Starts only when neither broadcast alarm exists. Repeated calls therefore leave an
		// existing schedule and its next firing time untouched.
		if (!isLocationSendingAlarmUp() && !isLocationRetrievingAlarmUp()) {
			startUpdateAlarm(prefs);
		}
	}
	
	// -------------------------------- Alarm helpers ------------------------------
	
	private boolean isMigrateLocationSendingAlarmUp() {
		Intent locationSendingIntent = new Intent(context, LocationUpdateService.class);
		locationSendingIntent.setAction(Consts.LOCATION_SENDING);		
		// FLAG_NO_CREATE returns null instead of creating a PendingIntent when none matches, so
		// this checks for presence without side effects.
		return PendingIntent.getService(context, 11, locationSendingIntent, PendingIntent.FLAG_NO_CREATE) != null;		
	}
	
	private boolean isMigrateLocationRetrievingAlarmUp() {
		Intent locationRetrievingIntent = new Intent(context, LocationService.class);
		locationRetrievingIntent.setAction(Consts.LOCATION_RETRIEVING);		
		return PendingIntent.getService(context, 22, locationRetrievingIntent, PendingIntent.FLAG_NO_CREATE) != null;		
	}
	
	private boolean isLocationSendingAlarmUp() {		
		Intent locationSendingIntent = new Intent(context, InternalReceiver.class);
		locationSendingIntent.setAction(Consts.LOCATION_SENDING);
		// The same presence test, this time against the broadcast intent to InternalReceiver.
		// Request code 11 must match setupLocationSendingPendingIntent.
		return PendingIntent.getBroadcast(context, 11, locationSendingIntent, PendingIntent.FLAG_NO_CREATE) != null;		
	}

	private boolean isLocationRetrievingAlarmUp() {		
		Intent locationRetrievingIntent = new Intent(context, InternalReceiver.class);
		locationRetrievingIntent.setAction(Consts.LOCATION_RETRIEVING);		
		// Request code 22 pairs with setupLocationRetrievingPendingIntent.
		return PendingIntent.getBroadcast(context, 22, locationRetrievingIntent, PendingIntent.FLAG_NO_CREATE) != null;		
	}
	
	// -------------------------------- Helpers ------------------------------------
	
	private void setupLocationSendingPendingIntent() {
		Intent locationSendingIntent = new Intent(context, InternalReceiver.class);
		locationSendingIntent.setAction(Consts.LOCATION_SENDING);
		// Flags 0 returns an existing matching PendingIntent or creates a new one.
		pi = PendingIntent.getBroadcast(context, 11, locationSendingIntent, 0);
	}

	private void setupLocationRetrievingPendingIntent() {		
		Intent locationRetrievingIntent = new Intent(context, InternalReceiver.class);
		locationRetrievingIntent.setAction(Consts.LOCATION_RETRIEVING);		
		pi = PendingIntent.getBroadcast(context, 22, locationRetrievingIntent, 0);		
	}
	
	private void setupMigrateLocationPendingIntent(Prefs prefs) {
		if (prefs.isUsingCustomLocationService()) {
			Intent locationSendingIntent = new Intent(context, LocationUpdateService.class);
			locationSendingIntent.setAction(Consts.LOCATION_SENDING);
			pi = PendingIntent.getService(context, 11, locationSendingIntent, 0);						
		} else {
			Intent locationRetrievingIntent = new Intent(context, LocationService.class);
			locationRetrievingIntent.setAction(Consts.LOCATION_RETRIEVING);		
			pi = PendingIntent.getService(context, 22, locationRetrievingIntent, 0);
		}
	}
	
	
}
