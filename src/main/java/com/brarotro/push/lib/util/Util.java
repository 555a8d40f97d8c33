/*
 * Static helpers for the push library. They provide logging gated by a global debug flag and
 * manifest checks that throw configuration exceptions when a permission, service or receiver is
 * missing. They also cover device and app lookups (connectivity, SIM operator codes, time-zone
 * offset, app version and label), a package-scoped broadcast sender, a JSON field reader and a
 * device ID generator. The only shared state is the static debugMode flag, which every Log method
 * reads on each call.
 */
package com.brarotro.push.lib.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.brarotro.push.LocationConfigurationException;
import com.brarotro.push.PushConfigurationException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {
	
	private static final String DEBUG_TAG = "Push library";
	
	/**
	 * Defaults to off, so every Log call produces no output until setDebugModeEnabled(true) is
	 * called.
	 */
	private static boolean debugMode = false;
	
	public static boolean isDebugModeEnabled() {
		return debugMode;
	}

	public static void setDebugModeEnabled(boolean debugMode) {
		Util.debugMode = debugMode;
	}
	
	public static void LogDebug(String str) {
		if(isDebugModeEnabled()) Log.d(DEBUG_TAG, str);		
	}
	
	public static void LogDebug(String str, Object object) {
		// The object is used only for its simple class name; for example, an instance of Util
		// would produce "Util: message". Passing null throws a NullPointerException, but only
		// while debug mode is on.
		if(isDebugModeEnabled()) Log.d(DEBUG_TAG, object.getClass().getSimpleName() + ": " + str);
	}
	
	public static void LogError(String str) {
		if(isDebugModeEnabled()) Log.e(DEBUG_TAG, str);		
	}
	
	public static void LogError(String str, Object object) {
		if(isDebugModeEnabled()) Log.e(DEBUG_TAG, object.getClass().getSimpleName() + ": " + str);
	}
	
	public static void LogInfo(String str) {
		if(isDebugModeEnabled()) Log.i(DEBUG_TAG, str);		
	}
	
	public static void LogInfo(String str, Object object) {
		if(isDebugModeEnabled()) Log.i(DEBUG_TAG, object.getClass().getSimpleName() + ": " + str);
	}
	
	public static void LogVerbose(String str) {
		if(isDebugModeEnabled()) Log.v(DEBUG_TAG, str);		
	}
	
	public static void LogVerbose(String str, Object object) {
		if(isDebugModeEnabled()) Log.v(DEBUG_TAG, object.getClass().getSimpleName() + ": " + str);
	}
	
	public static void LogWarn(String str) {
		if(isDebugModeEnabled()) Log.w(DEBUG_TAG, str);		
	}
	
	public static void LogWarn(String str, Object object) {
		if(isDebugModeEnabled()) Log.w(DEBUG_TAG, object.getClass().getSimpleName() + ": " + str);
	}
	
	public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null active network counts as not connected.
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }
	
	/**
	 * Checks that the application manifest contains the given permission.
	 * 
	 * @param permission
	 * 		The permission to check
	 * @throws LocationConfigurationException 
	 * 		if the permission is not present in the app manifest.
	 */
	public static void checkRequiredLocationPermission(String permission, 
			Context context) {
		final PackageManager packageManager = context.getPackageManager();
		
		// Only PERMISSION_DENIED throws. Throwing LocationConfigurationException here, instead of
		// the push exception used below, lets callers tell location misconfiguration apart.
		if(packageManager.checkPermission(permission,
				context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
			
			throw new LocationConfigurationException("Missing required permission in AndroidManifest.xml, add: " + permission);
		}
	}
	
	/**
	 * Checks that the application manifest contains the given permission.
	 * 
	 * @param permission
	 * 		The permission to check
	 * @throws PushConfigurationException 
	 * 		if the permission is not present in the app manifest.
	 */
	public static void checkRequiredPermission(String permission, 
			Context context) {
		final PackageManager packageManager = context.getPackageManager();
		
		if(packageManager.checkPermission(permission,
				context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
			
			throw new PushConfigurationException("Missing required permission in AndroidManifest.xml, add: " + permission);
		}
	}

	/**
	 * Checks that the application manifest contains the given service.
	 * 
	 * @param serviceClassName
	 * 		Class name of the service to check
	 * @throws PushConfigurationException
	 * 		if service is not present in the app manifest
	 */
	public static void checkRequiredService(String serviceClassName, Context context) {
		// serviceClassName is used as the full class name inside the app's own package.
		ComponentName componentName = new ComponentName(context.getPackageName(), serviceClassName);
		
		try {			
			// The returned info is discarded. Only the NameNotFoundException matters, and it is
			// converted into a configuration exception.
			context.getPackageManager().getServiceInfo(componentName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			throw new PushConfigurationException("Missing required service in AndroidManifest.xml, add: " + serviceClassName);
		}
	}
	
	public static boolean checkPermission(String permission, Context context) {		
		final PackageManager packageManager = context.getPackageManager();
		
		// Non-throwing form of the checks above: any result other than PERMISSION_DENIED returns
		// true.
		return !(packageManager.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_DENIED);
	}
	
	/**
	 * Checks that the application manifest contains the given receiver.
	 * 
	 * @param receiverClassName
	 * 		Class name of the receiver to check
	 * @throws PushConfigurationException
	 * 		if receiver is not present in the app manifest
	 */
	public static void checkRequiredReceiver(String receiverClassName, Context context) {		
		ComponentName componentName = new ComponentName(context.getPackageName(), receiverClassName);
		
		try {
			context.getPackageManager().getReceiverInfo(componentName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			throw new PushConfigurationException("Missing required receiver in AndroidManifest.xml, add: " + receiverClassName);
		}
	}
	
	public static String getJsonValue(String jsonData, String element) {
		String out = "";
		
		try {
			JSONObject jsonMessage = new JSONObject(jsonData);
			// optString yields "" for a missing key. Malformed JSON is logged (only in debug mode)
			// and also yields "", so callers cannot tell these two cases apart.
			out = jsonMessage.optString(element);
		} catch (JSONException e) {
			Util.LogError(e.toString());
		}
		
		return out;
	}
	
	public static String getNetworkOperatorName(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getNetworkOperatorName();
	}
	
	public static int getTimeZoneOffset(Context context) {
		TimeZone zone = TimeZone.getDefault();
		// getOffset includes daylight saving at the current instant. Milliseconds are converted to
		// minutes: UTC+5:30 gives 19800000 / 1000 / 60 = 330, and zones west of UTC give negative
		// values.
		return zone.getOffset(System.currentTimeMillis()) / 1000 / 60;
	}

	public static String getMcc(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String mcc = null;
		
		String networkOperator = manager.getSimOperator();

		// A SIM operator string is a three-digit MCC followed by a two- or three-digit MNC, so
		// only lengths 5 and 6 are accepted. For example, "12345" gives MCC "123"; any other
		// length gives null.
		if (!TextUtils.isEmpty(networkOperator) && networkOperator.length() > 4 && networkOperator.length() < 7) {
			mcc = networkOperator.substring(0, 3);
		}
		
		return mcc;
	}

	public static String getMnc(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String mnc = null;
		
		String networkOperator = manager.getSimOperator();
		
		if (!TextUtils.isEmpty(networkOperator) && networkOperator.length() > 4 && networkOperator.length() < 7) {
			// Takes everything after the first three characters: "12345" gives "45".
			mnc = networkOperator.substring(3, networkOperator.length());
		}
		
		return mnc;
	}
	
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	public static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        // Returns the integer versionCode, not the version name string.
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // Should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	public static String getAppName(Context context) {
		 PackageManager pm = context.getPackageManager();
	     ApplicationInfo ai;
	     try {
	         // If the package lookup fails, ai stays null and the method returns "" instead of
	         // throwing.
	         ai = pm.getApplicationInfo(context.getPackageName(), 0);
	     } catch (final PackageManager.NameNotFoundException e) {
	         ai = null;  
	     }
		
		 String applicationName = "";
		 
		 if(ai != null) {
			 applicationName = pm.getApplicationLabel(ai).toString();
		 }
	     
		 return applicationName;
	}
	
	public static void sendCustomBroadcast(Context context, String action,
			int reason) {
		
		Intent broadcast = new Intent(action);
		
		// -1 is the sentinel for "no reason", and in that case no REASON extra is attached.
		if (reason != -1) {
			broadcast.putExtra(Consts.REASON, reason);
		}
		
		// The category is the app's package name, and delivery requires the permission package
		// name + ".permission.C2D_MESSAGE". Only receivers that hold that permission get this
		// broadcast.
		broadcast.addCategory(context.getPackageName());
		context.sendBroadcast(broadcast, context.getPackageName()
				+ Consts.GCM_PERMISSION_C2D_MESSAGE);
	}
	
	public static String generateDeviceId() {		
		Date currentDate = new Date();
		// Formats the current time in UTC as 15 digits (two-digit year through milliseconds). The
		// result is "A" plus those 15 digits plus 4 letters, 20 characters in total.
		SimpleDateFormat currentDateFormat = new SimpleDateFormat("yyMMddHHmmssSSS", Locale.US);
		currentDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String utcTime = currentDateFormat.format(currentDate);

		String randomChars = "";
		
		// Four letters from 52 choices give 52^4 = 7311616 suffixes for each millisecond
		// timestamp.
		for (int i = 0; i < 4; i++) {
			randomChars += randomChar(); 
		}
		
		return "A" + utcTime + randomChars;
	}
	
	private static char randomChar() {		
		Random rand = new Random();
		// Values 0 to 25 map to 'A' to 'Z' (base 65), and values 26 to 51 map to 'a' to 'z' (base
		// 97). For example, 30 gives 30 % 26 = 4, and 4 + 97 = 101, which is 'e'.
		int randomNo = rand.nextInt(52);
		int i = (randomNo < 26) ? 65 : 97;

		return (char) (randomNo % 26 + i);
	}
}
