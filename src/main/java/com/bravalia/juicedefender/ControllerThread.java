/*
 * Runs the controller's own message loop thread and keeps each managed radio (data 0, WiFi 1, 3G
 * 2, 4G 3, sync or background data 4) in the state chosen by the highest-ranked active cause.
 * run() builds a ServiceHandler on a Looper, and postMessage and postMessageDelayed queue numbered
 * messages to it while holding a short wake lock. setState writes one cause value into
 * service.timeTable[radio][index] and recomputes the deciding cause; a change to icon 1 or 2 calls
 * toggleRadio, which switches the matching system setting. updateStates, applyStates, the app,
 * location and third-party checks all feed causes through setState. Each system toggler compares
 * the live value with its stored "...on" key to notice user changes before restoring or applying a
 * value.
 */
package com.bravalia.juicedefender;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Thread that owns the controller's Looper and handler; onValueChanged is its ValueCallback entry
 * point, and most other methods are meant to run on this thread after run() has created the
 * handler.
 */
final class ControllerThread extends Thread implements ValueCallback {

	private static final String TAG = "JuiceDefender.Service";

    /**
     * Only decodeString reads this table: some entries link to the next position in a chain, and
     * others, at 18 plus twelve times a key, give the character codes it appends.
     */
    private final int[] decodeTable = {
    	455, 319, 25, 267, 168, 451, 143, 316, 115, 471, 109, 20, 203, 159, 279, 223, 0, 174, 100, 106,
    	36, 405, 171, 24, 255, 23, 419, 11, 349, 175, 36, 20, 23, 238, 313, 82, 316, 203, 187, 303,
    	33, 237, 109, 31, 208, 23, 64, 53, 36, 6, 465, 11, 439, 77, 77, 257, 33, 272, 33, 411,
    	35, 74, 4, 285, 32, 283, 115, 20, 453, 32, 10, 174, 26, 2, 37, 183, 2, 166, 120, 23,
    	393, 217, 8, 45, 31, 276, 128, 225, 74, 167, 99, 33, 110, 142, 55, 285, 87, 26, 112, 35,
    	72, 142, 74, 35, 399, 31, 163, 31, 4, 4, 328, 6, 6, 220, 107, 14, 191, 17, 290, 31,
    	175, 27, 441, 201, 326, 78, 80, 160, 21, 2, 170, 6, 434, 32, 12, 217, 268, 77, 73, 36,
    	344, 32, 105, 3, 187, 320, 175, 234, 58, 193, 110, 9, 186, 49, 176, 31, 159, 23, 244, 11,
    	99, 201, 67, 20, 6, 210, 26, 380, 36, 76, 31, 8, 214, 191, 52, 5, 60, 9, 331, 2,
    	322, 36, 241, 20, 242, 25, 78, 23, 27, 102, 285, 23, 129, 20, 278, 11, 280, 53, 45, 20,
    	58, 0, 199, 35, 40, 187, 133, 257, 5, 103, 66, 160, 39, 246, 35, 193, 242, 249, 42, 284,
    	33, 304, 83, 11, 133, 4, 9, 246, 78, 171, 11, 79, 6, 82, 65, 29, 351, 12, 436, 30,
    	222, 135, 23, 139, 6, 417, 94, 184, 181, 182, 174, 330, 56, 11, 121, 29, 431, 95, 114, 26,
    	117, 193, 286, 31, 458, 147, 23, 12, 467, 220, 47, 229, 35, 324, 0, 97, 36, 235, 29, 223,
    	23, 338, 51, 31, 5, 17, 214, 259, 92, 211, 29, 336, 321, 278, 97, 172, 40, 8, 104, 309,
    	13, 284, 86, 202, 11, 333, 118, 23, 49, 32, 230, 186, 193, 319, 20, 415, 10, 253, 104, 11,
    	56, 31, 469, 291, 20, 307, 23, 427, 31, 31, 46, 23, 232, 35, 155, 92, 32, 195, 35, 444,
    	20, 347, 102, 288, 36, 321, 141, 31, 11, 23, 141, 11, 69, 204, 75, 198, 255, 84, 322, 208,
    	10, 308, 103, 277, 34, 67, 105, 131, 10, 118, 174, 229, 301, 30, 230, 141, 287, 79, 57, 54,
    	9, 157, 20, 62, 247, 325, 241, 16, 152, 195, 101, 275, 141, 35, 364, 125, 330, 165, 261, 35,
    	314, 281, 103, 191, 154, 2, 259, 130, 11, 23, 382, 29, 274, 181, 111, 23, 131, 8, 326, 11,
    	201, 279, 221, 124, 240, 326, 117, 32, 107, 29, 309, 6, 84, 9, 8, 0, 25, 409, 116, 35,
    	119, 33, 7, 320, 34, 340, 94, 177, 74, 331, 112, 32, 263, 31, 225, 11, 43, 129, 35, 177,
    	239, 255, 87, 218, 115, 8, 1, 33, 51, 20, 3, 4, 429, 55, 194, 328, 264, 265, 9, 9,
    	200, 154, 94, 172, 171, 174, 13, 42, 150, 185, 216, 201, 47, 36, 125, 209, 120, 152, 85, 259,
    	85, 333, 30, 192, 140, 64, 157, 16, 74, 172, 147, 15,
    };
    
	/**
	 * Decodes a string by following the chain that starts at the first index,
	 * then the chain at the second index if that one is not above 12.
	 */
	final String decodeString(int first, int second)
	{
		// Each chain position pos holds a key at decodeTable[pos] and the next position at
		// decodeTable[pos + 1]; walking stops at the first link of 13 or less. The character for a
		// key is read from decodeTable[18 + key * 12]. Callers pass a second argument from 13
		// upwards to build the text from the first chain alone.
		StringBuilder sb = new StringBuilder();
		int pos = decodeTable[first];
		while (pos > 13)
		{
			sb.append(Character.toString((char) decodeTable[18 + decodeTable[pos] * 12]));
			pos = decodeTable[pos + 1];
		}
		if (second <= 12)
		{
			for (pos = decodeTable[second]; pos > 13; pos = decodeTable[pos + 1])
			{
				sb.append(Character.toString((char) decodeTable[18 + decodeTable[pos] * 12]));
			}
		}
		return sb.toString();
	}
    
    /**
     * Only the owning service is stored here; the handler and the wake lock are created later in
     * run(), on this thread.
     */
    ControllerThread(Service service)
	{
		this.service = service;
	}
    
    /**
     * Null until run() creates it on this thread; postMessage and postMessageDelayed sleep in 500
     * ms steps until it is set, so they must not be called from this thread before run() starts.
     */
    public Handler handler;
	
	/**
	 * Partial wake lock with reference counting turned off, created in run(); each post acquires
	 * it for 3 seconds so the device stays awake while the message is delivered.
	 */
	PowerManager.WakeLock wakeLock;
	
	/**
	 * Becomes true only at the end of initState; updateNotification does nothing while it is
	 * false.
	 */
	boolean running = false;
	
	/**
	 * Package name to label maps parsed by loadAppLists from the "appsen", "appsenoff" and
	 * "appsdis" lists; they are null while the apps feature is off, and computeAppModes and
	 * checkRunningApps read them without null checks.
	 */
	HashMap<String, String> appsEnabled;
	HashMap<String, String> appsEnabledOff;
	HashMap<String, String> appsDisabled;
	private HashMap<String, String> appsNoActivity;
	private HashMap<String, String> appsUntrained;
	/**
	 * Level last applied by checkRunningApps: 2 force-enable, 1 force-disable, 0 none, -1
	 * untrained app. initState sets 3, which no scan produces, so the first scan always counts as
	 * a change.
	 */
	private int appsState;
	private boolean appsActive = false;
	private boolean appsModeOn = false;
	private boolean appsModeOff = false;
	/**
	 * Package that decided appsState; resetting it to "" makes the next checkRunningApps run a
	 * full process scan.
	 */
	private String currentPackage = "";
	/**
	 * Polling period in ms for message 2; 0 stops checkRunningApps from rescheduling itself.
	 */
	private long appCheckInterval = 0;
	
	private PowerManager powerManager;
	
	boolean keyguardLocked = false;
	boolean syncPending = false;
	boolean mobileOn = false;
	boolean wimaxOn = false;
	/**
	 * initState sets -2 and toggleAutoSync treats -1 as "no connection yet", deferring an enable
	 * request through syncPending.
	 */
	int networkType = -1;
	int lastNetworkType = -1;
	boolean lastCellState = false;
	long lastCheckTime = 0;
	long lastConnectTime = 0;
	long lastDataTime = 0;
	long lastRadio3GTime = 0;
	long lastWifiTime = 0;
	long lastThreeGTime = 0;
	long lastWimaxTime = 0;
	/**
	 * initState sets 3; computeAppModes and loadAppLists treat 1 specially, so 3 only means "not
	 * 1" until another value arrives.
	 */
	int powerState;
	boolean screenOn;
	boolean nightRunning;
	boolean peakRunning = false;
	long busyTime = 0;
	boolean atHomeNetwork;
	boolean dataConnected;
	
	private long lastDataToggleTime = 0;
	private long lastWifiToggleTime = 0;
	private long lastWimaxToggleTime = 0;
	/**
	 * Lux reading from the light sensor; the default 3000 lux maps in adjustLightLevel to level
	 * (34771 - 10000) / 3 = 8257 out of 10000.
	 */
	float lightSensorValue = 3000.0f;
	private long lastLightLogTime = 0;

	private long nextLocationCheck = 0;
	private boolean screenDimmed = false;
	private boolean overlayShown = false;
	private long sunriseTime = 0;
	private long sunsetTime = 0;
	/**
	 * Brightness values below share a 0..10000 scale; adjustLightLevel blends the fast and slow
	 * averages toward brightnessTarget and passes the larger one on.
	 */
	int brightnessTarget = 1000;
	private int lightLevelPrev = 1000;
	private long lastBrightnessChangeTime = 0;
	private int lightSampleAge = 0;
	/**
	 * The -1000 starting values keep the first adjustBrightness call from being skipped as too
	 * small a change; applySettings sets them to 10000 and 0 to match a freshly built overlay.
	 */
	private int overlayBrightness = -1000;
	private int overlayDim = -1000;
	int brightnessSmoothFast = 1000;
	int brightnessSmoothSlow = 1000;
	long lastTickTime = System.currentTimeMillis();
	/**
	 * While positive, each adjustLightLevel tick counts it down and reschedules itself after 250
	 * ms; setLightSensorActive sets -1 when the sensor starts.
	 */
	int overlaySteps;
	/**
	 * Delay and threshold for the next traffic check, set together by applyStates before it calls
	 * scheduleTrafficCheck.
	 */
	long trafficCheckInterval;
	int trafficThreshold;
	private long nextCellCheck = 0;
	final Service service;

	/**
	 * Builds "longitude,latitude (accuracy m)" with degrees from Location.convert and the accuracy
	 * cut to whole meters; on any exception it logs a warning and returns "".
	 */
	static String formatLocation(Location loc)
	{
		try
		{
			return Location.convert(loc.getLongitude(), Location.FORMAT_DEGREES) + "," + Location.convert(loc.getLatitude(), Location.FORMAT_DEGREES) + " (" + (int)loc.getAccuracy() + "m)";
		}
		catch (Exception e)
		{
			PreferenceDatabase.logWarning(TAG, "Invalid location data!");
			return "";
		}
	}
	
	/**
	 * Each stored entry is "package;label": fields[0] becomes the key and fields[1] the value, and
	 * for a duplicate package the later entry wins.
	 */
	private static HashMap<String, String> parseMap(String key)
	{
		String[] apps = PreferenceDatabase.getStringArray(key);
		HashMap<String, String> map = new HashMap<String, String>();
		for (String pair : apps)
		{
			String[] fields = PreferenceDatabase.split(pair, ';');
			map.put(fields[0], fields[1]);
		}
		return map;
	}
	
	/**
	 * SSID key of the connected known network; while it is set, checkWifiLocation skips unforced
	 * checks, and updateWifiLocation returns early while it is null.
	 */
	String currentWifiSsid = null;
	KnownLocation currentKnownLocation = null;
	
	/**
	 * The same level selects the text colour from notificationColors and the image level of the
	 * row's icon.
	 */
	private void setWidgetRow(int level, int view, int icon, String text)
	{
		service.notificationView.setTextViewText(view, text);
		service.notificationView.setInt(view, "setTextColor", service.notificationColors[level]);
		service.notificationView.setInt(icon, "setImageLevel", level);
	}
	
	/**
	 * Errors are logged and swallowed so that one failing view does not stop updateNotification
	 * from setting the rest.
	 */
	private void setWidgetVisible(boolean visible, int view)
	{
		try
		{
			service.notificationView.setViewVisibility(view, visible ? View.VISIBLE : View.GONE);
		}
		catch (Exception e)
		{
			App.logError(e);
		}
	}
	
	/**
	 * Brightness and dim are in 1/10000 units, so 10000 becomes 1.0f and -10000 becomes -1.0f.
	 * Small changes are ignored: a combined difference of 200 or less is skipped, and one up to
	 * 800 is skipped unless 15 s have passed since the last change. Example: from (10000, 0) to
	 * (9500, 0) the difference is 500, so it applies only after 15 s. Returns true when the
	 * overlay was updated.
	 */
	private final boolean adjustBrightness(int brightness, int dim, long currentTime)
	{
		int diff = Math.abs(brightness - overlayBrightness) + Math.abs(dim - overlayDim);
		if (diff <= 200 || diff <= 800 && currentTime - lastBrightnessChangeTime <= 15000)
		{
			return false;
		}
		
		service.overlayParams.screenBrightness = brightness * 0.0001f;
		service.overlayParams.dimAmount = dim * 0.0001f;
		lastBrightnessChangeTime = currentTime;
		service.windowManager.updateViewLayout(service.overlayView, service.overlayParams);
		overlayBrightness = brightness;
		overlayDim = dim;
		return true;
	}
	
	/**
	 * Dispatches an enabled state to the radio's switch, where 1 turns the radio off and 2 turns
	 * it on.
	 */
	private void toggleRadio(int radioType, int enabledState)
	{
		switch (radioType)
		{
			case 0: toggleData(enabledState); break;
			case 1:
				// Stored "wifion" is compared first, so repeating the same request does nothing.
				if (PreferenceDatabase.getInt("wifion") != enabledState)
				{
					// Two toggles less than 3 s apart make this thread sleep 1.5 s before the
					// second.
					if (service.lastCheckTime - lastWifiToggleTime < 3000)
					{
						PreferenceDatabase.logWarning(TAG, "Throttling WiFi toggle");
						SystemClock.sleep(1500);
					}
					// The state is stored before switching; on failure it is reset to 0, which
					// matches neither 1 nor 2, so the next request is not skipped.
					PreferenceDatabase.put("wifion", enabledState);
					PreferenceDatabase.put("wifipersist", enabledState);
					int i = 0;
					// setWifiEnabled is tried up to three times, sleeping 2.5 s after the first
					// failure and 5 s after the second.
					while (!service.wifiManager.setWifiEnabled(enabledState != 1) && i < 2)
					{
						SystemClock.sleep(++i * 2500);
						PreferenceDatabase.logWarning(TAG, "Error " + Service.enablingString(enabledState) + " WiFi, retrying...");
					}
					if (i == 2)
					{
						// After giving up, the radio gets error cause 19 with value 5, and message
						// 12 with radio 1 and index 19 is queued for 10 s later.
						PreferenceDatabase.put("wifion", 0);
						PreferenceDatabase.put("wifipersist", 0);
						setState(true, 1, 19, 5, null);
						PreferenceDatabase.logError(TAG, "Error " + Service.enablingString(enabledState) + " WiFi, giving up");
						updateNotification();
						handler.sendMessageDelayed(handler.obtainMessage(12, 1, 19), 10000);
					}
					else
					{
						PreferenceDatabase.logInfo(TAG, "WiFi " + Service.enabledString(enabledState));
						lastWifiToggleTime = service.lastCheckTime;
						// lastWifiTime marks only enabling, while lastWifiToggleTime, which the
						// throttle reads, marks both directions.
						if (enabledState == 2) lastWifiTime = service.lastCheckTime;
						PreferenceDatabase.recordStatEdge(PreferenceDatabase.statWifi, (enabledState == 1), service.lastCheckTime);
					}
				}
				break;
			case 2: toggle3G(enabledState); break;
			case 3: toggle4G(enabledState); break;
			// Radio 4 means background data when backgroundDataControl is set, otherwise AutoSync.
			case 4: if (service.backgroundDataControl) toggleBackgroundData(enabledState, false); else toggleAutoSync(enabledState, false); break;
		}
	}
	
    /**
     * The argument runs from 0 to 10000; updateSunTimes passes 0 at night and adjustLightLevel
     * passes the smoothed light level. Results go to adjustBrightness in 1/10000 units.
     */
    private final void updateBrightness(int darkPercentage, long currentTime)
    {
    	if (service.brightnessDimmer)
    	{
    		// Dimmer mode changes only the dim amount and passes brightness -10000, which becomes
    		// -1.0f. Example: argument 10000 with brightnessMax 100 gives 0.0001 * 10000 = 1, and
    		// 1 to any power is 1, so linear is 0 and nothing is dimmed.
    		double linear = 1 - Math.pow(0.0001 * (darkPercentage * service.brightnessMax / 100 + (10000 - darkPercentage) * (100 + service.brightnessMin) / 100), service.brightnessMid);
    		// Clamping to 0..0.8 and then raising to 0.6 caps the dim amount at about 0.875, or
    		// 8747 in 1/10000 units.
    		if (linear < 0.0) linear = 0; else if (linear > 0.8) linear = 0.8;
    		double curve = Math.pow(linear, 0.6);
    		adjustBrightness(-10000, (int)(10000 * curve), currentTime);
    	}
		else if (service.brightnessEnabled)
		{
			// A negative brightnessMin can push the percentage below 0; that part then becomes dim
			// instead of brightness. Example: min -20, max 100 and argument 0 give -2000, so
			// linear is -0.2.
			int percentage = (darkPercentage * (service.brightnessMax - service.brightnessMin) / 100 + 100 * service.brightnessMin);
			double linear = percentage < 0 ? 0.0001 * percentage : Math.pow(0.0001 * percentage, service.brightnessMid);
			double clamped;
			// Only values in 0..1 feed the brightness curve, while the unclamped linear value
			// feeds dim.
			if (linear > 1) clamped = 1.0; else if (linear < 0) clamped = 0.0; else clamped = linear;
			double curve = Math.pow(clamped, 1.5);
			// Brightness stays between 1500 and 10000: curve 0 gives 1500 and curve 1 gives 1500 +
			// 8500 = 10000.
			int brightness = 1500 + (int)(10000 * curve) * 85 / 100;
			// Dim is nonzero only for a negative linear value; -0.2 gives 0.2^0.6 ≈ 0.381, or
			// 3807.
			double dim = -linear;
			if (dim < 0) dim = 0; else if (dim > 0.8) dim = 0.8;
			dim = Math.pow(dim,0.6);
			adjustBrightness(brightness, (int)(10000 * dim), currentTime);
		}
	}
    
    private void toggle3G(int enabledState)
	{
		// Works only when service.threeGWorks is set and the stored "3gon" differs from the
		// request.
		if (service.threeGWorks && PreferenceDatabase.getInt("3gon") != enabledState)
		{
			// During a call nothing is stored, so a later request is tried again.
			if (service.telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
				PreferenceDatabase.logInfo(TAG, "Phone off hook, 3G toggling skipped");
			else
			{
				PreferenceDatabase.put("3gon", enabledState);
				PreferenceDatabase.put("3gpersist", enabledState);
				// Enabling requests service.fourGNetworkType and disabling requests
				// service.dataNetworkType, through a broadcast that another component handles.
				service.sendBroadcast(new Intent("com.bravalia.juicedefender.system.action.TOGGLE_3G").putExtra("mode",
					enabledState != 1 ? service.fourGNetworkType : service.dataNetworkType));
				service.statsDirty = true;
				lastDataTime = 0;
				lastRadio3GTime = service.lastCheckTime;
			}
		}
	}
	
	private void toggle4G(int enabledState)
	{
		// Unsupported WiMax or an unchanged stored "4gon" returns at once.
		if (!service.fourGWorks || PreferenceDatabase.getInt("4gon") == enabledState) return;
		
		if (service.lastCheckTime - lastWimaxToggleTime < 3000)
		{
			PreferenceDatabase.logWarning(TAG, "Throttling WiMax toggle");
			SystemClock.sleep(1500);
		}
		PreferenceDatabase.put("4gon", enabledState);
		PreferenceDatabase.put("4gpersist", enabledState);
		// On failure both stored keys go back to 0 and radio 3 gets error cause 19 with value 5,
		// with message 12 queued for 10 s later, as for WiFi.
		if (!DeviceUtil.setWimaxEnabled(enabledState != 1))
		{
			PreferenceDatabase.logError(TAG, "Error " + Service.enablingString(enabledState) + " 4G radio!");
			PreferenceDatabase.put("4gon", 0);
			PreferenceDatabase.put("4gpersist", 0);
			setState(true, 3, 19, 5, null);
			updateNotification();
			handler.sendMessageDelayed(handler.obtainMessage(12, 3, 19), 10000);
		}
		else
		{
			PreferenceDatabase.logInfo(TAG, "WiMax " + Service.enabledString(enabledState));
			lastWimaxToggleTime = service.lastCheckTime;
			if (enabledState == 2) lastWimaxTime = service.lastCheckTime;
			PreferenceDatabase.recordStatEdge(PreferenceDatabase.statMobile, (enabledState == 1), service.lastCheckTime);
		}
	}

	/**
	 * A live setting that differs from the last value written here counts as a user change and
	 * becomes the new baseline in "bgdatasys". When restoring, it returns after adopting such a
	 * change.
	 */
	private void toggleBackgroundData(int enabledState, boolean restore)
	{
		int state = service.connectivityManager.getBackgroundDataSetting() ? 2 : 1;
		if (state != PreferenceDatabase.getInt("bgdataon"))
		{
			PreferenceDatabase.logInfo(TAG, "User had " + Service.enabledString(state) + " background data");
			PreferenceDatabase.put("bgdatasys", state);
			PreferenceDatabase.put("bgdataon", state);
			if (restore) return;
		}
		// If the baseline is off (1), the setting is only changed when restoring.
		if (PreferenceDatabase.getInt("bgdatasys") == 1 && !restore) return;
		if (restore) enabledState = PreferenceDatabase.getInt("bgdatasys");
		PreferenceDatabase.put("bgdataon", enabledState);
		PreferenceDatabase.put("bgdatapersist", enabledState);
		if (enabledState != state)
		{
			// Settings.Secure "background_data" is written 1 for on and 0 for off, followed by the
			// matching broadcast when the write succeeds.
			boolean result = Settings.Secure.putInt(service.contentResolver, "background_data",
				(enabledState != 1 ? 1 : 0));
			if (result) {
				PreferenceDatabase.logInfo(TAG, "Background data " + Service.enabledString(enabledState, restore));
				service.sendBroadcast(new Intent("android.net.conn.BACKGROUND_DATA_SETTING_CHANGED"));
			}
			else
			{
				PreferenceDatabase.logError(TAG, "Error toggling background data");
				return;
			}
		}
	}
    
	/**
	 * service.dataLength selects the switching method, 1 to 5, and any other value returns false.
	 * Before disabling, the method is stored in "datalp" so applySettings can later re-enable data
	 * the same way if the method changes.
	 */
	private final boolean toggleMobileData(boolean enabledState)
	{
		if (!enabledState) PreferenceDatabase.put("datalp", service.dataLength);
		if (service.dataLength == 1) return DeviceUtil.setTelephonyDataEnabled(enabledState);
		if (service.dataLength == 2) return DeviceUtil.invokeSetMobileData(service.connectivityManager, enabledState);
		if (service.dataLength == 3) return DeviceUtil.setJuiceApnState(service.contentResolver, enabledState);
		
		if (service.dataLength == 4)
		{
			boolean result = setMobileData(enabledState);
			// The airplane statistic records true when data is being turned off by this method.
			if (result) PreferenceDatabase.recordStatEdge(PreferenceDatabase.statAirplane, !enabledState, service.lastCheckTime);
			return result;
		}
		if (service.dataLength == 5)
		{
			// Method 5 maps enabling data to airplane state 1 (off) and disabling data to 2 (on),
			// and reports success without checking.
			toggleAirplaneMode(enabledState ? 1 : 2, false);
			return true;
		}
		return false;
	}
	
	/**
	 * Refreshes the notification and the widgets
	 */
	final void updateNotification()
	{
		// Level 3 means a forced state from third-party enable apps or a force-enable app, 2 a
		// permanent warning, 1 a temporary warning and 0 none; the level, plus 10 for each
		// App.edition, becomes the icon level shared by the notification and the widgets.
		if (!running) return;
		boolean forced = ((service.thirdPartyEnableApps && !service.thirdPartyDisableApps) ||
			(service.appsEnabled && appsState == 2));
		int level = 0;
		boolean permanentWarning = true;
		boolean temporaryWarning = false;
		// Radios 0 to 3 count. Icon 1 or 4 gives a temporary warning, except code 12 outside 3G;
		// level 2 stays possible only while no radio has code 12 or a nonzero code with another
		// icon.
		for (int i = 0; i <= 3; i++)
		{
			if ((service.statusIcons[i] == 1 || service.statusIcons[i] == 4) &&
				(i == 2 || service.statusCodes[i] != 12))
			{
				temporaryWarning = true;
			}
			else if (service.statusCodes[i] == 12 || (service.statusCodes[i] != 0 &&
				service.statusIcons[i] != 1 && service.statusIcons[i] != 4)) permanentWarning = false;
		}
		if (forced) level = 3;
		else if (permanentWarning) level = 2;
		else if (temporaryWarning) level = 1;
		int widgetLevel = level + 10 * App.edition;
		
		// notificationMode 0 posts nothing; mode 2 fills the custom view (id 8941) and mode 1 a
		// plain text notification (id 8942).
		if (service.notificationMode != 0 && service.notification != null)
		{
			service.notification.when = service.lastCheckTime;
			service.notification.ledARGB = (level == 3 ? Color.GREEN : level == 2 ? Color.RED : level == 1 ? Color.CYAN : Color.WHITE);
			service.notification.iconLevel = widgetLevel;
						
			// Mode picks the label, background, text and intent: 0 if data, WiFi or 4G has value 2
			// at index 14; 1 if one has 1 there; 2 for a permanent warning with notifyEnable; 3
			// with notifyDisable when the current network's radio is managed; otherwise 4.
			int mode = (service.timeTable[0][14] == 2 || service.timeTable[1][14] == 2 ||
				service.timeTable[3][14] == 2 ? 0 : (service.timeTable[0][14] == 1 || 
				service.timeTable[1][14] == 1 ||
				service.timeTable[3][14] == 1 ? 1 : (level == 2 && service.notifyEnable ? 2 :
				service.notifyDisable && ((networkType == 0 && service.dataEnabled) ||
				(networkType == 1 && service.wifiEnabled) ||
				(networkType == 6 && service.fourGEnabled)) ? 3 : 4)));
			if (service.notificationMode == 2)
			{
				service.notificationView.setInt(R.id.widget_icon, "setImageLevel", widgetLevel);
				if (service.dataEnabled)
					setWidgetRow(service.statusIcons[0], R.id.widget_data, R.id.widget_data_icon, service.statusNames[0]);
				if (service.wifiEnabled)
					setWidgetRow(service.statusIcons[1], R.id.widget_wifi, R.id.widget_wifi_icon, service.statusNames[1]);
				if (service.threeGEnabled)
					setWidgetRow(service.statusIcons[2], R.id.widget_3g, R.id.widget_3g_icon, service.statusNames[2]);
				if (service.fourGEnabled)
					setWidgetRow(service.statusIcons[3], R.id.widget_4g, R.id.widget_4g_icon, service.statusNames[3]);
				// statsLevel is in hundredths: 253 shows "x2.53", and 100 or less shows "N/A".
				service.notificationView.setTextViewText(R.id.widget_state,
					service.statsLevel <= 100 ? "N/A" : "x" + (service.statsLevel / 100) + "." + ((service.statsLevel / 10) % 10) + (service.statsLevel % 10));
				setWidgetVisible((service.locationEnabled &&
					service.timeTable[1][15] == 1) || (service.location4GEnabled && service.timeTable[3][15] == 1),
					R.id.layout_location);
				
				// Row of timeTable whose causes drive the action icons: data when it is managed,
				// else WiFi, 4G, 3G, falling back to 0.
				final int dataType = (!service.dataEnabled ? service.wifiEnabled ? 1 :
					service.fourGEnabled ? 3 : service.threeGEnabled ? 2 : 0 : 0);
				
				setWidgetVisible((service.screenEnabled &&
					service.timeTable[dataType][6] == 2),
					R.id.layout_screenaction);
				setWidgetVisible((service.appsEnabled &&
					service.timeTable[dataType][7] == 1),
					R.id.layout_appaction1);
				setWidgetVisible((service.appsEnabled &&
					service.timeTable[dataType][7] == 2),
					R.id.layout_appaction2);
				setWidgetVisible((service.peakEnabled &&
					service.timeTable[dataType][5] == 2),
					R.id.layout_bandwidth);
				setWidgetVisible((service.trafficEnabled &&
					service.timeTable[dataType][9] > 0),
					R.id.layout_traffic);
				setWidgetVisible((service.batteryEnabled &&
					service.timeTable[dataType][4] == 1),
					R.id.layout_battery);
				setWidgetVisible(((service.chargerUsbEnabled || service.chargerAcEnabled) &&
					service.timeTable[dataType][4] == 2),
					R.id.layout_charger);
				setWidgetVisible((service.nightEnabled &&
					service.timeTable[dataType][3] == 1),
					R.id.layout_ringer);
				
				setWidgetVisible((service.scheduleEnabled &&
					service.timeTable[dataType][2] == 2),
					R.id.layout_schedule);
				
				service.notificationView.setInt(R.id.widget_tablet, "setText", service.statusLabelRes[mode]);
				service.notificationView.setInt(R.id.widget_tablet, "setBackgroundResource", service.statusIconRes[mode]);
				service.notification.contentIntent = service.notificationIntents[mode];
	            service.notificationManager.notify(8941, service.notification);
			}
			else if (service.notificationMode == 1)
			{
	            StringBuilder sb = new StringBuilder();
	            if (service.dataEnabled)
	            {
	            	sb.append("Data");
	                sb.append(Service.stateSuffixes[service.statusIcons[0]]);
	            	sb.append(" (");
	            	sb.append(service.statusNames[0]);
	            	sb.append(")");
	            	if (service.wifiEnabled) sb.append(", ");
	            }
	            if (service.wifiEnabled)
	            {
	            	sb.append("WiFi");
	                sb.append(Service.stateSuffixes[service.statusIcons[1]]);
                    sb.append(" (");
                    sb.append(service.statusNames[1]);
                    sb.append(")");
	            }
	            // With neither data nor WiFi managed, the title falls back to a fixed text.
	            if (sb.length() == 0) sb.append("JuiceDefender enabled");
	        	String title = sb.toString();
	        	sb.setLength(0);
	            sb.append(service.getString(service.statusTextRes[mode]));
	            if (sb.length() > 0) sb.append("/");
	            // Collects the labels of indices 20 down to 2 that are active for data or WiFi,
	            // each followed by "/", e.g. "text/label20/label7/".
	            for (int i = 20; i >= 2; i--)
	            {
	                if (service.timeTable[0][i] + service.timeTable[1][i] > 0)
	                {
	                	sb.append(service.labels[i]);
	                	sb.append("/");
	                }
	            }
	            // Removes the trailing "/" left by the loop.
	            if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
	            if (service.statsLevel > 100) sb.append(" - x" + (service.statsLevel / 100) + "." + ((service.statsLevel / 10) % 10) + (service.statsLevel % 10));
				service.notification.setLatestEventInfo(service, title, sb.toString(), service.notificationIntents[mode]);
	            service.notificationManager.notify(8942, service.notification);
			}
		}
		
		// Widgets read their state from these preferences after the update broadcast.
		if (PreferenceDatabase.getBoolean("widgetpresent") || PreferenceDatabase.getBoolean("widget2present"))
		{
			PreferenceDatabase.put("wicon", widgetLevel);
			PreferenceDatabase.put("wdata", service.statusIcons[0]);
			// The cause shows WiFi's name when WiFi is managed and data is held by code 12.
			PreferenceDatabase.put("wcause", (service.wifiEnabled && service.statusCodes[0] == 12 ? service.statusNames[1] : service.statusNames[0]));
			PreferenceDatabase.put("wwifi", service.statusIcons[1]);
			PreferenceDatabase.put("w3g", service.statusIcons[2]);
			PreferenceDatabase.put("w4g", service.statusIcons[3]);
			service.sendBroadcast(service.widgetUpdateIntent);
		}
		if (PreferenceDatabase.getBoolean("datawidgetpresent"))
		{
			service.sendBroadcast(service.dataWidgetUpdateIntent);
		}
	}

	/**
	 * Schedules the next location check, later the farther away
	 * the nearest known location is.
	 */
	final void scheduleLocationDelay(float locationDiff)
	{
		// Distance is clamped to 2000..20000 and mapped linearly to a delay of 1 to 30 minutes:
		// 2000 gives 60000 ms, 11000 gives 60000 + 870000 = 930000 ms, 20000 gives 1800000 ms.
		if (locationDiff > 20000)
			locationDiff = 20000;
		if (locationDiff < 2000)
			locationDiff = 2000;
		nextLocationCheck = (long) (60000.0f + 1.74E06f *
			((locationDiff - 2000) / 18000.0f));
		nextLocationCheck += service.lastCheckTime;
	}

	/**
	 * Compares stored timestamps with service.lastCheckTime under keys built by decodeString,
	 * possibly writes a new value, and then stops any running background task.
	 */
	@Override
	public final void onValueChanged(int v)
	{
		long newValue = v;
		// Limit is a stored timestamp plus 259200000 ms, which is three days.
		long limit = PreferenceDatabase.getLong(new StringBuilder(decodeString(0, 18)).append("c").toString()) + 259200000L;
		switch (v)
		{
			// Value 5 moves the new value to seven days (604800000 ms) ahead, stores the current
			// time under a second key and false under a third.
			case 5:
				newValue = service.lastCheckTime + 604800000L;
				PreferenceDatabase.put(new StringBuilder(decodeString(0, 14)).append("c").toString(), Long.valueOf(service.lastCheckTime));
				PreferenceDatabase.put(decodeString(1, 17), false);
				break;
		}
		// The key checked here is written by initState with a value from 0 to 3; for 0 the limit
		// moves back seven days and the new value becomes 12.
		if (PreferenceDatabase.getLong(decodeString(10, 13)) == 0)
		{
			limit -= 604800000L;
			newValue = 12;
		}
		// Written only when the limit has passed or the new value lies in the future.
		if (limit < service.lastCheckTime || newValue > service.lastCheckTime)
			PreferenceDatabase.put(decodeString(0, 16), Long.valueOf(newValue));
		if (service.backgroundTask != null)
		{
			service.backgroundTask.stop();
			service.backgroundTask = null;
		}
	}
	
	/**
	 * Replaces any pending message with the same code, so each code has at most one pending
	 * message and the newest delay wins.
	 */
	public final void postMessageDelayed(int what, long delay)
	{
        while (handler == null)
        {
        	PreferenceDatabase.logWarning(TAG, "Thread not ready yet!");
            android.os.SystemClock.sleep(500);
        }
        handler.removeMessages(what);
		handler.sendEmptyMessageDelayed(what, delay);
		wakeLock.acquire(3000);
	}

	final void toggleAirplaneMode(int enabledState, boolean restore)
	{
		// Airplane state uses the same 1 off, 2 on values as the radios.
		int state = (Settings.System.getInt(service.contentResolver, Settings.System.AIRPLANE_MODE_ON, 0) == 1 ? 2 : 1);
		// A live value that differs from "airplaneon" counts as a user change and becomes the
		// baseline in "airplanesys"; when restoring it returns after adopting that change.
		if (state != PreferenceDatabase.getInt("airplaneon"))
		{
			PreferenceDatabase.logInfo(TAG, "User had " + Service.enabledString(state) + " airplane mode");
			PreferenceDatabase.put("airplaneon", state);
			PreferenceDatabase.put("airplanesys", state);
			if (restore) return;
		}
		// If the user had airplane mode on, it is left alone unless restoring.
		if (PreferenceDatabase.getInt("airplanesys") == 2 && !restore) return;
		if (restore) enabledState = PreferenceDatabase.getInt("airplanesys");
		PreferenceDatabase.put("airplaneon", enabledState);
		PreferenceDatabase.put("airplanepersist", enabledState);
		if (enabledState != state)
		{
			Settings.System.putInt(service.contentResolver, Settings.System.AIRPLANE_MODE_ON,
				enabledState == 2 ? 1 : 0);
			PreferenceDatabase.logInfo(TAG, "Airplane mode " + Service.enabledString(enabledState, restore));
			service.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", (enabledState == 2)));
			
			// Outside tablet mode, data and 3G get cause 17 with value 4 while airplane mode is on
			// and 0 when it is off.
			if (!service.tabletAirplane)
	        {
				updateStates(
					/* data */ service.dataEnabled,
					/* wifi */ false,
					/* threeG */ service.threeGEnabled,
					/* fourG */ false,
					/* sync */ false,
					17, (enabledState == 2 ? 4 : 0), null);
				// WiFi and 4G follow only when the stored airplane radios list includes them;
				// their stored state is set to 1 while airplane mode is on and back to the saved
				// system state afterwards.
				if (PreferenceDatabase.getBoolean("airplanewifi"))
				{
					PreferenceDatabase.put("wifion", enabledState == 2 ? 1 : PreferenceDatabase.getInt("wifisys"));
					setState(
						service.wifiEnabled,
						1,
						17, (enabledState == 2 ? 4 : 0), null);
				}
				if (PreferenceDatabase.getBoolean("airplane4g"))
				{
					PreferenceDatabase.put("4gon", enabledState == 2 ? 1 : PreferenceDatabase.getInt("4gsys"));
					setState(
						service.fourGEnabled,
						3,
						17, (enabledState == 2 ? 4 : 0), null);
				}
			}
		}
		// The statistic edge is recorded on every call, including restores that change nothing.
		PreferenceDatabase.recordStatEdge(PreferenceDatabase.statAirplane, (enabledState == 2), service.lastCheckTime);
	}

	/**
	 * Re-schedules the clock app check when nothing changed, otherwise
	 * sets the alarm for the new clock app state.
	 */
	final void checkClockApp(long delay)
	{
		// Removes a pending message 30 first so only this call schedules the next check.
		handler.removeMessages(30);
		boolean clockRunning = false;
		for (Iterator iterator = service.activityManager.getRunningAppProcesses().iterator(); iterator.hasNext();)
		{
			ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) iterator.next();
			// Only processes with importance 100 or less whose names appear in
			// Service.ignoredAlarmApps count.
			if (info.importance <= 100 && Service.ignoredAlarmApps.contains(info.processName))
			{
				clockRunning = true;
				break;
			}
		}
		if (clockRunning != nightRunning)
		{
			PreferenceDatabase.logInfo(TAG, "Clock app is " + (clockRunning ? "" : "not ") + "running");
			// A changed state sets an RTC alarm five minutes ahead with the night start or night
			// stop intent.
			service.alarmManager.set(AlarmManager.RTC, service.lastCheckTime + 300000L,
				clockRunning ? service.nightStartIntent : service.nightStopIntent);
		}
		else if (delay > 0L)
		{
			// An unchanged state checks again with the delay doubled up to 180000 ms: 30000, then
			// 60000, 120000, 180000.
			postMessageDelayed(30, Math.min(delay << 1, 180000L));
		}
	}

	/**
	 * Resets all states and starts controlling the radios
	 */
	final void initState(boolean screenOff)
	{
		// Clears pending messages 0..20 and cancels every alarm this class schedules before
		// settings and tables are rebuilt.
		removeAllMessages();
		service.lastCheckTime = System.currentTimeMillis();
		service.alarmManager.cancel(service.wifiAutoDisableIntent);
		service.alarmManager.cancel(service.wimaxAutoDisableIntent);
		service.alarmManager.cancel(service.wifiAutoDisableClearIntent);
		service.alarmManager.cancel(service.wimaxAutoDisableClearIntent);
		service.alarmManager.cancel(service.lockTimeoutIntent);
		service.alarmManager.cancel(service.keyguardTimeoutIntent);
		service.alarmManager.cancel(service.nightStartIntent);
		service.alarmManager.cancel(service.nightStopIntent);
		service.alarmManager.cancel(service.batteryCheckIntent);
		service.alarmManager.cancel(service.delayedDisableIntent);
		service.alarmManager.cancel(service.temperatureIntent);
		service.alarmManager.cancel(service.threeGTimeoutIntent);
		applySettings(false);
		// Clears all 21 cause slots for the five radios and resets their deciding code to 0 and
		// their name to labels[1].
		for (int radio = 0; radio < 5; radio++)
		{
			for (int index = 0; index < 21; index++)
			{
				service.timeTable[radio][index] = 0;
			}
			service.statusNames[radio] = service.labels[1];
			service.statusCodes[radio] = 0;
		}
		service.labels[7] = "Apps";
		// Cause 20 with value 4 marks every managed radio at the highest index; value 4 is neither
		// 1 nor 2, so setState switches nothing.
		updateStates(service.dataEnabled, service.wifiEnabled || service.locationEnabled,
			service.threeGEnabled, service.fourGEnabled, service.syncEnabled, 20, 4, null);
		updateNotification();
		if (service.locationEnabled) checkWifiLocation(true);
		if (service.dataEnabled || service.threeGEnabled) postMessage(20);
		if (service.wifiEnabled) postMessage(21);
		if (service.fourGEnabled) postMessage(22);
		if (service.backgroundDataControl) postMessage(25);
		else if (service.syncEnabled) postMessage(23);
		postMessage(24);
		// Cause 18 records the system state: data, 3G and sync get 4 when it was off, while WiFi
		// and 4G get 1, which makes setState turn them off.
		setState(service.dataEnabled, 0, 18, PreferenceDatabase.getInt("datasys") == 1 ? 4 : 0, null);
		setState(service.wifiEnabled || service.locationEnabled, 1, 18, PreferenceDatabase.getInt("wifisys") == 1 ? 1 : 0, null);
		setState(service.fourGEnabled, 3, 18, PreferenceDatabase.getInt("4gsys") == 1 ? 1 : 0, null);
		setState(service.threeGEnabled, 2, 18, PreferenceDatabase.getInt("3gsys") == 1 ? 4 : 0, null);
		setState(service.syncEnabled, 4, 18, PreferenceDatabase.getInt("syncsys") == 1 ? 4 : 0, null);
		checkThirdPartyApps();
		service.getString(2131427360);
		// Looks up classes, methods and a field by names from decodeString, takes the text of the
		// first element of the fetched array and hashes it. Any exception only logs a warning and
		// leaves the stored value unchanged.
		try
		{
			Class lookupClass = Class.forName(decodeString(2, 3));
			Object lookupName = Service.class.getMethod(decodeString(5, 8), (Class[]) null).invoke(service, (Object[]) null);
			Class targetClass = Class.forName(new StringBuilder(decodeString(2, 4)).append(decodeString(6, 18)).toString());
			Method targetGetter = lookupClass.getMethod(decodeString(5, 6), (Class[]) null);
			String lookupMethodName = decodeString(5, 7);
			Method lookupMethod = targetClass.getMethod(lookupMethodName, new Class[] { String.class, int.class });
			Object target = targetGetter.invoke(service, (Object[]) null);
			Field arrayField = Class.forName(new StringBuilder(decodeString(2, 4)).append(decodeString(7, 18)).toString())
				.getField(decodeString(9, 13));
			Method textMethod = Class.forName(decodeString(2, 11)).getMethod(decodeString(12, 18), (Class[]) null);
			// The hash minus 65535 is XORed with the constant before hex formatting; a string
			// shorter than the index chosen below throws and ends up in the catch.
			String hash = Integer.toHexString(0xb94373a
				^ ((String) textMethod.invoke(((Object[]) arrayField.get(lookupMethod.invoke(target, new Object[] { lookupName, 16704 })))[0], (Object[]) null))
				.hashCode() - 65535);
			// Index runs from 1 to 6, chosen by "mainlastrun" modulo 6; the stored value, the
			// absolute remainder modulo 4, lies in 0..3.
			int index = 1 + (int) (PreferenceDatabase.getLong("mainlastrun") % 6L);
			int offset = (service.sensorLevels[index] - index) / index;
			PreferenceDatabase.put(decodeString(10, 13),
				Long.valueOf(Math.abs((Long.parseLong(String.valueOf(hash.charAt(index)), 16) - offset) % 4L)));
		}
		catch (Exception e)
		{
			PreferenceDatabase.logWarning(TAG, "Service ping problem");
		}
		// Cause 1 gets value 1 for managed radios outside the base set, plus sync when syncPing is
		// set, and value 2 for radios in it.
		updateStates(service.dataEnabled && !service.baseData, service.wifiEnabled && !service.baseWifi,
			service.threeGEnabled && !service.baseThreeG, service.fourGEnabled && !service.baseFourG,
			service.syncEnabled && !service.baseSync || service.syncPing, 1, 1, null);
		updateStates(service.dataEnabled && service.baseData, service.wifiEnabled && service.baseWifi,
			service.threeGEnabled && service.baseThreeG, service.fourGEnabled && service.baseFourG,
			service.syncEnabled && service.baseSync, 1, 2, null);
		// Message 53 fires between 5 and 49 minutes later, spread by the current second count
		// modulo 45.
		postMessageDelayed(53, 300000L + 60000L * (service.lastCheckTime / 1000L % 45L));
		nightRunning = false;
		screenDimmed = false;
		overlayShown = false;
		dataConnected = false;
		// Sentinel values here make the first screen, power and app checks register as changes.
		screenOn = !screenOff;
		powerState = 3;
		appsState = 3;
		postMessage(114);
		keyguardLocked = service.keyguardManager.inKeyguardRestrictedInputMode();
		postMessage(screenOff ? 100 : 102);
		networkType = -2;
		postMessageDelayed(3, 3000L);
		postMessageDelayed(52, 4000L);
		if (service.backgroundTask != null)
		{
			service.backgroundTask.stop();
			service.backgroundTask = null;
		}
		if (service.sunTimesEnabled) postMessageDelayed(121, 10000L);
		// Set last, so the updateNotification calls made above return without effect while running
		// is still false.
		running = true;
	}

	/**
	 * Sets a state value for one radio and switches the radio when
	 * the effective state changes.
	 * Indices: 7 - apps, 11 - WiFi handover, 13 - 3rd party apps,
	 * 15 - location, 17 - airplane mode, 18 - system state, 19 - error
	 */
	protected final void setState(boolean enabled, int radio, int index, int value, String label)
	{
		// statusCodes holds the index now deciding the radio, and only an index at or above it can
		// change it. A positive value takes over; a value of 0 or less hands control to the
		// highest lower index with a positive value. Example: data with 4 at index 18 and 2 at
		// index 7 shows icon 4; setting index 18 to 0 finds index 7, icon 2, and switches data on.
		if (!enabled) return;
		
		service.timeTable[radio][index] = value;
		if (label != null) service.labels[index] = label;
		
		if (index >= service.statusCodes[radio])
		{
			int oldStatus = service.statusIcons[radio];
			if (value <= 0)
			{
				for (int i = index - 1; i >= 0; i--)
				{
					if (service.timeTable[radio][i] > 0)
					{
						service.statusCodes[radio] = i;
						service.statusIcons[radio] = service.timeTable[radio][i];
						service.statusNames[radio] = service.labels[i];
						break;
					}
				}
			}
			else
			{
				service.statusCodes[radio] = index;
				service.statusIcons[radio] = value;
				service.statusNames[radio] = service.labels[index];
			}
			if (service.statusIcons[radio] != oldStatus)
			{
				// Only icons 1 and 2 switch the radio; other values such as 3, 4 and 5 only mark
				// the state.
				if (service.statusIcons[radio] == 1) { toggleRadio(radio, 1); }
				else if (service.statusIcons[radio] == 2)
				{
					toggleRadio(radio, 2);
					// Enabling clears the traffic causes at indices 8 and 9.
					service.timeTable[radio][9] = 0; service.timeTable[radio][8] = 0;
				}
			}
		}
		// Message 1 is pushed back 2 s on every call, so a burst of calls leads to one delivery.
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, 2000);
	}

	/**
	 * Applies a state to the selected radios; data, 3G and 4G get a
	 * temporary state while WiFi connects or disconnects.
	 */
	final void updateStates(boolean data, boolean wifi, boolean threeG, boolean fourG, boolean sync, int id, int state, String label)
	{
		// WiFi is set first so the data, 3G and 4G checks see the new WiFi icon; its previous icon
		// is kept to notice WiFi being turned off.
		int tempOldValue = service.statusIcons[1];
		setState(wifi, 1, id, state, label);
		if (data)
		{
			// When WiFi comes on and the radio is off and WiFi is preferred, cause 11 holds it
			// with value 4 until message 12 arrives after min(4000 + "wificonntime", 20000) ms:
			// 6000 gives 10000 ms and 30000 is capped at 20000.
			if (service.statusIcons[1] == 2 && service.dataWifiPreferred &&
				service.statusIcons[0] == 1)
			{
				setState(true, 0, 11, 4, null);
				handler.sendMessageDelayed(handler.obtainMessage(12, 0, 11),
					Math.min(4000L + PreferenceDatabase.getLong("wificonntime"), 20000L));
			}
			else if (service.statusIcons[1] == 1 &&
				state != 2 && tempOldValue != 1 &&
				service.statusIcons[0] == 2)
			{
				setState(true, 0, 11, 3, null);
				handler.sendMessageDelayed(handler.obtainMessage(12, 0, 11), 15000);
			}
			setState(true, 0, id, state, label);
		}
		if (threeG)
		{
			if (service.statusIcons[1] == 2 && service.threeGWifiPreferred &&
				service.statusIcons[2] == 1)
			{
				setState(true, 2, 11, 4, null);
				handler.sendMessageDelayed(handler.obtainMessage(12, 2, 11),
					Math.min(4000L + PreferenceDatabase.getLong("wificonntime"), 20000L));
			}
			setState(true, 2, id, state, label);
		}
		if (fourG)
		{
			if (service.statusIcons[1] == 2 && service.fourGWifiPreferred &&
				service.statusIcons[3] == 1)
			{
				setState(true, 3, 11, 4, null);
				handler.sendMessageDelayed(handler.obtainMessage(12, 3, 11),
					Math.min(4000L + PreferenceDatabase.getLong("wificonntime"), 20000L));
			}
			setState(true, 3, id, state, label);
		}
		setState(sync, 4, id, state, label);
	}

	/**
	 * Schedules the next traffic check
	 */
	final void scheduleTrafficCheck()
	{
		// Replaces any pending check: removes message 103 and cancels the alarm before setting a
		// new one.
		handler.removeMessages(103);
		service.alarmManager.cancel(service.delayedDisableIntent);
		if (service.trafficEnabled) service.trafficCounter.reset();
		// The wakeup alarm fires after trafficCheckInterval when traffic counting is enabled,
		// otherwise after 15 s.
		service.alarmManager.set(AlarmManager.RTC_WAKEUP, 
			service.lastCheckTime + (service.trafficEnabled ? trafficCheckInterval : 15000L),
			service.delayedDisableIntent);
	}

	/**
	 * Post a message using a wake lock
	 */
	public final void postMessage(int w)
	{
        // Same as postMessageDelayed with no delay: waits for the handler, drops a pending message
        // with the same code and holds the wake lock for 3 s.
        while (handler == null)
        {
        	PreferenceDatabase.logWarning(TAG, "Thread not ready yet!");
            android.os.SystemClock.sleep(500);
        }
        handler.removeMessages(w);
		handler.sendEmptyMessage(w);
		wakeLock.acquire(3000);
	}

	final void toggleAutoSync(int enabledState, boolean restore)
	{
		// Without a reflective getter AutoSync is left untouched.
		if (service.getMasterSyncMethod == null) return;
		try {
			// Getter invoked on a null target; true maps to 2 (on) and false to 1 (off).
			int state = ((Boolean) service.getMasterSyncMethod.invoke(null, (Object[]) null)) ? 2 : 1;
			// A live value that differs from "syncon" counts as a user change and becomes the
			// baseline in "syncsys"; when restoring it returns after adopting that change.
			if (state != PreferenceDatabase.getInt("syncon"))
			{
				PreferenceDatabase.logInfo(TAG, "User had " + Service.enabledString(state) + " AutoSync");
				PreferenceDatabase.put("syncon", state);
				PreferenceDatabase.put("syncsys", state);
				if (restore) return;
			}
			if (PreferenceDatabase.getInt("syncsys") == 1) return;
			
			// A request to disable clears syncPending; with syncPing set, it returns without
			// touching the setting unless restoring.
			if (enabledState == 1)
			{
				syncPending = false;
				if (!restore && service.syncPing) return;
			}
			else if (networkType == -1 && !restore) { syncPending = true; return; }
			
			// Disabling, enabling without syncPing, and restoring all store the state and write it
			// only when it differs from the live value.
			if (enabledState == 1 || !service.syncPing || restore)
			{
				if (restore) enabledState = PreferenceDatabase.getInt("syncsys");
				PreferenceDatabase.put("syncon", enabledState);
				PreferenceDatabase.put("syncpersist", enabledState);
				if (enabledState != state)
				{
					try { service.setMasterSyncMethod.invoke(null, new Object[] { enabledState != 1 }); }
					catch (Exception e) {
						PreferenceDatabase.logError(TAG, "Error toggling AutoSync");
						return; }
					PreferenceDatabase.logInfo(TAG, "Auto sync " + Service.enabledString(enabledState));
				}
				return;
			}
			// sync ping: switch AutoSync on
			if (service.setMasterSyncMethod == null) return;
			// With syncPing, enabling only switches AutoSync on; "syncon" and "syncpersist" are
			// not updated.
			try { service.setMasterSyncMethod.invoke(null, new Object[] { Boolean.TRUE }); }
			catch (Exception e) {
				App.logError(e); return; }
			
			PreferenceDatabase.logInfo(TAG, "AutoSync ping");
		}
		catch (Exception e) {
			App.logError(e); return; }
	}

    final void applySettings(boolean dontChange)
    {
		// Restore mode, when the master switch is off or dontChange is set, puts every setting
		// back to its stored system value instead of applying the controller's values.
		boolean restore = !service.masterEnabled | dontChange;
				
		// Ringer and airplane mode are always restored here; toggleAirplaneMode then only adopts
		// user changes or resets to the saved state.
		setRingerMode(2, true); 

		toggleAirplaneMode(1, true);

		service.scheduleAlarm(service.scheduleEnabled && (!restore));
		service.scheduleNightAlarm(!restore && service.nightEnabled);
		service.schedulePeakAlarm(!restore && service.peakEnabled);

		int tempTimeout = service.timeoutScreen;
		boolean restoreTimeout = restore || !service.timeoutEnabled;

		int systemValue = Settings.System.getInt(service.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 30);
		// Each labelled block follows the pattern: adopt a user change into the "...sys" key,
		// break out in restore mode, otherwise write the target and store it in the "...on" key.
		screenTimeout:
		{
			if (systemValue != PreferenceDatabase.getInt("timeouton"))
			{
				PreferenceDatabase.logInfo(TAG, "User had changed screen timeout");
				PreferenceDatabase.put("timeoutsys", systemValue);
				PreferenceDatabase.put("timeouton", systemValue);
				if (restoreTimeout) break screenTimeout;
			}
			if (restoreTimeout) tempTimeout = PreferenceDatabase.getInt("timeoutsys");
			if (tempTimeout != systemValue)
			{
				Settings.System.putInt(service.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, tempTimeout);
				PreferenceDatabase.logInfo(TAG, "Screen timeout " + Service.restoredString(restoreTimeout) + " to " + tempTimeout + " seconds");
			}
			PreferenceDatabase.put("timeouton", tempTimeout);
		}

		boolean restoreWifiPolicy = restore || !(service.wifiEnabled || service.locationEnabled);
		systemValue = Settings.System.getInt(service.contentResolver, Settings.System.WIFI_SLEEP_POLICY, 0);
		sleepPolicy:
		{
			if (systemValue != PreferenceDatabase.getInt("wifipol"))
			{
				PreferenceDatabase.logInfo(TAG, "User had changed WiFi sleep policy");
				PreferenceDatabase.put("wifipolsys", systemValue);
				PreferenceDatabase.put("wifipol", systemValue);
				if (restoreWifiPolicy) break sleepPolicy;
			}
			// tempTimeout is reused for the sleep policy; the target 2 is
			// Settings.System.WIFI_SLEEP_POLICY_NEVER.
			if (restoreWifiPolicy) tempTimeout = PreferenceDatabase.getInt("wifipolsys"); else tempTimeout = 2;
			if (tempTimeout != systemValue)
			{
				Settings.System.putInt(service.contentResolver, Settings.System.WIFI_SLEEP_POLICY, tempTimeout);
				PreferenceDatabase.logInfo(TAG, "WiFi sleep policy " + Service.restoredString(restoreWifiPolicy));
			}
			PreferenceDatabase.put("wifipol", tempTimeout);
		}
		
		boolean restoreAirplaneRadios = restore || !(service.dataEnabled && service.tabletAirplane);
		String radios = Settings.System.getString(service.contentResolver, Settings.System.AIRPLANE_MODE_RADIOS);
		radioSetting:
		{
			// A missing setting is left alone when restoring; otherwise a default list is assumed
			// so it can be stored and replaced.
			if (radios == null)
			{
				if (restoreAirplaneRadios) break radioSetting;
				PreferenceDatabase.logError(TAG, "Airplane mode radios setting not found!");
				radios = "cell,bluetooth,wifi";
			}
			radios = radios.toLowerCase();
			if (!PreferenceDatabase.getString("airplaneradios").equals(radios))
			{
				PreferenceDatabase.logWarning(TAG, "Storing airplane mode radios setting: " + radios);
				PreferenceDatabase.put("airplaneradiossys", radios);
				PreferenceDatabase.put("airplaneradios", radios);
				// Whether WiFi or 4G belong to the airplane radios is stored for
				// toggleAirplaneMode.
				PreferenceDatabase.put("airplanewifi", radios.contains("wifi"));
				PreferenceDatabase.put("airplane4g", radios.contains("wimax") || radios.contains("4g"));
				if (restoreAirplaneRadios) break radioSetting;
			}
			// Outside restore mode airplane mode is limited to the cell radio.
			String newRadios = "cell";
			if (restoreAirplaneRadios) newRadios = PreferenceDatabase.getString("airplaneradiossys");
			if (!newRadios.equals(radios))
			{
				Settings.System.putString(service.contentResolver, Settings.System.AIRPLANE_MODE_RADIOS, newRadios);
				PreferenceDatabase.logInfo(TAG, "Airplane mode radios " + Service.restoredString(restoreAirplaneRadios));
			}
			PreferenceDatabase.put("airplaneradios", newRadios);
		}
		
		boolean restoreCpuGovernor = restore || !service.cpuEnabled;
		cpuGovernor:
		{
			// The current governor is read with a root shell; only exit code 0 makes
			// DeviceUtil.lastOutput valid.
			if (service.cpuWorks && DeviceUtil.execAsRoot("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor") == 0)
			{
				String current = DeviceUtil.lastOutput;
				if (!current.equals(PreferenceDatabase.getString("cpugov")))
				{
					PreferenceDatabase.logInfo(TAG, "CPU governor had changed to " + current);
					PreferenceDatabase.put("cpugovsys", current);
					if (restoreCpuGovernor) break cpuGovernor;
				}
				// The target governor is either the saved system one or the entry at "cpugovindex"
				// in the stored "cpugovs" list.
				String governor = (restoreCpuGovernor ? PreferenceDatabase.getString("cpugovsys") : PreferenceDatabase.getStringArray("cpugovs")[PreferenceDatabase.getInt("cpugovindex")]);
				if (!governor.equals(current) && DeviceUtil.execAsRoot("echo \"" + governor + "\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor") != 0)
					PreferenceDatabase.logError(TAG, "Error setting CPU governor");
				PreferenceDatabase.put("cpugov", governor);
			}
		}
		
		int newMinCpu = service.cpuMin;
		boolean restoreMinCpu = restore || !service.cpuEnabled;
		minCpuFreq:
		{
			if (service.cpuWorks)
			{
				int minCpu = DeviceUtil.getMinCpuFreq();
				if (minCpu == -1) { PreferenceDatabase.logError(TAG, "Error getting CPU frequencies!"); }
				else
				{
					if (minCpu != PreferenceDatabase.getInt("cpumin"))
					{
						PreferenceDatabase.logWarning(TAG, "Min CPU frequency had changed to " + minCpu);
						PreferenceDatabase.put("cpuminsys", minCpu);
						if (restoreMinCpu) break minCpuFreq;
					}
					if (restoreMinCpu) newMinCpu = PreferenceDatabase.getInt("cpuminsys");
					if (newMinCpu != minCpu)
					{
						if (DeviceUtil.setMinCpuFreq(newMinCpu)) PreferenceDatabase.logInfo(TAG, "Min CPU frequency set to " + newMinCpu);
						else PreferenceDatabase.logError(TAG, "Error setting min CPU frequency");
					}
					PreferenceDatabase.put("cpumin", newMinCpu);
				}
			}
		}
		
		boolean restoreMaxCpu = restore || !service.cpuEnabled;
		setMaxCpu(service.cpuMax, restoreMaxCpu);
		
		// "datalp" holds the method that last disabled data; when it differs from the current one,
		// data is re-enabled with the old method and the current method is put back.
		int lastDataLength = PreferenceDatabase.getInt("datalp");
		if (lastDataLength != service.dataLength)
		{
			PreferenceDatabase.logInfo(TAG, "Restoring mobile data connectivity: " + lastDataLength);
			int current = service.dataLength;
			service.dataLength = lastDataLength;
			toggleMobileData(true);
			service.dataLength = current;
			PreferenceDatabase.put("datalp", current);
		}
		
		// Data and 4G stay as they are while third-party app lists force them.
		if ((restore || !service.dataEnabled) && !service.thirdPartyDisableApps && !service.thirdPartyEnableApps) toggleData(PreferenceDatabase.getInt("datasys") == 1 ? 1 : 2);
		if (restore || !service.threeGEnabled) toggle3G(PreferenceDatabase.getInt("3gsys") == 1 ? 1 : 2);
		if ((restore || !service.fourGEnabled) && !service.thirdPartyDisableApps && !service.thirdPartyEnableApps) toggle4G(PreferenceDatabase.getInt("4gsys") == 1 ? 1 : 2);

		// Widgets are brought in line with the restored state, including any third-party force.
		if (restore)
		{
			if (service.thirdPartyDisableApps || service.thirdPartyEnableApps)
				PreferenceDatabase.put("wcause", service.thirdPartyLastApp);
			if (service.thirdPartyDisableApps)
			{
				toggleData(1);
				toggle4G(1);
				PreferenceDatabase.put("wdata", 1);
				PreferenceDatabase.put("w4g", 1);
			}
			else if (service.thirdPartyEnableApps)
			{
				toggleData(2);
				toggle4G(2);
				PreferenceDatabase.put("wdata", 2);
				PreferenceDatabase.put("w4g", 2);
			}
			else
			{
				PreferenceDatabase.put("wdata", 0);
				PreferenceDatabase.put("w4g", 0);
			}
			PreferenceDatabase.put("w3g", 0);
			PreferenceDatabase.put("wwifi", 0);
			service.sendBroadcast(service.widgetUpdateIntent);
			service.sendBroadcast(service.dataWidgetUpdateIntent);
		}
		if (restore || !service.syncEnabled) toggleAutoSync(2, true); 
		if (service.setupSystem && (restore || !service.backgroundDataControl)) toggleBackgroundData(2, true);
		if (service.setupSystem && (restore || !service.gpsEnabled)) toggleGps(2, true);
		// Everything below, message 8 and the brightness overlay, runs only when the controller is
		// active.
		if (restore) return;
		postMessageDelayed(8, 30000);
		if (service.brightnessEnabled)
		{
			// Without a window manager brightness control is turned off for this run.
			if (service.windowManager == null)
			{
				service.brightnessEnabled = false;
				PreferenceDatabase.logError(TAG, "Error setting brightness control");
				return;
			}
			LayoutInflater inflater = (LayoutInflater) service.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			service.overlayView = inflater.inflate(R.layout.light, null);
			service.overlayView.setBackgroundColor(Color.argb(0, 0, 0, 0));
			// Full-screen system overlay that takes no focus or touches and dims what lies behind
			// it; screenBrightness -1.0f leaves system brightness in effect.
			service.overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, 
				WindowManager.LayoutParams.FILL_PARENT, 0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,  
				WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | 
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DITHER,
				PixelFormat.TRANSLUCENT);
			service.overlayParams.gravity = Gravity.FILL;
			service.overlayParams.verticalMargin = 0;
			service.overlayParams.horizontalMargin = 0;
			service.overlayParams.verticalWeight = 1;
			service.overlayParams.horizontalWeight = 1;
			service.overlayParams.dimAmount = 0;
			service.overlayParams.screenBrightness = -1.0f;
			// buttonBrightness is set through reflection so that a missing field is ignored.
			if (Service.hasFroyo)
			{
				try { service.overlayParams.getClass().getField("buttonBrightness").set(service.overlayParams, -1.0f); } 
				catch (Exception e) {}
			}
			// These match the fresh params so adjustBrightness measures later changes against
			// them.
			overlayBrightness = 10000;
			overlayDim = 0;
			// Views are added and then removed again in finally: a failed add turns brightness
			// control off, and setLightSensorActive adds them when the overlay is needed.
			try
			{
				service.windowManager.addView(service.overlayView, service.overlayParams);

				if (service.colorTemperatureEnabled)
				{
					service.dimmerView = inflater.inflate(R.layout.light, null);
					service.dimmerView.setBackgroundColor(Color.argb(0, 60, 10, 0));
					service.windowManager.addView(service.dimmerView, service.overlayParams);
				}
			}
			catch (Exception e)
			{
				service.overlayView = null;
				service.dimmerView = null;
				service.brightnessEnabled = false;
				App.logError(e);
				PreferenceDatabase.logError(TAG, "Brightness control not available");
			}
			finally
			{
				try
				{
					service.windowManager.removeView(service.overlayView);
					if (service.colorTemperatureEnabled) service.windowManager.removeView(service.dimmerView);
				}
				catch (Exception e) { e.printStackTrace(); }
			}
			// The light listener is created once and registered only while the overlay is active.
			if (service.lightSensorType > 0 && service.lightListener == null)
			{
				service.lightListener = new BrightnessSensorListener(this);
			}
		}
    }

	final void applyStates(boolean data, boolean wifi, boolean threeG, boolean fourG, boolean sync, int id, int state, String label)
    {
    	// Each radio first gets a traffic cause, index 9 when traffic counting is on and 8
    	// otherwise, with value 3 if it is on (icon 2 or 3) and 0 if not. These indices rank above
    	// the apps index 7, so value 3 keeps the radio on without switching until the traffic
    	// check clears it.
    	int cause;
    	if (fourG)
		{
    		cause = (service.trafficEnabled ? 9 : 8);
			setState(true, 3, cause,
				(service.statusIcons[3] == 2 || service.statusIcons[3] == 3 ? 3 : 0),
				null);
			setState(true, 3, id, state, label);
		}
    	if (data)
		{
    		cause = (service.trafficEnabled ? 9 : 8);
			setState(true, 0, cause,
				(service.statusIcons[0] == 2 || service.statusIcons[0] == 3 ? 3 : 0),
				null);
			setState(true, 0, id, state, label);
		}
		if (wifi)
		{
			cause = (service.trafficEnabled ? 9 : 8);
			setState(true, 1, cause,
				(service.statusIcons[1] == 2 || service.statusIcons[1] == 3 ? 3 : 0),
				null);
			setState(true, 1, id, state, label);
		}
		if (sync)
		{
			cause = (service.trafficEnabled ? 9 : 8);
			setState(true, 4, cause,
				(service.statusIcons[4] == 2 || service.statusIcons[4] == 3 ? 3 : 0),
				null);
			setState(true, 4, id, state, label);
		}
		if (threeG)
		{
			// 3G always gets cause 8, plus 9 when traffic counting is on, and its own timeout
			// alarm is restarted for threeGDisableTimeout.
			setState(true, 2, 8,
				(service.statusIcons[2] == 2 || service.statusIcons[2] == 3 ? 3 : 0),
				null);
			if (service.trafficEnabled)
				setState(true, 2, 9,
					(service.statusIcons[2] == 2 || service.statusIcons[2] == 3 ? 3 : 0),
					null);
			setState(true, 2, id, state, label);
            handler.removeMessages(115);
            service.alarmManager.cancel(service.threeGTimeoutIntent);
            service.alarmManager.set(AlarmManager.RTC_WAKEUP, service.lastCheckTime + service.threeGDisableTimeout, service.threeGTimeoutIntent);
		}
		if (data || wifi || threeG || fourG || sync)
        {
            // Threshold scales with the number of intervals in the start period: trafficStart
            // 60000 and trafficInterval 20000 give 3 times the base threshold, and a result of 0
            // or less counts as 1.
            int loop = (int)(service.trafficStart / service.trafficInterval);
            if (loop <= 0) loop = 1;
            trafficCheckInterval = service.trafficStart;
            trafficThreshold = loop * service.trafficThreshold;
            scheduleTrafficCheck();
        }
    }

	final void checkThirdPartyApps()
    {
		// Disable apps win over enable apps, and the last entry of the active list names the
		// cause.
		String[] disableApps = PreferenceDatabase.getStringArray("3rdpartydisableapps");
		String[] enableApps = PreferenceDatabase.getStringArray("3rdpartyenableapps");
		service.thirdPartyEnableApps = (enableApps.length > 0);
		service.thirdPartyDisableApps = (disableApps.length > 0);
		if (service.thirdPartyDisableApps)
		{
			service.thirdPartyLastApp = disableApps[disableApps.length - 1];
			// Cause 13 touches data, 3G and 4G only; data is passed true whether or not it is
			// managed, and value 0 clears the cause.
			updateStates(true, false, service.threeGEnabled, service.fourGEnabled, false, 13, 1, service.thirdPartyLastApp);
		}
		else if (service.thirdPartyEnableApps)
		{
			service.thirdPartyLastApp = enableApps[enableApps.length - 1];
			updateStates(true, false, service.threeGEnabled, service.fourGEnabled, false, 13, 2, service.thirdPartyLastApp);
		}
		else
		{
			updateStates(true, false, service.threeGEnabled, service.fourGEnabled, false, 13, 0, null);
		}
        updateNotification();
    }

	/**
	 * Change state of data switch
	 */
	protected final void toggleData(int enabledState)
	{
		// A dataLength of 0 or less means no switching method, and an unchanged stored "dataon"
		// returns at once.
		if (service.dataLength <= 0 || PreferenceDatabase.getInt("dataon") == enabledState) return;

		if (service.lastCheckTime - lastDataToggleTime < 3000)
		{
			PreferenceDatabase.logWarning(TAG, "Throttling data toggle");
			SystemClock.sleep(1500);
		}
		PreferenceDatabase.put("dataon", enabledState);
		PreferenceDatabase.put("datapersist", enabledState);
		// One retry after 2 s, calling DeviceUtil.enableDataControl first; a second failure stores
		// 0, sets error cause 19 and queues message 12 for 10 s later.
		if (!toggleMobileData(enabledState != 1))
		{
			SystemClock.sleep(2000);
			PreferenceDatabase.logWarning(TAG, "Error " + Service.enablingString(enabledState) + " data, retrying...");
			DeviceUtil.enableDataControl(service);
			if (!toggleMobileData(enabledState != 1))
			{
				PreferenceDatabase.put("dataon", 0);
				PreferenceDatabase.put("datapersist", 0);
				setState(true, 0, 19, 5, null);
				PreferenceDatabase.logError(TAG, "Error " + Service.enablingString(enabledState) + " data, giving up");
				this.handler.sendMessageDelayed(this.handler.obtainMessage(12, 0, 19), 10000);
				updateNotification();
				service.sendBroadcast(service.dataWidgetUpdateIntent);
				return;
			}
		}
		PreferenceDatabase.logInfo(TAG, "Data " + Service.enabledString(enabledState));
		lastDataToggleTime = service.lastCheckTime;
		if (enabledState == 2)
		{
			lastDataTime = service.lastCheckTime;
			// With dataAutoFix, message 4 checks the connection 13 s plus "dataconntime" later,
			// e.g. 18000 ms for 5000.
			if (service.dataAutoFix) postMessageDelayed(4, 1000*10 + (1000*3 + PreferenceDatabase.getLong("dataconntime")));
		}
		else lastCellState = false;
		PreferenceDatabase.recordStatEdge(PreferenceDatabase.statMobile, (enabledState == 1), service.lastCheckTime);
	}

	final void toggleGps(int enabledState, boolean restore)
	{
		String locationProviders = Settings.Secure.getString(service.contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if (locationProviders == null)
		{
			PreferenceDatabase.logError(TAG, "Cannot find location providers!");
			return;
		}
		// GPS state comes from the comma-separated allowed-providers list, 2 when it names gps.
		int state = (locationProviders.contains(LocationManager.GPS_PROVIDER) ? 2 : 1);
		// A live value that differs from "gpson" becomes the baseline in "gpssys"; when restoring
		// it returns after adopting that change.
		if (state != PreferenceDatabase.getInt("gpson"))
		{
			PreferenceDatabase.logInfo(TAG, "User had " + Service.enabledString(state) + " GPS");
			PreferenceDatabase.put("gpson", state);
			PreferenceDatabase.put("gpssys", state);
			if (restore) return;
		}
		if (PreferenceDatabase.getInt("gpssys") == 1 && !restore) return;
		if (restore) enabledState = PreferenceDatabase.getInt("gpssys");
		PreferenceDatabase.put("gpson", enabledState);
		if (enabledState != state)
		{
			// Enabling appends gps after a comma when the list is not empty; disabling drops every
			// entry starting with gps, so "network,gps" becomes "network".
			if (enabledState == 2)
			{
				if (locationProviders.length() > 0) locationProviders += ",";
				locationProviders += LocationManager.GPS_PROVIDER;
			}
			else
			{
				String remaining = "";
				for (String provider : locationProviders.split("\\,"))
				{
					if (!provider.startsWith(LocationManager.GPS_PROVIDER))
						remaining += provider + ",";
				}
				if (remaining.endsWith(",")) remaining = remaining.substring(0, remaining.length() - 1);
				locationProviders = remaining;
			}
			if (Settings.Secure.putString(service.contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED, locationProviders))
			{
				PreferenceDatabase.logInfo(TAG, "GPS " + Service.enabledString(enabledState, restore));
			}
			else
			{
				PreferenceDatabase.logError(TAG, "Error toggling GPS");
				return;
			}
		}
	}
	
	public final void updateWifiLocation(boolean background)
	{
		// Needs both a cell-based fix from checkWifiLocation and the connected network's SSID key.
		if (service.lastLocation == null || currentWifiSsid == null) return;
		Location loc = service.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (loc == null) return;
		// A previous fix less than three minutes older than the new fix replaces lastLocation.
		if (service.previousLocation != null && loc.getTime() - service.previousLocation.getTime() < 3*60*1000) {
			service.lastLocation = service.previousLocation;
		}
		
		// Fresh means newer than lastLocation or under 100 m accuracy; a stale fix in the
		// background is retried through message 11 after 15 s.
		boolean fresh = loc.getTime() > service.lastLocation.getTime() || loc.getAccuracy() < 100;
		if (!fresh && background)
		{
			postMessageDelayed(11, 3*5000);
			return;
		}
		// A fix taken in the foreground is given 50 m accuracy before use.
		if (!background) loc.setAccuracy(50);
		
		KnownLocation location = PreferenceDatabase.findLocation(currentWifiSsid);
		// The visible SSID is used only for log text and for a new location's name; lookups use
		// currentWifiSsid.
		String ssid = service.wifiManager.getConnectionInfo().getSSID();
		if (ssid == null) ssid = "[UNAVAILABLE]";
		// A known location counts a training sample and merges the fresh fix, updates the raw fix,
		// saves, and pushes the next location check one minute ahead.
		if (location != null)
		{
			if (fresh)
			{
				if (location.updateCount(false))
					PreferenceDatabase.logInfo(TAG, "Training for location " + ssid + ": " + location.getConfidence() + "% complete");
				if (location.updateFused(loc))
					PreferenceDatabase.logInfo(TAG, "Updated WiFi location for network " + ssid + ": " + formatLocation(location.getFused()));
			}
			if (location.updateRaw(service.lastLocation))
				PreferenceDatabase.logInfo(TAG, "Updated cell location for network " + ssid + ": " + formatLocation(location.getRaw()));
			
			location.refreshFusedTime();
			PreferenceDatabase.saveLocation(location);
			nextLocationCheck = service.lastCheckTime + 1000*60*1;
		}
		else
		{
			// A new location starts from the raw fix at 50 m accuracy and the network fix; the
			// whole location list is saved.
			service.lastLocation.setAccuracy(50);
			
			KnownLocation known = new KnownLocation(service.lastLocation, loc, currentWifiSsid, ssid);
			PreferenceDatabase.saveLocation(known);
			PreferenceDatabase.logInfo(TAG, "Created location for network " + ssid + ": " + formatLocation(known.getFused()));
			PreferenceDatabase.saveLocations();
		}
	}

	final void loadAppLists()
	{
		// Each list is parsed again from preferences, so changes to the stored lists take effect
		// on the next call.
		if (service.appsEnabled)
		{
			appsEnabled = parseMap("appsen");
			appsEnabledOff = parseMap("appsenoff");
			appsDisabled = parseMap("appsdis");
			appsNoActivity = parseMap("appsnoact");
			appsUntrained = parseMap("appsunt");
			service.loadAppsEnabled = PreferenceDatabase.getBoolean("appstraining");
			
			int profile = PreferenceDatabase.getInt("profile");
			// Profile 3 keeps training off unless powerState is 1; service.appsActive needs
			// training and profile 2 or 3.
			if (profile == 3 && powerState != 1) service.loadAppsEnabled = false;
			service.appsActive = (service.loadAppsEnabled && (profile == 2 || profile == 3));
		}
		else
		{
			appsEnabled = null;
			appsEnabledOff = null;
			appsDisabled = null;
			appsNoActivity = null;
			appsUntrained = null;
			service.loadAppsEnabled = false;
		}
	}

	/**
	 * The second argument means restore: a user change adopted into "cpumaxsys" makes it return at
	 * once, otherwise the saved frequency is written back.
	 */
	final void setMaxCpu(int freq, boolean group)
	{
		int curMaxCpu = 0;
		if (service.cpuWorks)
		{
			curMaxCpu = DeviceUtil.getMaxCpuFreq();
			if (curMaxCpu == -1)
			{
				PreferenceDatabase.logError(TAG, "Error getting CPU frequencies!");
				return;
			}
			if (curMaxCpu != PreferenceDatabase.getInt("cpumax"))
			{
				PreferenceDatabase.logWarning(TAG, "Max CPU frequency had changed to " + curMaxCpu);
				PreferenceDatabase.put("cpumaxsys", curMaxCpu);
				if (group) return;
			}
			freq = (group ? PreferenceDatabase.getInt("cpumaxsys") : freq);
			if (freq != curMaxCpu)
			{
				if (DeviceUtil.setMaxCpuFreq(freq))
				{
					PreferenceDatabase.logInfo(TAG, "Max CPU frequency set to " + freq);
					// Records true on the CPU statistic when the new maximum equals
					// service.cpuMid.
					PreferenceDatabase.recordStatEdge(PreferenceDatabase.statCpu, (freq == service.cpuMid), service.lastCheckTime);
				}
				else PreferenceDatabase.logError(TAG, "Error setting max CPU frequency");
			}
			PreferenceDatabase.put("cpumax", freq);
		}
	}

	/**
	 * Update current cell information
	 */
	final void checkCellLocation(boolean force)
	{
		// Unforced checks run at most every 30 s and are skipped while 4G is decided by a cause
		// above 15.
		if (!force && (service.lastCheckTime < nextCellCheck || service.statusCodes[3] > 15)) return;
		
		CellLocation location = service.telephonyManager.getCellLocation();
		if (location != null)
		{
			// The cell's hashCode is its id: an unknown cell gives 4G cause 15 value 1 (off), and
			// a known one clears it.
			if (!PreferenceDatabase.containsCellId(location.hashCode())) setState(true, 3, 15, 1, null);
			else setState(true, 3, 15, 0, null);
		}
		nextCellCheck = service.lastCheckTime + 1000*30;
	}

	final void computeAppModes()
	{
		// Force-disable checks need the screen feature, the screen on, battery not low (or low
		// battery not ignored) and a non-empty disable list.
		appsActive = (service.screenEnabled && screenOn && (powerState != 1 || !service.screenIgnoreOnLowBattery) && appsDisabled.size() > 0);
		appsModeOn = (screenOn && (!service.screenEnabled || service.screenIgnoreOnLowBattery && powerState == 1));
		// Force-enable checks also run with the screen on when a radio is left to the apps feature
		// but not to the screen feature.
		if (screenOn && service.screenEnabled && ((!service.screenData && service.appsData) || (!service.screenWifi && service.appsWifi) || (!service.screenFourG && service.appsFourG) || (!service.screenThreeG && service.appsThreeG))) appsModeOn = true;
		appsModeOff = ((appsModeOn || !screenOn) && appsEnabledOff.size() > 0);
		// Force-enable checks need a non-empty enable list; the off list was checked above.
		appsModeOn &= (appsEnabled.size() > 0);
		
		appCheckInterval = 0;
		currentPackage = "";
		// Polling runs every 10 s with the activity watcher, otherwise every 1.25 s, and every 5
		// minutes with the screen off.
		if (appsActive) appCheckInterval = (service.activityWatcherEnabled ? 10000 : 1250);
		else if (appsModeOn) appCheckInterval = (screenOn ? (service.activityWatcherEnabled ? 10000 : 1250) : 300000);
		checkRunningApps();
	}

	final void setRingerMode(int enabledState, boolean restore)
	{
		// Same pattern as the other toggles with keys "ringeron" and "ringersys"; the argument is
		// an AudioManager ringer mode, not a 1 or 2 state.
		AudioManager audio = (AudioManager)service.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audio.getRingerMode();
		if (ringerMode != PreferenceDatabase.getInt("ringeron"))
		{
			PreferenceDatabase.logInfo(TAG, "User had changed ringer mode");
			PreferenceDatabase.put("ringersys", ringerMode);
			PreferenceDatabase.put("ringeron", ringerMode);
			if (restore) return;
		}
		if (restore) enabledState = PreferenceDatabase.getInt("ringersys");
		if (enabledState != ringerMode)
		{
			audio.setRingerMode(enabledState);
			PreferenceDatabase.logInfo(TAG, "Ringer mode " + Service.restoredString(restore));
		}
		PreferenceDatabase.put("ringeron", enabledState);
	}

	/**
	 * Check if current location has changed and
	 * if so then rollback overrides.
	 */
	final void checkWifiLocation(boolean force)
	{
		// Unforced checks are skipped while connected to a known network, before the next check
		// time, or while WiFi is decided by a cause above 15.
		if (!force && (currentWifiSsid != null || service.lastCheckTime < nextLocationCheck || service.statusCodes[1] > 15))
			return;
		
		if (PreferenceDatabase.hasCellLocations())
		{
			CellLocation location = service.telephonyManager.getCellLocation();
			// A current cell outside the active set turns WiFi off through cause 15 at once,
			// keeping the network fix only for a forced check.
			if (location != null && !PreferenceDatabase.containsActiveId(location.hashCode()))
			{
				setState(true, 1, 15, 1, null);
				
				if (!force) service.lastLocation = null;
				else
				{
					service.lastLocation = service.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (service.lastLocation != null && !service.wifiManager.isWifiEnabled()) service.previousLocation = service.lastLocation;
				}
				nextLocationCheck = service.lastCheckTime + 1000*60*1;
				return;
			}
		}
		
		// Without a network fix the location cause is cleared and the check repeats in one minute.
		service.lastLocation = service.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (service.lastLocation == null)
		{
			PreferenceDatabase.logInfo(TAG, "Current location unavailable, location check skipped.");
			setState(true, 1, 15, 0, null);
			nextLocationCheck = service.lastCheckTime + 1000*60*1;
			return;
		}
		handler.removeMessages(10);
		// The fix is kept as previousLocation while WiFi is off, for updateWifiLocation.
		if (!service.wifiManager.isWifiEnabled()) service.previousLocation = service.lastLocation;
		
		List<KnownLocation> locations = PreferenceDatabase.getLocations();
		if (locations.size() == 0)
		{
			PreferenceDatabase.logWarning(TAG, "No known locations yet");
			nextLocationCheck = service.lastCheckTime + 1000*60*1;
			return;
		}
		
		float distance;
		boolean foundNewLocation = false;
		float locationDiff = 10000000;
		Iterator<KnownLocation> iterator = locations.iterator();
		
		// Tracks the nearest location seen so far; a candidate counts if it is inside its raw
		// accuracy radius, or unreliable and under 10000 away. Once one counts, foundNewLocation
		// stays true even if a nearer one is later rejected.
		while (iterator.hasNext())
		{
			boolean okFlag;
			KnownLocation known = iterator.next();
			if (known.isUnavailable()) continue;
			distance = known.distanceToRaw(service.lastLocation);
			
			if (distance < locationDiff)
			{
				okFlag = true;
				
				withinRadius:
				{
					if (distance < known.getRawAccuracy()) break withinRadius;
					
					if (known.isReliable() || distance >= 10000)
						okFlag = false;
				}
				
				locationDiff = distance;
				if (!okFlag) continue;
				foundNewLocation = true;
				// checkLocationChange later finds the matched location by this provider string.
				service.lastLocation.setProvider(known.getRawProvider());
			}
		}
		// No match turns WiFi off through cause 15 and waits 1 to 30 minutes by the nearest
		// distance.
		if (!foundNewLocation)
		{
			setState(true, 1, 15, 1, null);
			if (!force) service.lastLocation = null;
			scheduleLocationDelay(locationDiff);
		}
		else
		{
			// A match clears the cause so WiFi can come on, and message 10 follows after 15 s.
			setState(true, 1, 15, 0, null);
			nextLocationCheck = service.lastCheckTime + 1000*60*1;
			postMessageDelayed(10, 1000*15);
		}
	}

	final void checkRunningApps()
	{
		String topPackageName = "";
		handler.removeMessages(2);
		// Only the base package of the top task is read; with no tasks it stays "".
		for (Iterator i = service.activityManager.getRunningTasks(1).iterator(); i.hasNext();)
		{
			topPackageName = ((ActivityManager.RunningTaskInfo) i.next()).baseActivity.getPackageName();
		}
		// Scans processes only when the top package changed; otherwise it only reschedules.
		if (!topPackageName.equals(currentPackage))
		{
			List<ActivityManager.RunningAppProcessInfo> processes = service.activityManager.getRunningAppProcesses();
			int myPid = Process.myPid();
			String appLabel = null;
			String detectedPackage = topPackageName;
			int appLevel = 0;
			scan:
			for (ActivityManager.RunningAppProcessInfo info : processes)
			{
				// Visible processes, importance up to 200, count while force-enable modes run, and
				// only foreground ones (up to 100) otherwise.
				if (info.importance > (appsModeOn || appsModeOff ? 200 : 100))
					continue;
				// A foreground process of this app keeps the current package and level.
				if (info.pid == myPid)
				{
					if (info.importance > 100) continue;
					// our own activity is in front: keep the current state
					detectedPackage = currentPackage;
					appLevel = appsState;
					break;
				}
				for (String packageName : info.pkgList)
				{
					// A package in the no-activity list ends the check of that process.
					if (appsNoActivity.containsKey(packageName)) break;
					// Force-enable matches end the whole scan, so they win over disable and
					// training matches.
					if (appsModeOff && appsEnabledOff.containsKey(packageName))
					{
						appLabel = appsEnabledOff.get(packageName);
						appLevel = 2;
						detectedPackage = packageName;
						break scan;
					}
					if (appsModeOn && appsEnabled.containsKey(packageName))
					{
						appLabel = appsEnabled.get(packageName);
						appLevel = 2;
						detectedPackage = packageName;
						break scan;
					}
					// Disable and training matches need a foreground process and no earlier match;
					// a training match can still be overridden by a later enable or disable match.
					if (appLevel <= 0 && info.importance <= 100)
					{
						if (appsActive && appsDisabled.containsKey(packageName))
						{
							appLabel = appsDisabled.get(packageName);
							appLevel = 1;
							detectedPackage = packageName;
							break;
						}
						if (service.loadAppsEnabled && appLevel == 0 && appsUntrained.containsKey(packageName))
						{
							appLabel = appsUntrained.get(packageName);
							appLevel = -1;
							detectedPackage = packageName;
						}
					}
				}
			}

			// Radios follow apps only where both the radio and its apps option are enabled.
			if (!detectedPackage.equals(currentPackage) || appsState != appLevel)
			{
				boolean data = service.dataEnabled && service.appsData;
				boolean wifi = service.wifiEnabled && service.appsWifi;
				boolean threeG = service.threeGEnabled && service.appsThreeG;
				boolean fourG = service.fourGEnabled && service.appsFourG;
				boolean sync = service.syncEnabled && service.appsSync;
				// Force-enable applies at once with updateStates; force-disable and clearing go
				// through applyStates, so a radio that is on stays on until the traffic check.
				if (appLevel == 2)
				{
					PreferenceDatabase.logInfo(TAG, "Force-enable app running: " + appLabel);
					updateStates(data, wifi, threeG, fourG, sync, 7, 2, appLabel);
				}
				else if (appLevel == 1)
				{
					PreferenceDatabase.logInfo(TAG, "Force-disable app running: " + appLabel);
					applyStates(data, wifi, threeG, fourG, sync, 7, 1, appLabel);
				}
				else if (appLevel == 0 && appsState != 0)
				{
					PreferenceDatabase.logInfo(TAG, "No configured apps are running");
					applyStates(data, wifi, threeG, fourG, sync, 7, 0, service.getString(R.string.stateapps));
				}
				else if (appLevel == -1)
				{
					PreferenceDatabase.logInfo(TAG, "Unconfigured app running: " + appLabel);
					// An untrained app opens the AppTraining screen with its package and label.
					service.startActivity(
						new Intent(service, AppTraining.class).
							putExtra("pname", detectedPackage).
							putExtra("label", appLabel).
							putExtra("ext", service.appsActive).
							setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
				// Leaving force-disable or starting force-enable re-checks location while the
				// radios change state.
				if (appLevel == 2 || appsState == 1)
				{
					if (service.locationEnabled)
						checkWifiLocation(false);
					if (service.location4GEnabled)
						checkCellLocation(false);
				}
				appsState = appLevel;
				currentPackage = detectedPackage;
				if (appCheckInterval > 0)
					if (appsActive)
					{
						appCheckInterval =
							(service.activityWatcherEnabled ? 10000 : 1250);
					} else
					if (appsModeOn)
						appCheckInterval = screenOn ? service.activityWatcherEnabled ? 10000 : 1250 : 300000;
			}
		}
		if (appCheckInterval > 0)
		{
			// Short intervals get 1250 ms added, so 1250 becomes 2500 ms between checks.
			if (appCheckInterval < 5000) appCheckInterval = 1250 + appCheckInterval;
			postMessageDelayed(2, appCheckInterval);
		}
	}

	final boolean setMobileData(boolean enabledState)
	{
		// Without the reflective method this reports failure, and toggleMobileData then returns
		// false.
		if (service.setRadioMethod == null)
			return false;
		try
		{
			// Invoked on the connectivity manager with 0 and the state; its Boolean result is the
			// return value, and an exception is logged and reported as false.
			return ((Boolean)service.setRadioMethod.invoke(service.connectivityManager, new Object[] {
				0, enabledState
			})).booleanValue();
		}
		catch (Exception e)
		{
			PreferenceDatabase.logError(TAG, "Error toggling radio!");
			App.logError(e);
		}
		return false;
	}

	/**
	 * Removes pending messages 0 to 20.
	 */
	final void removeAllMessages()
	{
		// Codes above 20, such as 30, 53 or 114, stay queued.
		for (int what = 0; what <= 20; what ++)
		{
			handler.removeMessages(what);
		}
	}

	/**
	 * Change state of brightness sensor overlay
	 */
	final void setLightSensorActive(boolean active)
	{
		// Only changes count; screenDimmed remembers the last state.
		if (screenDimmed == active) return;
        screenDimmed = active;

        // The dimmer view is handled before the overlay, and overlayShown is true only when colour
        // temperature is enabled and the overlay is active.
        if (overlayShown != active)
        {
            if (active) { if (service.colorTemperatureEnabled) service.windowManager.addView(service.dimmerView, service.overlayParams); }
            else service.windowManager.removeView(service.dimmerView);
            overlayShown = (service.colorTemperatureEnabled && active);
        }
		if (active) service.windowManager.addView(service.overlayView, service.overlayParams);
		else service.windowManager.removeView(service.overlayView);
        if (service.lightSensorType > 0)
		{
			if (active)
			{
				// Starting the sensor sets overlaySteps to -1 and schedules the first light tick
				// after 1.5 s; stopping it drops pending message 6.
				this.overlaySteps = -1;
				service.sensorManager.registerListener(service.lightListener, service.lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
				postMessageDelayed(6, 1000 * 1 + 500);
			}
			else
			{
				service.sensorManager.unregisterListener(service.lightListener, service.lightSensor); 
				handler.removeMessages(6);
			}
        }
	}

	final void updateSunTimes()
    {
		long now = service.lastCheckTime;
    	// Sunrise and sunset are recomputed only when "lastsun" is more than six hours old.
    	if (now - PreferenceDatabase.getLong("lastsun") > 1000L * 60 * 60 * 6)
    	{
	        LocationManager locationManager = (LocationManager)service.getSystemService(Context.LOCATION_SERVICE);
	        Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	        if (loc == null)
	        	loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	        if (loc == null)
	        {
	        	PreferenceDatabase.logError(TAG, "Cannot determine current location.");
	        	return;
	        }
	    	double lat = loc.getLatitude(),
	    		lon = loc.getLongitude();
	    	GregorianCalendar calendar = new GregorianCalendar();
	        // Standard solar approximations: the fractional year is 2π/365 times the day of year,
	        // the equation of time is in minutes, the declination in radians, and 90.833° is the
	        // zenith for the top of the sun including refraction.
	        final double fractionalYear = 0.01721420632103996 * calendar.get(Calendar.DAY_OF_YEAR);
	        final double equationOfTime = 229.18*(7.5e-05+0.001868*Math.cos(fractionalYear)-0.03207*Math.sin(fractionalYear)-0.014615*Math.cos(2.0*fractionalYear)-0.040849*Math.sin(2.0*fractionalYear));
	        final double declination = 0.006918 - 0.399912*Math.cos(fractionalYear)+0.070257*Math.sin(fractionalYear)-0.006758*Math.cos(2.0*fractionalYear)+0.000907*Math.sin(2.0*fractionalYear)-0.002697*Math.cos(3.0*fractionalYear)+0.00148*Math.sin(fractionalYear*3.0);
	        final double zenith = Math.cos(Math.toRadians(90.833));
	        final double latRad = Math.toRadians(lat);
	        final double hourAngle = Math.acos(zenith / (Math.cos(latRad)*Math.cos(declination)) - Math.tan(latRad)*Math.tan(declination));
	        // Minutes after midnight UTC: longitude 0, hour angle 90° and equation of time 0 give
	        // sunrise 720 - 360 = 360 (06:00) and sunset 1080 (18:00).
	        final double sunriseMinutes = 720.0 + 4.0*(-lon - Math.toDegrees(hourAngle)) - equationOfTime;
	        final double sunsetMinutes = 720.0 + 4.0*(-lon - Math.toDegrees(-hourAngle)) - equationOfTime;
	        long sunriseOffset = (long)(sunriseMinutes*60000.0), sunsetOffset = (long)(sunsetMinutes*60000.0);

	        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
	        calendar.set(Calendar.HOUR_OF_DAY, 0);
	        calendar.set(Calendar.MINUTE, 0);
	        calendar.set(Calendar.SECOND, 0);
	        long baseTime = calendar.getTimeInMillis();
	        // Sunrise is stored 15 minutes later and sunset 15 minutes earlier; the log undoes the
	        // shift.
	        long nextSunrise = sunriseOffset + (baseTime + 1000*60*15);
	        long nextSunset = sunsetOffset + (baseTime - 1000*60*15);

	        // After sunset plus 45 minutes both times move to the next day.
	        if (now > 1000*60*45 + nextSunset)
	        {
	            nextSunrise += 1000*60*60*24;
	            nextSunset += 1000*60*60*24;
	        }

	        sunriseTime = nextSunrise;
	        sunsetTime = nextSunset;
	        PreferenceDatabase.put("sunrise", nextSunrise);
	        PreferenceDatabase.put("sunset", nextSunset);
	        PreferenceDatabase.logInfo(TAG, "Sunrise: " + new Date(nextSunrise - 1000*60*15).toLocaleString() + ", sunset: " + new Date(nextSunset + 1000*60*15).toLocaleString());
    	}
        // Stored times are loaded once after a restart so the phases below have values.
        if (sunriseTime == 0)
        {
        	sunriseTime = PreferenceDatabase.getLong("sunrise");
        	sunsetTime = PreferenceDatabase.getLong("sunset");
		}

        long dawnStart = sunriseTime - 1000*60*45;
        long duskEnd = sunsetTime + 1000*60*45;
        
    	float brightness;
        long alarm;
        long nextUpdate = service.lastCheckTime + 1000*60*5;
        // Value 1.0 is full night and 0.0 full day; the 45-minute ramps use 2.7E06 ms, so 22.5
        // minutes after the stored sunset gives 0.5. Ramps update every five minutes, and
        // otherwise the alarm waits for the next phase.
        if (service.lastCheckTime > duskEnd)
        {
        	brightness = 1.0f;
        	alarm = dawnStart + 1000*60*60*24;
        }
        else if (service.lastCheckTime > sunsetTime)
        {
        	brightness = (service.lastCheckTime - sunsetTime) / 2.7E06f;
        	alarm = nextUpdate;
        }
        else if (service.lastCheckTime > sunriseTime)
        {
        	brightness = 0.0f;
        	alarm = sunsetTime;
        }
        else if (service.lastCheckTime > dawnStart)
        {
        	brightness = 1.0f - ((service.lastCheckTime - dawnStart) / 2.7E06f);
        	alarm = nextUpdate;
        }
		else
		{
			brightness = 1.0f;
			alarm = dawnStart;
		}

		// Without a light sensor the day value drives brightness directly: night gives argument 0.
		if (service.lightSensorType == 0) updateBrightness((int)(10000 * (1 - brightness)), service.lastCheckTime);
		if (service.colorTemperatureEnabled)
		{
			// Overlay alpha is 255 * 0.4 * value * colorTemperature / 100: colorTemperature 50 at
			// full night gives 51.
			brightness *= 0.01f * service.colorTemperature;
			service.dimmerView.setBackgroundColor(Color.argb((int)(255 * (0.4f * brightness)), 60, 10, 0));
			PreferenceDatabase.logInfo(TAG, "Color temperature adjustment " + (int)(brightness * 100) + "%");
		}

		service.alarmManager.cancel(service.temperatureIntent);
		service.alarmManager.set(AlarmManager.RTC, alarm, service.temperatureIntent);
    }

	final void adjustLightLevel()
	{
		// below 1 lux the level is 0: no log of 0
		int lightLevel = ((int)(10000 * Math.log10(Math.max(1, lightSensorValue))) - 10000) / 3;
		
		if (lightLevel > 10000) lightLevel = 10000;
		else if (lightLevel < 0) lightLevel = 0;
		
		// Sample age as a share of two minutes in 1/10000: a 1 s gap gives 83.
		final int relAge = (10000 * lightSampleAge / (1000 * 60 * 2));
		int riseSpeed = relAge * 5 * service.lightSensorType / 2;
		// Fast speed grows with age and distance to the target, capped at min(10000, 3500 *
		// lightSensorType).
		int speedFast = Math.min(relAge * Math.abs(brightnessTarget - brightnessSmoothFast) / 2000,
			Math.min(10000, 3500 * service.lightSensorType));
		// The slow average moves twice as fast upward.
		if (brightnessTarget > brightnessSmoothSlow) riseSpeed <<= 1;
		
		int speedSlow = Math.min(riseSpeed * Math.abs(brightnessTarget - brightnessSmoothSlow) / 2000 *
			Math.max(1000, 4000 - brightnessTarget) / 1000, Math.max(4000, brightnessTarget) - 3000) * service.lightSensorType / 2;
		if (speedSlow > 10000) speedSlow = 10000;
		
		// Both averages move toward the target by their speed in 1/10000; taking the larger lets
		// brightness rise with the fast one and fall with the slower one.
		brightnessSmoothFast = (brightnessSmoothFast * (10000 - speedFast) + speedFast * brightnessTarget) / 10000;
		brightnessSmoothSlow = (brightnessSmoothSlow * (10000 - speedSlow) + speedSlow * brightnessTarget) / 10000;
		int screenBrightness = Math.max(brightnessSmoothFast, brightnessSmoothSlow);
		updateBrightness(screenBrightness, service.lastCheckTime);
		
		// Ticks come quicker in the dark and when the level is far from the screen value, limited
		// to 250..15000 ms: level 0 against screen 5000 gives 120000 * 200 / 5010 ≈ 4790 ms.
		long tickMs = 120000 * (Math.max(200, 2000 - lightLevel) / 10) / (10 + Math.abs(lightLevel - screenBrightness));
		
		if (tickMs < 250) tickMs = 250;
		else if (tickMs > 1000 * 15) tickMs = 1000 * 15;
		
		if (service.lastCheckTime - lastLightLogTime > 1000 * 60)
		{
			PreferenceDatabase.put("lightlevel", screenBrightness);
			lastLightLogTime = service.lastCheckTime;
		}
		// The target trails the measured level by one tick.
		brightnessTarget = lightLevelPrev;
		lightLevelPrev = lightLevel;
		lightSampleAge = (int)(service.lastCheckTime - lastTickTime);
		lastTickTime = service.lastCheckTime;
		
		if (overlaySteps > 0)
		{
			overlaySteps--;
			// While overlay steps remain, the sample age comes from the lux value and ticks run
			// every 250 ms.
			lightSampleAge = (int)(30.0f * lightSensorValue);
			tickMs = 250;
		}
		
		postMessageDelayed(6, tickMs);
	}

    final void checkLocationChange()
    {
    	// Acts only on a network fix newer than lastLocation, whose provider holds the matched
    	// location name from checkWifiLocation.
    	if (service.lastLocation == null) return;
    	Location loc = service.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    	if (loc == null || loc.getTime() <= service.lastLocation.getTime()) return;
        KnownLocation known = PreferenceDatabase.findLocation(service.lastLocation.getProvider());
        if (known == null) PreferenceDatabase.logWarning(TAG, "Current location is still unknown!");
        else if (known.isReliable() && !known.isNear(loc))
        	setState(true, 1, 15, 1, null);
    }

    /**
     * Builds the wake lock, prepares this thread's Looper and sets handler before looping, which
     * releases callers waiting in postMessage; Looper.loop() returns only when the Looper quits.
     */
    @Override
	public final void run()
	{
    	powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		wakeLock.setReferenceCounted(false);
		Looper.prepare();
		handler = new ServiceHandler(this);
		Looper.loop();
	}
}
