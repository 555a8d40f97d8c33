package com.brarotro.push;

import android.content.Context;
import android.text.TextUtils;

import com.brarotro.push.lib.Prefs;
import com.brarotro.push.lib.util.Util;

import java.util.Calendar;

/**
 * Class for customizing default Mobile Push notification view. <br>
 * <b>Note</b>: All settings of this class are saved to preferences.
 */
public class PushNotificationBuilder {
	
	private Prefs prefs;
	/**
	 * Tri-state values for sound, vibration and light. UNSET is also the value every has*() method
	 * compares against, resource ids included.
	 */
	public static final int ENABLED = 1;
	public static final int DISABLED = 0;
	public static final int UNSET = -1;
	/**
	 * Used only as the fallback source in getApplicationName().
	 */
	private Context context;
	
	/**
	 * Use this constructor when you want to set ticker text and icon drawable id right away.
	 */
	public PushNotificationBuilder(int icon, String ticker, Context context) {
		this.context = context;
		prefs = new Prefs(context);
		// Both setters save immediately, so this constructor overwrites any icon and ticker
		// already stored in preferences.
		setIconDrawableId(icon);
		setTickerText(ticker);
	}

	/**
	 * Use this constructor when you don't want to set ticker text and icon drawable id.
	 */
	public PushNotificationBuilder(Context context) {
		this.context = context;
		prefs = new Prefs(context);
	}

	/**
	 * Drawable icon resource id to display inside notification.
	 * @return The icon resource id that has been set.
	 */
	public int getIconDrawableId() {
		return prefs.getIconDrawableId();
	}

	/**
	 * Every setter saves at once, so each change is persisted on its own rather than batched.
	 */
	public void setIconDrawableId(int iconId) {
		prefs.setIcon(iconId);
		prefs.save();
	}

	/**
	 * Checks whether icon resource id is set for notification.
	 * @return Predicate.
	 */
	public boolean hasIconDrawableId() {
		return prefs.getIconDrawableId() != UNSET;
	}

	/**
	 * Text to be displayed instantly when notification arrives (above it).
	 * @return Ticker text that has been set.
	 */
	public String getTickerText() {
		return prefs.getTickerText();
	}

	public void setTickerText(String ticker) {
		prefs.setTickerText(ticker);
		prefs.save();
	}

	/**
	 * Layout resource id, thanks to which you can customize entire view.<br>
	 * See {@link #getTitleId()} and {@link #getTextId()} for ids used inside custom layouts.
	 * */
	public int getLayoutId() {
		return prefs.getLayoutId();
	}

	public void setLayoutId(int layoutId) {
		prefs.setLayoutId(layoutId);
		prefs.save();
	}

	/**
	 * Checks whether notification layout is set.
	 * @return Predicate.
	 */
	public boolean hasLayoutId() {
		return prefs.getLayoutId() != UNSET;
	}
	
	/**
	 * If you don't like default title id, you can set your own title id by using this method.<br>
	 * <b>Important</b>: Using this method forces you to <b>use custom layout</b>, set using {@link #setLayoutId(int layoutId)}.
	 */
	public int getTitleId() {
		return prefs.getTitleId();
	}
	
	public void setTitleId(int titleId) {
		prefs.setTitleId(titleId);
		prefs.save();
	}

	/**
	 * Checks whether notification title id is set.
	 * @return Predicate.
	 */
	public boolean hasTitleId() {
		return prefs.getTitleId() != UNSET;
	}
	
	/**
	 * Default application name.
	 * @return Application name if it has been set, otherwise the name of the application.
	 */
	public String getApplicationName() {
		String appName = prefs.getApplicationName();
		
		// A null or empty stored name falls back to the app's name from the context.
		// setApplicationName() rejects such values, so they cannot be stored through it.
		if (TextUtils.isEmpty(appName)) {
			appName = Util.getAppName(context);
		}
		
		return appName;
	}
	
	/**
	 * Application name to be used in notification.
	 * @param applicationName
	 *            Application name.
	 */
	public void setApplicationName(String applicationName) {
		if (TextUtils.isEmpty(applicationName)) {
			throw new IllegalArgumentException("Application name cannot be an empty string or null.");
		}
		
		prefs.setApplicationName(applicationName);
		prefs.save();
	}

	/**
	 * If you don't like default text id, you can set your own text id by using this method.<br>
	 * <b>Important</b>: Using this method forces you to <b>use custom layout</b>, set using {@link #setLayoutId(int layoutId)}.
	 */
	public int getTextId() {
		return prefs.getTextId();
	}

	public void setTextId(int textId) {
		prefs.setTextId(textId);
		prefs.save();
	}

	/**
	 * Checks whether notification text id is set.
	 * @return Predicate.
	 */
	public boolean hasTextId() {
		return prefs.getTextId() != UNSET;
	}
	
	/**
	 * If you don't like default image id, you can set your own image id by using this method.<br>
	 * <b>Important</b>: Using this method forces you to <b>use custom layout</b>, set using {@link #setLayoutId(int layoutId)}.
	 */
	public int getImageId() {
		return prefs.getImageId();
	}
	
	public void setImageId(int imageId) {
		prefs.setImageId(imageId);
		prefs.save();
	}

	/**
	 * Checks whether image id for displaying in notification is set.
	 * @return Predicate.
	 */
	public boolean hasImageId() {
		return prefs.getImageId() != UNSET;
	}

	/**
	 * Image drawable resource id that has been set.
	 */
	public int getImageDrawableId() {
		return prefs.getImageDrawableId();
	}

	public void setImageDrawableId(int drawableId) {
		prefs.setImageDrawableId(drawableId);
		prefs.save();
	}

	/**
	 * Checks whether image resource id for displaying in notification is set.
	 * @return Predicate.
	 */
	public boolean hasImageDrawableId() {
		return prefs.getImageDrawableId() != UNSET;
	}

	/**
	 * If you don't like default date id, you can set your own date id by using this method.<br>
	 * <b>Important</b>: Using this method forces you to <b>use custom layout</b>, set using {@link #setLayoutId(int layoutId)}.
	 */
	public int getDateId() {
		return prefs.getDateId();
	}
	
	public void setDateId(int dateId) {
		prefs.setDateId(dateId);
		prefs.save();
	}

	/**
	 * Checks whether date id for displaying in notification is set.
	 * @return Predicate.
	 */
	public boolean hasDateId() {
		return prefs.getDateId() != UNSET;
	}

	/**
	 * Allowing receiving notifications <b>with sound</b>.<br>
	 * Prevent any of the following notification involve sound, however still be an active notification (show up in the
	 * status bar, be found in the notification drawer, vibrate or blink LEDs).
	 */
	public int getSound() {
		return prefs.getSound();
	}

	/**
	 * Not checked against ENABLED, DISABLED or UNSET; any int is saved as given. The same holds
	 * for setVibration() and setLight().
	 */
	public void setSound(int sound) {
		prefs.setSound(sound);
		prefs.save();
	}

	/**
	 * Checks whether receiving sound in notification is set.
	 * @return Predicate.
	 */
	public boolean hasSound() {
		return prefs.getSound() != UNSET;
	}

	/**
	 * If you don't like default notification sound, you can set your own sound resource id by using this method.
	 */
	public void setSoundResourceId(int resId) {
		prefs.setSoundResourceId(resId);
		prefs.save();
	}

	/**
	 * Custom sound resource id that has been set.
	 */
	public int getSoundResourceId() {
		return prefs.getSoundResourceId();
	}
	
	/**
	 * Allowing receiving notifications <b>with vibration</b>.
	 */
	public int getVibration() {
		return prefs.getVibration();
	}

	public void setVibration(int vibrate) {
		prefs.setVibration(vibrate);
		prefs.save();
	}

	/**
	 * Checks whether receiving vibration in notification is set.
	 * @return Predicate.
	 */
	public boolean hasVibration() {
		return prefs.getVibration() != UNSET;
	}

	/**
	 * Sets a vibrate pattern. It goes like this: The first value indicates the number of milliseconds to wait before turning the vibrator on.
	 * The next value indicates the number of milliseconds for which to keep the vibrator on before turning it off.
	 * Subsequent values alternate between durations in milliseconds to turn the vibrator off or to turn the vibrator on.
	 * @param vibrationPattern Vibration pattern in milliseconds.
	 */
	public void setVibrationPattern(long[] vibrationPattern) {
		// Stored as given. The array is checked neither for length nor for negative durations.
		prefs.setVibrationPattern(vibrationPattern);
		prefs.save();
	}

	/**
	 * Custom vibration pattern that has been set.
	 */
	public long[] getVibrationPattern() {
		return prefs.getVibrationPattern();
	}
	
	/**
	 * Allowing receiving notifications <b>with lights</b> flashing on.
	 * Allows receiving notifications that activate the light on the device for notifications that have it set.
	 */
	public int getLight() {
		return prefs.getLight();
	}

	public void setLight(int light) {
		prefs.setLight(light);
		prefs.save();
	}

	/**
	 * Checks whether receiving lights in notification is set.
	 * @return Predicate.
	 */
	public boolean hasLight() {
		return prefs.getLight() != UNSET;
	}

	/**
	 * Set lights color that will be used for notification.
	 * @param color
	 *            Should be called with color value as an integer (not color resource).
	 * @example setLightsColor(Color.BLUE);
	 */
	public void setLightsColor(int color) {
		prefs.setLightsColor(color);
		prefs.save();
	}

	/**
	 * Color for lights that has been set for notification.
	 */
	public int getLightsColor() {
		return prefs.getLightsColor();
	}

	/**
	 * Set on and off duration for lights, which will be used in notification.
	 * 
	 * @param onMs
	 *            In milliseconds.
	 * @param offMs
	 *            In milliseconds.
	 * @see android.app.Notification.Builder#setLights(int, int, int)
	 */
	public void setLightsOnOffMS(int onMs, int offMs) {
		// Both durations are written before a single save.
		prefs.setLightsOnMS(onMs);
		prefs.setLightsOffMS(offMs);
		prefs.save();
	}

	/**
	 * Get lights "on" duration in milliseconds.
	 */
	public int getLightsOnMS() {
		return prefs.getLightsOnMS();
	}

	/**
	 * Get lights "off" duration in milliseconds.
	 */
	public int getLightsOffMS() {
		return prefs.getLightsOffMS();
	}

	/**
	 * Removes all saved notification builder data, returning the notification to its default appearance.
	 */
	public void removeSavedData() {
		prefs.removeNotificationBuilderData();
	}
	
	/**
	 * User can enable/disable quiet time.
	 *
	 * @param enabled
	 *            True for enabling quiet time.
	 * @see #setQuietTime method.
	 */
	public void setQuietTimeEnabled(boolean enabled) {
		prefs.setQuietTime(enabled);
		prefs.save();
	}
	
	/**
	 * User can check whether quiet time is enabled.
	 * @return True is quiet time is enabled, false otherwise.
	 */
	public boolean isQuietTimeEnabled() {
		return prefs.isQuietTime();
	}
	
	/**
	 * User can enter desired start and end time for quiet time. Saved values are used by {@link #isInQuietTime()}.
	 * <br>
	 * Note: <br>
	 * 1. Quiet time is only evaluated if {@link #setQuietTimeEnabled(boolean quietTimeEnabled)} is set to true.
	 * <br>
	 * 2. If you set quiet time where start hour is bigger than end hour e.g setting quiet time from 23 to 7, it will be taken that start hour is from previous day,
	 *    and end hour from current day.
	 *    
	 * @param startHour
	 *            In 24-hour time format. (0-23 values)
	 * @param startMinute
	 *            (0-59 values)
	 * @param endHour
	 *            In 24-hour time format. (0-23 values)
	 * @param endMinute
	 *            (0-59 values)
	 */
	public void setQuietTime(int startHour, int startMinute, int endHour, int endMinute) {
		// Ranges are inclusive: hours 0-23, minutes 0-59. A start later than the end is allowed
		// and means the window spans midnight.
		if (startHour < 0  || startHour >= 24 || endHour < 0 || endHour >= 24 || startMinute < 0 || startMinute >= 60 || endMinute < 0 || endMinute >= 60) {
			throw new IllegalArgumentException("Invalid date parameters entered. Please enter hours in 24 hour time format, and minutes in 0 to 59 interval.");
		}
		
		// All four values go out in one save.
		prefs.setStartQuietHour(startHour);
		prefs.setStartQuietMinute(startMinute);
		prefs.setEndQuietHour(endHour);
		prefs.setEndQuietMinute(endMinute);
		prefs.save();
	}
	
	/**
	 * Quiet time start hour.
	 * (0-23 values)
	 */
	public int getStartHour() {
		return prefs.getStartQuietHour();
	}
	
	/**
	 * @return Quiet time start minute (0-59 values)
	 */
	public int getStartMinute() {
		return prefs.getStartQuietMinute();
	}
	
	/**
	 * Quiet time end hour
	 * (0-23 values)
	 */
	public int getEndHour() {
		return prefs.getEndQuietHour();
	}
	
	/**
	 * Quiet time end minute
	 * (0-59 values)
	 */
	public int getEndMinute() {
		return prefs.getEndQuietMinute();
	}
	
	/**
	 * Method checks whether current time is within saved interval for quiet time.
	 * <br><b>Note</b>: Returned result is always false, if quiet time is disabled.
	 * @return True if current time is within parametrized interval, false otherwise.
	 */
	public boolean isInQuietTime() {
		boolean isInQuietTime = false;
		
		// With quiet time disabled the result is false whatever times are stored.
		if (prefs.isQuietTime()) {
			int startHour = prefs.getStartQuietHour();
			int startMinute = prefs.getStartQuietMinute();
			int endHour = prefs.getEndQuietHour();
			int endMinute = prefs.getEndQuietMinute();
			
			//setting start date
			Calendar startTime = Calendar.getInstance();
			// Only hour and minute are set. Date, seconds and milliseconds stay those of the
			// moment getInstance() ran, so start, end and now all fall on today.
			startTime.set(Calendar.HOUR_OF_DAY, startHour);
			startTime.set(Calendar.MINUTE, startMinute);
			
			//setting end date
			Calendar endTime = Calendar.getInstance();
			endTime.set(Calendar.HOUR_OF_DAY, endHour);
			endTime.set(Calendar.MINUTE, endMinute);
			
			//current time
			Calendar now = Calendar.getInstance();
			
			//start date is after current time while the interval spans midnight, so the start belongs to the previous day.
			if (startTime.after(now) && endTime.before(startTime)) {
				// Worked example, quiet time 23:00-07:00 at 02:00: start is today 23:00, after
				// now, and end 07:00 is before it, so start moves back to yesterday 23:00. At
				// 12:00 the same shift happens, but now is then past end 07:00, so the result is
				// false.
				startTime.add(Calendar.DAY_OF_YEAR, -1);
			}
			
			//end date is less than start date. This should be checked if quiet time is from previous day, so we have to set end date for the future.
			if (endTime.before(startTime)) {
				// At 23:30 no shift happened above, so end 07:00 is before start 23:00 and moves
				// to tomorrow. Now then lies between them. add() also rolls over months and years.
				endTime.add(Calendar.DAY_OF_YEAR, 1);
			}

			// Comparisons are strict, so an instant equal to start or end counts as outside. For
			// 13:00-15:00 neither shift applies, and 14:00 is inside.
			if (now.after(startTime) && now.before(endTime)) {
				isInQuietTime = true;
			}
		}
		
		return isInQuietTime;
	}
}
