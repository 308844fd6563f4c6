/*
 * A background Android service that reads stored preferences into flag fields and uses them to
 * decide which radios, sync, screen and brightness features it manages and which triggers drive
 * them. onCreate resolves platform services and reflected methods and starts the ControllerThread
 * once. Every start request goes through handleStart, which tears down the previous run, calls
 * loadSettings, and then either registers one ScreenReceiver with a filter built from the flags
 * and shows a foreground notification, or restores state and stops. Static helpers write default
 * preferences per profile and edition, and the alarm helpers at the end re-arm schedule, peak and
 * night alarms from timestamps that loadSettings computed.
 */
package com.bravalia.juicedefender;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

public class Service extends android.app.Service {
	/**
	 * Read in handleStart: the data-connection listener is installed for data control only when
	 * this is true.
	 */
	static final boolean hasFroyo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	/**
	 * On Gingerbread or later, loadSettings forces nightEndOnAlarm and nightStartOnClock off, so
	 * only older platforms use the clock-alarm night options.
	 */
	private static boolean hasGingerbread = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	/**
	 * The same three clock packages whose alarm content providers nextAlarmTime queries.
	 */
	static final HashSet<String> ignoredAlarmApps = new HashSet<String>(Arrays.asList(new String[] {"com.android.alarmclock", "com.android.deskclock", "com.htc.android.alarmclock"}));
	/**
	 * Filled once by the static initializer below with screen, power and app-defined action names.
	 */
	static final String[] actionFilters;
	/**
	 * Six entries, one per state index 0 to 5, the same length as the six notificationColors built
	 * in onCreate.
	 */
	static final String[] stateSuffixes = {"", " off", " on", "->", " off", " *" };
	/**
	 * Static, so it survives while the process lives. onCreate resets it and the first handleStart
	 * sets it. Once it is set, a SERVICE_CHECK start from the periodic alarm returns at once
	 * instead of rebuilding the running setup.
	 */
	private static boolean initialized = false;
	/**
	 * Cleared in onCreate. While it is true, onDestroy does not schedule the 5-minute restart
	 * alarm.
	 */
	static boolean destroying = false;

	/**
	 * Five rows, one per status index as in the five-entry status resource arrays below, and 21
	 * columns, the same count as the labels array built in onCreate.
	 */
	final int [][] timeTable = new int[5][21];
	final String [] statusNames = new String[5];
	final int [] statusCodes = new int[5];
	final int [] statusIcons = new int[5];
	/**
	 * Broadcast at the end of both branches of handleStart, so widgets redraw after every enable
	 * or disable pass.
	 */
	Intent widgetUpdateIntent = new Intent("com.bravalia.juicedefender.action.WIDGET_UPDATE");
	Intent dataWidgetUpdateIntent = new Intent("com.bravalia.juicedefender.action.DATAWIDGET_UPDATE");
	/**
	 * The single receiver for every action this service listens to. It is registered on the
	 * application context in handleStart and unregistered from that same context in teardown.
	 */
	private final ScreenReceiver screenReceiver = new ScreenReceiver(this);
	/**
	 * Started once in onCreate at minimum priority. handleStart posts its first screen-state
	 * message, and the disable path restores settings through it and then quits its looper.
	 */
	final ControllerThread controller = new ControllerThread(this);
	String timeoutHomeNetwork = "";
	Location lastLocation = null;
	Location previousLocation = null;
	/**
	 * The three arrays below run in parallel, indexed by the same status code 0 to 4. Codes 2 and
	 * 3 share the toggle icon, and their texts are the reverse of their labels' direction.
	 */
	final int[] statusLabelRes = new int[] {R.string.notification_label_forced_on, R.string.notification_label_forced_off, R.string.notification_label_enable, R.string.notification_label_disable, R.string.notification_label_auto};
	final int[] statusTextRes = new int[] {R.string.notification_text_on, R.string.notification_text_off, R.string.notification_text_off, R.string.notification_text_on, R.string.notification_text_auto};
	final int[] statusIconRes = new int[] {R.drawable.status_forced_on, R.drawable.status_forced_off, R.drawable.status_toggle, R.drawable.status_toggle, R.drawable.status_auto};
	/**
	 * Set in onCreate when the system package has to be reinstalled. handleStart and onDestroy
	 * then return at once, because the rest of setup never ran.
	 */
	private boolean systemInstallPending = false;
	final int[] sensorLevels = new int[] {8, 5, 10, 9, 12, 5, 6, 3};
	/**
	 * Stopped and released in onDestroy if present.
	 */
	LicenseChecker backgroundTask = null;

	String[] labels;
	/**
	 * Wall-clock time taken at each handleStart and in onDestroy. The alarm helpers and log stamps
	 * use it as "now", so alarms are computed from the last start rather than from the moment they
	 * are called.
	 */
	long lastCheckTime;
	PhoneStateListener phoneListener;
	PhoneStateListener wifiPhoneListener;
	/**
	 * Taken from the "notification" preference: 2 shows the custom layout, 1 a plain notification,
	 * and 0 no notification, with a 15-minute check alarm instead (see the end of handleStart).
	 */
	int notificationMode;
	boolean notifyDisable;
	boolean notifyEnable;
	boolean setupSystem;
	boolean fourGWorks;
	boolean threeGWorks;
	boolean cpuWorks;
	/**
	 * Starts as the "datalen" preference. loadSettings then sets it to 5 in tablet airplane mode
	 * and to 4 in plain tablet mode, and sets it to 0 when values 1 or 2 cannot get their
	 * data-control interfaces.
	 */
	int dataLength;
	/**
	 * Separate from the static App.masterEnabled. loadSettings computes it from the master
	 * preference and the setup version, then requires at least one managed feature and at least
	 * one trigger.
	 */
	boolean masterEnabled;
	boolean dataEnabled;

	boolean dataWifiPreferred;
	boolean dataDisableOnWifi;
	boolean dataAutoFix;
	boolean tabletAirplane;
	boolean wifiEnabled;
	boolean wifiAutoDisableEnabled;
	boolean threeGWifiPreferred;
	boolean threeGEnabled;
	boolean threeGDisableOnWifi;
	boolean fourGEnabled;
	boolean fourGAutoDisable;
	boolean fourGWifiPreferred;
	boolean fourGDisableOnWifi;
	boolean syncEnabled;
	boolean syncPing;
	boolean backgroundDataControl;
	boolean gpsEnabled;
	/**
	 * Stored in milliseconds; setBaseDefaults writes 30 minutes.
	 */
	long threeGDisableTimeout;
	boolean cpuEnabled;
	/**
	 * cpuMax, cpuMid and cpuMin are frequencies looked up from the "cpufreqs" array by stored
	 * indices, and only when cpuEnabled is set.
	 */
	int cpuMax;
	int cpuMid;
	int cpuMin;
	boolean baseData;
	boolean baseWifi;
	boolean baseThreeG;
	boolean baseFourG;
	boolean baseSync;

	boolean scheduleEnabled;
	boolean scheduleData;
	boolean scheduleWifi;
	boolean scheduleThreeG;
	boolean scheduleFourG;
	boolean scheduleSync;
	long scheduleDuration;

	boolean nightEnabled;
	boolean nightAirplane;
	boolean nightSilent;
	boolean nightVibrate;
	boolean nightEndOnAlarm;
	boolean nightStartOnClock;
	/**
	 * These first hold a half-hour slot converted to milliseconds after midnight, and then the
	 * absolute epoch time of the next window once loadSettings anchors them to today.
	 */
	long nightStart;
	long nightEnd;
	/**
	 * Milliseconds taken from Main.adaptiveStepMillis by stored step indices, and zero when night
	 * mode is off.
	 */
	long nightAdaptiveStart;
	long nightAdaptiveEnd;

	boolean peakEnabled;
	boolean peakData;
	boolean peakWifi;
	boolean peakThreeG;
	boolean peakFourG;
	boolean peakSync;
	/**
	 * peakEnd is anchored to an absolute time in the same way as nightEnd. peakFrequency and
	 * peakDuration are millisecond periods read as they are stored.
	 */
	long peakEnd;
	long peakFrequency;
	long peakDuration;

	boolean batteryEnabled;
	boolean chargerUsbEnabled;
	boolean chargerAcEnabled;
	int batteryThreshold;

	boolean screenEnabled;
	boolean screenOnlyAfterUnlock;
	boolean screenIgnoreOnLowBattery;
	boolean screenData;
	boolean screenWifi;
	boolean screenThreeG;
	boolean screenFourG;
	boolean screenSync;

	boolean brightnessEnabled;
	boolean brightnessDimmer;
	boolean colorTemperatureEnabled;
	boolean sunTimesEnabled;
	int brightnessMin;
	int brightnessMax;
	int colorTemperature;
	int lightSensorType;
	/**
	 * A curve factor derived in loadSettings from the middle brightness setting. It lies between 0
	 * and 3 when the looked-up value is between 0 and 100.
	 */
	double brightnessMid;

	boolean appsEnabled;
	boolean activityWatcherEnabled;
	boolean loadAppsEnabled;
	boolean appsActive;
	boolean appsData;
	boolean appsWifi;
	boolean appsThreeG;
	boolean appsFourG;
	boolean appsSync;

	boolean trafficEnabled;
	/**
	 * Logged with a KB unit together with trafficInterval in seconds, which gives the threshold
	 * per sampling interval.
	 */
	int trafficThreshold;
	long trafficInterval;
	long trafficStart;

	boolean locationEnabled;
	boolean location4GEnabled;

	boolean timeoutEnabled;
	boolean timeoutKeyguardEnabled;
	boolean timeoutHomeEnabled;
	/**
	 * All four timeouts are in milliseconds. timeoutLock and timeoutHome are stored as the time
	 * left after the screen timeout, plus a margin.
	 */
	int timeoutScreen;
	int timeoutLock;
	int timeoutKeyguard;
	int timeoutHome;

	boolean thirdPartyDisableApps;
	boolean thirdPartyEnableApps;
	String thirdPartyLastApp;
	boolean statsDirty;
	boolean ignoreThreeGState;
	/**
	 * Chosen in handleStart by phone type: CDMA phones get 5 and 4, other phones get 1 and 0.
	 */
	int dataNetworkType;
	int fourGNetworkType;
	int statsLevel;

	WifiManager wifiManager;
	TelephonyManager telephonyManager;
	AlarmManager alarmManager;
	ConnectivityManager connectivityManager;
	ContentResolver contentResolver;
	LocationManager locationManager;
	ActivityManager activityManager;
	KeyguardManager keyguardManager;
	KeyguardManager.KeyguardLock keyguardLock;
	NotificationManager notificationManager;
	Notification notification;
	RemoteViews notificationView;
	WindowManager windowManager;
	SensorManager sensorManager;
	Sensor lightSensor;
	SensorEventListener lightListener;
	View overlayView;
	View dimmerView;
	WindowManager.LayoutParams overlayParams;
	Intent lockIntent;

	PendingIntent delayedDisableIntent;
	PendingIntent threeGTimeoutIntent;
	PendingIntent lockTimeoutIntent;
	PendingIntent keyguardTimeoutIntent;
	PendingIntent batteryCheckIntent;
	PendingIntent serviceCheckIntent;
	PendingIntent wifiAutoDisableIntent;
	PendingIntent wimaxAutoDisableIntent;
	PendingIntent wifiAutoDisableClearIntent;
	PendingIntent wimaxAutoDisableClearIntent;
	PendingIntent nightStartIntent;
	PendingIntent nightStopIntent;
	PendingIntent temperatureIntent;
	PendingIntent[] notificationIntents;

	/**
	 * Set by loadSettings. handleStart reads it only after calling loadSettings, when it gates the
	 * MMS receiver action together with dataEnabled.
	 */
	private boolean settingsLoaded;
	/**
	 * Reflected from the service class in onCreate, and null when the platform lacks them.
	 * startForegroundCompat and handleStart then fall back to setForeground and plain notify or
	 * cancelAll calls.
	 */
	private Method startForegroundMethod;
	private Method stopForegroundMethod;
	private Method isScreenOnMethod;
	private ActivityWatcherListener activityWatcher;

	/**
	 * Created in onCreate, once per service instance.
	 */
	ServiceHelper trafficCounter;
	/**
	 * Looked up by reflection in onCreate so the service also loads on platforms where these
	 * methods are absent. A null value means the feature is unavailable.
	 */
	Method getMasterSyncMethod;
	Method setMasterSyncMethod;
	Method getMobileDataMethod;
	/**
	 * setRadio exists separately from the other lookups. When it is null, loadSettings treats
	 * tablet mode as airplane mode.
	 */
	Method setRadioMethod;
	/**
	 * Six colors read from resources in onCreate, in the same order as stateSuffixes.
	 */
	int[] notificationColors;

	/**
	 * Replaced on every handleStart. The old listener is detached with LISTEN_NONE first so that
	 * restarts do not pile up listeners, and onDestroy detaches it as well.
	 */
	private PhoneStateListener phoneStateListener;
	private boolean tabletMode;
	/**
	 * Milliseconds between schedule windows. Weekend settings may replace it, and scheduleAlarm
	 * uses it as the repeat period.
	 */
	private long scheduleFrequency;
	private long peakStart;

	static {
		// Built in a static block, once per class load.
		actionFilters = new String[] {
	        Intent.ACTION_SCREEN_ON,
	        Intent.ACTION_USER_PRESENT,
	        Intent.ACTION_SCREEN_OFF,
	        "com.bravalia.juicedefender.action.DELAYED_DISABLE",
	        "com.bravalia.juicedefender.action.WIFI_AUTODISABLE",
	        "com.bravalia.juicedefender.action.WIFI_AUTODISABLE_CLEAR",
	        "com.bravalia.juicedefender.action.NOTIFICATION_ENABLE",
	        "com.bravalia.juicedefender.action.NOTIFICATION_DISABLE",
	        "com.bravalia.juicedefender.action.NOTIFICATION_CLEAR",
	        "com.bravalia.juicedefender.action.KEYGUARD_TIMEOUT",
	        "com.bravalia.action.KEYGUARD_DISMISSED",
	        "com.bravalia.juicedefender.action.LOCK_TIMEOUT",
	        "com.bravalia.juicedefender.action.SCHEDULE_START",
	        "com.bravalia.juicedefender.action.SCHEDULE_STOP",
	        "com.bravalia.juicedefender.action.CHECK_BATTERY",
	        "com.bravalia.juicedefender.action.3G_TIMEOUT",
	        "com.bravalia.juicedefender.action.CHECK_3RDPARTY",
	        Intent.ACTION_POWER_CONNECTED,
	        Intent.ACTION_POWER_DISCONNECTED,
	        "com.bravalia.juicedefender.action.WIMAX_AUTODISABLE",
	        "com.bravalia.juicedefender.action.WIMAX_AUTODISABLE_CLEAR",
	        "com.bravalia.juicedefender.action.SET_TEMPERATURE",
	        "com.bravalia.juicedefender.action.NIGHT_START",
	        "com.bravalia.juicedefender.action.NIGHT_STOP",
	        "com.bravalia.juicedefender.action.PEAK_SCHEDULE_START",
	        "com.bravalia.juicedefender.action.PEAK_SCHEDULE_STOP",
	        "com.bravalia.juicedefender.action.PEAK_START",
	        "com.bravalia.juicedefender.action.PEAK_STOP",
	        "com.bravalia.juicedefender.action.LOAD_APPS",
	        "com.bravalia.juicedefender.action.DISABLE_BRIGHTNESS",
	        "com.bravalia.juicedefender.action.ENABLE_BRIGHTNESS"
		};
	}

	/**
	 * Maps an integer state to a log word. Only 2 counts as enabled; every other value yields
	 * "disabled".
	 */
	static String enabledString(int state) {
		return enabledString(state == 2, false);
	}

	/**
	 * The same as the one-argument form, except that restored=true wins over the state and yields
	 * "restored".
	 */
	static String enabledString(int state, boolean restored) {
		return enabledString(state == 2, restored);
	}

	private static String enabledString(boolean enabled, boolean restored) {
		if (restored) {
			return "restored";
		}
		if (enabled) {
			return "enabled";
		}
		return "disabled";
	}

	static String enabledString(boolean enabled) {
		return enabledString(enabled, false);
	}

	/**
	 * Like enabledString: only state 2 yields "enabling", and any other value yields "disabling".
	 */
	static String enablingString(int state) {
		if (state == 2) {
			return "enabling";
		}
		return "disabling";
	}

	static String restoredString(boolean restored) {
		if (restored) {
			return "restored";
		}
		return "set";
	}
	
	/**
	 * Per-radio defaults for the periodic schedule. 3G is the only radio left out of the schedule
	 * windows.
	 */
	protected static final void setScheduleDefaults() {
		PreferenceDatabase.putBoolean("scheduledata", true);
		PreferenceDatabase.putBoolean("schedule3g", false);
		PreferenceDatabase.putBoolean("schedule4g", true);
		PreferenceDatabase.putBoolean("schedulewifi", true);
		PreferenceDatabase.putBoolean("schedulesync", true);
	}
	
	protected static final void setPeakDefaults() {
		PreferenceDatabase.putBoolean("peakdata", true);
		PreferenceDatabase.putBoolean("peak3g", true);
		PreferenceDatabase.putBoolean("peak4g", true);
		PreferenceDatabase.putBoolean("peakwifi", true);
		PreferenceDatabase.putBoolean("peaksync", true);
	}
	
	/**
	 * Writes a full preference set for the stored profile. Profiles 1, 2 and 3 share the base
	 * defaults plus common overrides, 3 and 2 then add their own changes, 4 gets only the base,
	 * and any other value writes nothing but the edition limits. The threshold is read before
	 * setBaseDefaults overwrites it with 15, so profile 3 can put the user's value back.
	 */
	protected static void applyProfileDefaults() {
		int profile = PreferenceDatabase.getInt("profile");
		int batteryThreshold = PreferenceDatabase.getInt("batterythreshold");
		
		if (profile == 1 || profile == 3 || profile == 2) {
			setBaseDefaults();
			// Data control is switched on only when a data method is configured (datalen above 0),
			// which matches the dataEnabled rule in loadSettings.
			PreferenceDatabase.putBoolean("dataenabled", PreferenceDatabase.getInt("datalen") > 0);
			PreferenceDatabase.putBoolean("wifienabled", App.edition >= 2);
			PreferenceDatabase.putBoolean("wifiautodisable", true);
			PreferenceDatabase.putBoolean("wifipreferred", false);
			PreferenceDatabase.putBoolean("locationenabled", false);
			PreferenceDatabase.putBoolean("4genabled", PreferenceDatabase.getBoolean("4gworks"));
			PreferenceDatabase.putBoolean("4gautodisable", true);
			// The values are in milliseconds: one schedule window every 15 minutes, each lasting
			// 30 seconds.
			PreferenceDatabase.putInt("schedulefrequency", 900000);
			PreferenceDatabase.putInt("scheduleduration", 60000 / 2);
			PreferenceDatabase.putBoolean("scheduleenabled", true);
			PreferenceDatabase.putBoolean("nightenabled", App.edition >= 2);
			// These are half-hour slots that loadSettings multiplies by 30 minutes: 4 gives 02:00
			// and 12 gives 06:00.
			PreferenceDatabase.putInt("nightstart", 4);
			PreferenceDatabase.putInt("nightend", 12);
			PreferenceDatabase.putBoolean("appsenabled", false);
			
			// Mode 2, the custom notification layout, is reduced to the plain notification; mode 0
			// is kept.
			if (PreferenceDatabase.getInt("notification") == 2) {
				PreferenceDatabase.putInt("notification", 1);
			}
			PreferenceDatabase.putBoolean("notifdisable", false);
			// Profile 1 turns off enable notifications, and the other profiles in this branch turn
			// them on.
			PreferenceDatabase.putBoolean("notifenable", profile != 1);
		} else if (profile == 4) {
			setBaseDefaults();
		}
		
		if (profile == 3) {
			PreferenceDatabase.putBoolean("wifipreferred", true);
			PreferenceDatabase.putBoolean("screenignoreonlowbattery", true);
			PreferenceDatabase.putBoolean("batteryenabled", true);
			// Puts back the threshold read before setBaseDefaults replaced it with 15.
			PreferenceDatabase.putInt("batterythreshold", batteryThreshold);
			// Windows every 30 minutes lasting 1 minute, with traffic sampled every 5 seconds
			// against a threshold of 1.
			PreferenceDatabase.putInt("schedulefrequency", 1800000);
			PreferenceDatabase.putInt("scheduleduration", 60000);
			PreferenceDatabase.putBoolean("trafficenabled", true);
			PreferenceDatabase.putInt("trafficinterval", 5000);
			PreferenceDatabase.putInt("trafficthreshold", 1);
			PreferenceDatabase.putBoolean("appsenabled", true);
		}
		
		// Turns off the time-based triggers (screen, battery, schedule, night, peak, weekend) and
		// relies on location, traffic and app triggers, with sync and ping on.
		if (profile == 2) {
			PreferenceDatabase.putBoolean("wifipreferred", true);
			PreferenceDatabase.putBoolean("screenenabled", false);
			PreferenceDatabase.putBoolean("batteryenabled", false);
			PreferenceDatabase.putBoolean("scheduleenabled", false);
			PreferenceDatabase.putBoolean("nightenabled", false);
			PreferenceDatabase.putBoolean("peakenabled", false);
			PreferenceDatabase.putBoolean("weenabled", false);
			PreferenceDatabase.putBoolean("locationenabled", true);
			PreferenceDatabase.putBoolean("trafficenabled", true);
			PreferenceDatabase.putInt("trafficinterval", 5000);
			PreferenceDatabase.putInt("trafficthreshold", 1);
			PreferenceDatabase.putBoolean("appsenabled", true);
			PreferenceDatabase.putBoolean("4gdisableonwifi", true);
			PreferenceDatabase.putBoolean("syncenabled", true);
			PreferenceDatabase.putBoolean("syncping", true);
		}
		
		// Run last so the edition limits override whatever the profile just wrote.
		applyLegacyDefaults();
	}

	/**
	 * Writes the baseline for every feature. applyProfileDefaults then changes parts of it for
	 * each profile.
	 */
	private static void setBaseDefaults() {
		PreferenceDatabase.putBoolean("tabletmode", false);
		PreferenceDatabase.putBoolean("3genabled", false);
		
		// 30 minutes, in milliseconds.
		PreferenceDatabase.putInt("3gdisabletimeout", 30 * 60000);
		PreferenceDatabase.putBoolean("syncenabled", true);
		PreferenceDatabase.putBoolean("syncping", true);
		PreferenceDatabase.putBoolean("bgdataenabled", false);
		PreferenceDatabase.putBoolean("gpsenabled", false);
		
		PreferenceDatabase.putBoolean("basedata", false);
		PreferenceDatabase.putBoolean("basewifi", false);
		PreferenceDatabase.putBoolean("base3g", false);
		PreferenceDatabase.putBoolean("base4g", false);
		PreferenceDatabase.putBoolean("basesync", false);
		PreferenceDatabase.putBoolean("timeoutenabled", false);
		PreferenceDatabase.putInt("timeoutscreen", 1);
		PreferenceDatabase.putInt("timeoutlock", 4);
		PreferenceDatabase.putInt("timeouthome", 6);
		PreferenceDatabase.putInt("timeoutkeyguard", 0);
		PreferenceDatabase.putBoolean("timeouthomeenabled", false);
		PreferenceDatabase.putBoolean("brightnessenabled", false);
		PreferenceDatabase.putInt("brightnessmin", 3);
		PreferenceDatabase.putInt("brightnessmid", 10);
		PreferenceDatabase.putInt("brightnessmax", 17);
		// A device with a light sensor gets sensor type 2. Without one it gets 0, which
		// loadSettings treats as the sun-time brightness path.
		PreferenceDatabase.putInt("sensor", PreferenceDatabase.getBoolean("haslightsensor") ? 2 : 0);
		PreferenceDatabase.putInt("colortemperature", 0);
		PreferenceDatabase.putBoolean("cpuenabled", false);
		
		// Indices into the frequency table rather than frequencies. For example, 8 frequencies
		// give min 0, mid 4 and max 7. With 2 or fewer entries the stored indices are left
		// unchanged.
		int [] freqs = PreferenceDatabase.getIntArray("cpufreqs");
		if (freqs.length > 2) {
			PreferenceDatabase.putInt("cpuminindex", 0);
			PreferenceDatabase.putInt("cpumidindex", freqs.length / 2);
			PreferenceDatabase.putInt("cpumaxindex", freqs.length - 1);
		}
		
		setScheduleDefaults();
		// Step indices into Main.adaptiveStepMillis, not milliseconds.
		PreferenceDatabase.putInt("nightadaptivestart", 3);
		PreferenceDatabase.putInt("nightadaptiveend", 8);

		PreferenceDatabase.putBoolean("nightairplane", false);
		PreferenceDatabase.putBoolean("nightendonalarm", false);
		PreferenceDatabase.putBoolean("nightstartonclock", false);
		PreferenceDatabase.putBoolean("nightsilent", false);
		PreferenceDatabase.putBoolean("nightvibrate", false);
		
		PreferenceDatabase.putBoolean("peakenabled", false);
		// Half-hour slots: 20 is 10:00 and 30 is 15:00. The peak window repeats every 5 minutes
		// and each burst lasts 30 seconds.
		PreferenceDatabase.putInt("peakstart", 20);
		PreferenceDatabase.putInt("peakend", 30);
		PreferenceDatabase.putInt("peakfrequency", 300000);
		PreferenceDatabase.putInt("peakduration", 30000);
		setPeakDefaults();
		
		// The weekend set defaults to Saturday and Sunday. Its schedule runs hourly for 2 minutes,
		// its night window is slots 4 to 16 (02:00 to 08:00), and its peak window is slots 24 to
		// 32 (12:00 to 16:00).
		PreferenceDatabase.putBoolean("weenabled", false);
		PreferenceDatabase.putBoolean("wemon", false);
		PreferenceDatabase.putBoolean("wetue", false);
		PreferenceDatabase.putBoolean("wewed", false);
		PreferenceDatabase.putBoolean("wethu", false);
		PreferenceDatabase.putBoolean("wefri", false);
		PreferenceDatabase.putBoolean("wesat", true);
		PreferenceDatabase.putBoolean("wesun", true);
		PreferenceDatabase.putBoolean("wescheduleenabled", false);
		PreferenceDatabase.putInt("weschedulefrequency", 60 * 60000);
		PreferenceDatabase.putInt("wescheduleduration", 120000);
		PreferenceDatabase.putBoolean("wenightenabled", false);
		PreferenceDatabase.putInt("wenightstart", 4);
		PreferenceDatabase.putInt("wenightend", 16);
		PreferenceDatabase.putBoolean("wepeakenabled", false);
		PreferenceDatabase.putInt("wepeakstart", 24);
		PreferenceDatabase.putInt("wepeakend", 32);
		PreferenceDatabase.putInt("wepeakfrequency", 1800000);
		PreferenceDatabase.putInt("wepeakduration", 60000);
		
		// The battery trigger starts on at 15%, and AC charging counts as a trigger while USB
		// charging does not.
		PreferenceDatabase.putBoolean("batteryenabled", true);
		PreferenceDatabase.putInt("batterythreshold", 15);
		PreferenceDatabase.putBoolean("chargeracenabled", true);
		PreferenceDatabase.putBoolean("chargerusbenabled", false);
		PreferenceDatabase.putBoolean("screenenabled", true);
		PreferenceDatabase.putBoolean("screenignoreonlowbattery", false);
		
		setScreenDefaults();
		// Traffic is sampled every 15 seconds against a threshold of 10, starting 15 seconds in.
		PreferenceDatabase.putBoolean("trafficenabled", true);
		PreferenceDatabase.putInt("trafficinterval", 15000);
		PreferenceDatabase.putInt("trafficthreshold", 10);
		PreferenceDatabase.putInt("trafficstart", 15000);
		PreferenceDatabase.putBoolean("appsignoreservicesonlowbattery", true);
		
		setAppsDefaults();
		PreferenceDatabase.putBoolean("location4genabled", false);
	}

	/**
	 * Limits each edition. Editions 2 and below turn off the advanced features and reset the
	 * adaptive night steps. Edition 1 also turns off WiFi, night, apps and location, fixes the
	 * threshold at 15, and clamps the schedule frequency to between 15 and 30 minutes: for
	 * example, 300000 becomes 900000 and 3600000 becomes 1800000.
	 */
	protected static final void applyLegacyDefaults() {
		if (App.edition <= 2) {
			PreferenceDatabase.putBoolean("brightnessenabled", false);
			PreferenceDatabase.putBoolean("timeoutenabled", false);
			PreferenceDatabase.putBoolean("cpuenabled", false);
			PreferenceDatabase.putBoolean("3genabled", false);
			PreferenceDatabase.putInt("nightadaptivestart", 0);
			PreferenceDatabase.putInt("nightadaptiveend", 10);
			PreferenceDatabase.putBoolean("nightairplane", false);
			PreferenceDatabase.putBoolean("nightsilent", false);
			PreferenceDatabase.putBoolean("nightstartonclock", false);
			PreferenceDatabase.putBoolean("nightendonalarm", false);
			PreferenceDatabase.putBoolean("peakenabled", false);
			PreferenceDatabase.putBoolean("weenabled", false);
			PreferenceDatabase.putBoolean("wescheduleenabled", false);
			PreferenceDatabase.putBoolean("wenightenabled", false);
			PreferenceDatabase.putBoolean("wepeakenabled", false);
		}
		if (App.edition == 1) {
			PreferenceDatabase.putBoolean("wifienabled", false);
			PreferenceDatabase.putBoolean("nightenabled", false);
			if (PreferenceDatabase.getInt("schedulefrequency") < 900000) {
				PreferenceDatabase.putInt("schedulefrequency", 900000);
			} else if (PreferenceDatabase.getInt("schedulefrequency") > 1800000) {
				PreferenceDatabase.putInt("schedulefrequency", 1800000);
			}
			PreferenceDatabase.putInt("batterythreshold", 15);
			
			PreferenceDatabase.putBoolean("appsenabled", false);
			PreferenceDatabase.putBoolean("locationenabled", false);
		}
	}

	/**
	 * Start-only service: returning null means clients cannot bind to it.
	 */
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * START_STICKY lets the system restart the service with a null intent, which handleStart logs
	 * as a restart by the system and handles as a normal start.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStart(intent);
		
		return START_STICKY;
	}
	
	/**
	 * Screen-on defaults: every radio follows the screen, while sync does not.
	 */
	protected final static void setScreenDefaults() {
		PreferenceDatabase.putBoolean("screendata", true);
		PreferenceDatabase.putBoolean("screen3g", true);
		PreferenceDatabase.putBoolean("screen4g", true);
		PreferenceDatabase.putBoolean("screenwifi", true);
		PreferenceDatabase.putBoolean("screensync", false);
	}

	/**
	 * App-trigger defaults, with the same pattern as the screen defaults: every radio follows,
	 * sync does not.
	 */
	protected final static void setAppsDefaults() {
		PreferenceDatabase.putBoolean("appsdata", true);
		PreferenceDatabase.putBoolean("apps3g", true);
		PreferenceDatabase.putBoolean("apps4g", true);
		PreferenceDatabase.putBoolean("appswifi", true);
		PreferenceDatabase.putBoolean("appssync", false);
	}
	
	/**
	 * Runs once per instance before any start request. When App.masterEnabled is false it returns
	 * at once, and handleStart, onDestroy and onLowMemory check the same flag, so none of them
	 * touch the managers that stay null here.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		if (!App.masterEnabled) {
			return;
		}
		// With "allowsystem" set, a missing or outdated system package stops this instance after
		// an update attempt. If the update cannot run alone, a notification that opens the main
		// launcher activity asks the user to finish it. Without "allowsystem" startup continues
		// without the package.
		if (!SystemSetup.checkSystemPackage(this)) {
			if (PreferenceDatabase.getBoolean("allowsystem")) {
				systemInstallPending = true;

				if (!SystemSetup.updateSystemPackage(this, false)) {
					PreferenceDatabase.logWarning("JuiceDefender.Service", "User intervention required to update the system package");
					PreferenceDatabase.putBoolean("allowsystem", true);
					notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					this.notification = new Notification(R.drawable.notification_error, getString(R.string.system_install), System.currentTimeMillis());
					this.notification.setLatestEventInfo(this, getString(R.string.app_name), getString(R.string.system_install), PendingIntent.getActivity(this, 0, (new Intent(this, Main.class)).setAction("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER"), PendingIntent.FLAG_UPDATE_CURRENT));
					this.notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR;
					// Notification id 1233 is separate from the 8941 and 8942 ids used for the
					// running notification.
					notificationManager.notify(1233, this.notification);
				}

				stopSelf();
				return;
			}
		}
        
		// The controller is started only here. handleStart only pauses it and posts to it, so it
		// must not be started a second time.
		controller.setPriority(Thread.MIN_PRIORITY);
		controller.start();
		// 21 labels, one per column of timeTable.
		labels = new String[]{
				getString(R.string.data_label),
				getString(R.string.cause),
				getString(R.string.schedule_label),
				getString(R.string.night_label),
				getString(R.string.battery_label),
				getString(R.string.peaktitle),
				getString(R.string.screen_label),
				getString(R.string.apps_label),
				getString(R.string.timeout_name2),
				getString(R.string.traffic_label),
				getString(R.string.shortcut_background),
				getString(R.string.wifi_label),
				getString(R.string.shortcut_sync),
				getString(R.string.accounts),
				getString(R.string.shortcut_brightness),
				getString(R.string.location),
				getString(R.string.cpu_label),
				getString(R.string.tabletmode),
				getString(R.string.batteryretrievetitle),
				getString(R.string.menu_stats),
				getString(R.string.last_service_check),
		};
		
		// If startForeground, stopForeground or either master-sync method is missing, the outer
		// catch sets all five fields to null. The nested tries let a missing getMobileDataEnabled
		// or isScreenOn fail alone without clearing the others.
		try {
			startForegroundMethod = getClass().getMethod(
					"startForeground",
					new Class[] { int.class, Notification.class });
            stopForegroundMethod = getClass().getMethod(
					"stopForeground",
					new Class[] { boolean.class });
            setMasterSyncMethod = ContentResolver.class.getMethod(
    				"setMasterSyncAutomatically", new Class[] {boolean.class});
            getMasterSyncMethod = ContentResolver.class.getMethod(
    				"getMasterSyncAutomatically", new Class[] {});
            try {
            	getMobileDataMethod = ConnectivityManager.class.getMethod(
    				"getMobileDataEnabled", new Class[] {});
            } catch (NoSuchMethodException e) {
            	getMobileDataMethod = null;
            }
            try {
            	isScreenOnMethod = PowerManager.class.getMethod("isScreenOn");
            } catch (NoSuchMethodException e) {
            	isScreenOnMethod = null;
            }
        } catch (NoSuchMethodException e) {
        	stopForegroundMethod = null;
        	startForegroundMethod = null;
        	getMasterSyncMethod = null;
        	setMasterSyncMethod = null;
        	getMobileDataMethod = null;
        }
		// Looked up alone because its absence only affects tablet mode: loadSettings then switches
		// tablet mode to airplane mode.
		try {
			setRadioMethod = ConnectivityManager.class.getMethod(
					"setRadio",
					new Class[] { int.class, boolean.class });
        } catch (NoSuchMethodException e) {
            PreferenceDatabase.logInfo("JuiceDefender.Service", "Radio control unavailable");
        }

        // The flag is cleared here and set back only at the end of onDestroy, so finding it false
        // means the previous instance ended before reaching that line.
        if (!PreferenceDatabase.getBoolean("cleanshutdown"))
        	PreferenceDatabase.logWarning("JuiceDefender.Service", "JuiceDefender wasn't shut down properly!");
		PreferenceDatabase.putBoolean("cleanshutdown", false);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		contentResolver = this.getContentResolver();
		trafficCounter = new ServiceHelper();
		// Restarts this service with a SERVICE_CHECK action. Mode 0 uses it as a 15-minute
		// repeating check, and onDestroy and onLowMemory use it as a one-time 5-minute restart.
		serviceCheckIntent = PendingIntent.getService(this, 0, new Intent(this, Service.class).setAction("com.bravalia.juicedefender.action.SERVICE_CHECK"), PendingIntent.FLAG_UPDATE_CURRENT);
		// Both flags are static and can outlive an earlier instance in the same process, so each
		// new instance resets them.
		initialized = false;
		destroying = false;
		
		Resources res = getResources();
		notificationColors = new int[] {
				res.getColor(R.color.working_enable),
				res.getColor(R.color.working_disable),
				res.getColor(R.color.working_ignore),
				res.getColor(R.color.working_ignore),
				res.getColor(R.color.working_disable),
				res.getColor(R.color.working_error),
		};
	}
	
	/**
	 * Called for every start request through onStart and onStartCommand, so it may run many times
	 * per instance. Each run rebuilds everything: it pauses the controller, reloads the settings,
	 * tears down the last registration and then enables or disables the whole setup.
	 */
	private final void handleStart(Intent intent) {
		if (intent == null) {
			PreferenceDatabase.logWarning("JuiceDefender.Service", "The service was killed by the system! Restarting now.");
			// The replacement intent has no action, so the start is logged as a restart by the
			// system.
			intent = new Intent(this, Service.class);
		}
		if (!App.masterEnabled) {
			return;
		}
		if (systemInstallPending) {
			return;
		}
		
		App.applyLocale(getApplicationContext(), false);
		App.setServiceActive();
		
		String action = intent.getAction();
		// A periodic check against an instance that is already running needs no work. After
		// process death the static flag is false again, so the same intent rebuilds everything.
		if (initialized && "com.bravalia.juicedefender.action.SERVICE_CHECK".equals(action)) {
			return;
		}
		// Keeps the controller from acting on fields while loadSettings rewrites them.
		controller.running = false;
		initialized = true;
		
		loadSettings();
		
		boolean isCdma = PreferenceDatabase.getInt("phonetype") == TelephonyManager.PHONE_TYPE_CDMA;
		dataNetworkType = isCdma ? 5 : 1;
		fourGNetworkType = isCdma ? 4 : 0;
		
		lastCheckTime = System.currentTimeMillis();
		// A start counts as the user's only if it has the SERVICE_USER action and its "time" extra
		// is under 20 seconds old. For example, an extra stamped 25 seconds ago, or a missing
		// extra read as 0, gives false.
		boolean userStart = "com.bravalia.juicedefender.action.SERVICE_USER".equals(action) && (intent.getLongExtra("time", 0L) > lastCheckTime - 20000L);

		// Without the reflected isScreenOn, or if calling it fails, the screen state is guessed:
		// it is taken as on only for a fresh start by the user.
		boolean screenOn;
		if (isScreenOnMethod != null) {
			try {
				screenOn = ((Boolean) isScreenOnMethod.invoke(
						getSystemService(Context.POWER_SERVICE))).booleanValue();
			} catch (Exception e) {
				e.printStackTrace();
				screenOn = userStart;
			}
		} else {
			screenOn = userStart;
		}

		if (userStart) {
			// Start with lock hidden
			PreferenceDatabase.putBoolean("lockvisible", false);
		} else {
			if ("com.bravalia.juicedefender.action.SERVICE_WEEKEND".equals(action)) {
				PreferenceDatabase.logInfo("JuiceDefender.Service", "Service (re)started by JuiceDefender (weekend)");
			} else {
				PreferenceDatabase.logWarning("JuiceDefender.Service", "Service (re)started by OS!");
			}
		}
		
		// Takes down the previous run's foreground notification before a new one is chosen.
		// Without stopForeground, every notification of this app is cancelled instead.
		if (stopForegroundMethod != null) {
			try {
				stopForegroundMethod.invoke(this, new Object[] { Boolean.TRUE });
			} catch (InvocationTargetException e) {
				Log.e("JuiceDefender.Service", "Unable to invoke stopForeground", e);
			} catch (IllegalAccessException e) {
				Log.e("JuiceDefender.Service", "Unable to invoke stopForeground", e);
			}
		} else {
			notificationManager.cancelAll();
			setForeground(false);
		}
		
		// Must come before the new registration: it unregisters the receiver and clears last run's
		// pending intents, so actions from the old settings stop arriving.
		teardown();

		// Closes every open statistics interval at the restart time so that nothing counts across
		// the reload.
		PreferenceDatabase.recordStatEdge(PreferenceDatabase.statCharging, false, lastCheckTime);
		PreferenceDatabase.recordStatEdge(PreferenceDatabase.statSync, false, lastCheckTime);
		PreferenceDatabase.recordStatEdge(PreferenceDatabase.statIdle, false, lastCheckTime);
		PreferenceDatabase.recordStatEdge(PreferenceDatabase.statMobile, false, lastCheckTime);
		PreferenceDatabase.recordStatEdge(PreferenceDatabase.statGps, false, lastCheckTime);
		PreferenceDatabase.recordStatEdge(PreferenceDatabase.statBluetooth, false, lastCheckTime);
		PreferenceDatabase.recordStatEdge(PreferenceDatabase.statWifi, false, lastCheckTime);
		
		// The instance flag computed by loadSettings, which also requires at least one feature and
		// one trigger.
		if (this.masterEnabled) {
			delayedDisableIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.DELAYED_DISABLE"), PendingIntent.FLAG_UPDATE_CURRENT);
	        IntentFilter filter = new IntentFilter();
			
	        filter.addAction(Intent.ACTION_SCREEN_ON);
	        filter.addAction(Intent.ACTION_USER_PRESENT);
	        filter.addAction(Intent.ACTION_SCREEN_OFF);
	        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
	        filter.addAction("com.bravalia.juicedefender.action.DELAYED_DISABLE");

		    // Edition 3 and edition 2 each open their own launcher activity, and every other
		    // edition opens the base one.
		    Class<?> launcherClass = App.edition == 3 ? LauncherUltimate.class : App.edition == 2 ? LauncherPlus.class : Launcher.class;
	        PendingIntent startLauncher = PendingIntent.getActivity(this, 0,
	        		new Intent(this, launcherClass).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
	        // Modes 1 and 2 both need the Notification object. Mode 2 later adds its custom view.
	        if (notificationMode != 0) {
	        	notification = new Notification();
	        	notification.icon = R.drawable.ic_statusbar;
	            notification.iconLevel = 0;
	        	notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONLY_ALERT_ONCE;
	        	PendingIntent enableNotificationPI = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.NOTIFICATION_ENABLE"), PendingIntent.FLAG_UPDATE_CURRENT);
	        	PendingIntent disableNotificationPI = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.NOTIFICATION_DISABLE"), PendingIntent.FLAG_UPDATE_CURRENT);
	        	PendingIntent clearNotificationPI = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.NOTIFICATION_CLEAR"), PendingIntent.FLAG_UPDATE_CURRENT);
			    // Five entries in status-code order, parallel to statusLabelRes: codes 0 and 1
			    // clear the notification, 2 enables, 3 disables, and 4 opens the launcher.
			    notificationIntents = new PendingIntent[] { clearNotificationPI, clearNotificationPI, enableNotificationPI, disableNotificationPI, startLauncher };
	        	filter.addAction("com.bravalia.juicedefender.action.NOTIFICATION_ENABLE");
	        	filter.addAction("com.bravalia.juicedefender.action.NOTIFICATION_DISABLE");
	        	filter.addAction("com.bravalia.juicedefender.action.NOTIFICATION_CLEAR");
	        }
	        
		    // Location needs the WiFi auto-disable alarm even without the WiFi auto-disable
		    // option. With location on, the location manager replaces the separate clear alarm.
		    if (this.wifiEnabled || this.locationEnabled) {
		    	if (this.wifiAutoDisableEnabled || this.locationEnabled) {
					this.wifiAutoDisableIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.WIFI_AUTODISABLE"), PendingIntent.FLAG_UPDATE_CURRENT);
			        filter.addAction("com.bravalia.juicedefender.action.WIFI_AUTODISABLE");
		    	}
		    	if (this.locationEnabled) {
					locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		    	} else {
					this.wifiAutoDisableClearIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.WIFI_AUTODISABLE_CLEAR"), PendingIntent.FLAG_UPDATE_CURRENT);
			        filter.addAction("com.bravalia.juicedefender.action.WIFI_AUTODISABLE_CLEAR");
		    	}
		        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		    }
	        
	        // The lock timeout is always set up with the timeout feature. The keyguard timeout,
	        // the dismissal broadcast and the Lock activity intent are added only when
	        // loadSettings found the keyguard delay shorter than the lock delay.
	        if (this.timeoutEnabled) {
		        filter.addAction("com.bravalia.juicedefender.action.LOCK_TIMEOUT");
				this.lockTimeoutIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.LOCK_TIMEOUT"), PendingIntent.FLAG_UPDATE_CURRENT);

				keyguardLock = keyguardManager.newKeyguardLock("JuiceDefender");
				if (timeoutKeyguardEnabled) {
					filter.addAction("com.bravalia.juicedefender.action.KEYGUARD_TIMEOUT");
					filter.addAction("com.bravalia.action.KEYGUARD_DISMISSED");
					this.keyguardTimeoutIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.KEYGUARD_TIMEOUT"), PendingIntent.FLAG_UPDATE_CURRENT);
		            lockIntent = new Intent(this, Lock.class);
		            lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				}
	        }
	        
	        // The 3G actions include two broadcasts from the separate system package, which
	        // loadSettings requires before enabling 3G.
	        if (this.threeGEnabled) {
				this.threeGTimeoutIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.3G_TIMEOUT"), PendingIntent.FLAG_UPDATE_CURRENT);
		        filter.addAction("com.bravalia.juicedefender.system.action.3G_CHECKED");
		        filter.addAction("com.bravalia.juicedefender.system.action.3G_TOGGLED");
		        filter.addAction("com.bravalia.juicedefender.action.3G_TIMEOUT");
	        }
	        // The auto-disable alarms exist when 4G auto-disable or 4G location is on. The vendor
	        // WiMAX state broadcast is watched whenever 4G is managed.
	        if (this.fourGEnabled) {
	        	if (this.fourGAutoDisable || this.location4GEnabled) {
					this.wimaxAutoDisableIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.WIMAX_AUTODISABLE"), PendingIntent.FLAG_UPDATE_CURRENT);
					this.wimaxAutoDisableClearIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.WIMAX_AUTODISABLE_CLEAR"), PendingIntent.FLAG_UPDATE_CURRENT);
					filter.addAction("com.bravalia.juicedefender.action.WIMAX_AUTODISABLE");
					filter.addAction("com.bravalia.juicedefender.action.WIMAX_AUTODISABLE_CLEAR");
	        	}
	        	filter.addAction("com.htc.net.wimax.WIMAX_ENABLED_CHANGED");
			}
	        if (this.syncEnabled) {
				filter.addAction("com.android.sync.SYNC_CONN_STATUS_CHANGED");
	        }
	        if (this.backgroundDataControl) {
		        filter.addAction(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
	        }
	        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
	        
	        // The same condition as sunTimesEnabled: color temperature, or brightness without a
	        // light sensor, needs the timed temperature alarm.
	        if (this.colorTemperatureEnabled || (this.brightnessEnabled && this.lightSensorType == 0)) {
	        	this.temperatureIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.SET_TEMPERATURE"), PendingIntent.FLAG_UPDATE_CURRENT);
	        	filter.addAction("com.bravalia.juicedefender.action.SET_TEMPERATURE");
	        }
			// The InstallerFix component is enabled only while brightness control is on.
			// DONT_KILL_APP keeps this process running through the change.
			getPackageManager().setComponentEnabledSetting(new ComponentName(this, InstallerFix.class), this.brightnessEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	        if (this.brightnessEnabled) {
	        	filter.addAction("com.bravalia.juicedefender.action.ENABLE_BRIGHTNESS");
	        	filter.addAction("com.bravalia.juicedefender.action.DISABLE_BRIGHTNESS");
	    		windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	        	// Sensor type 0 means no light sensor is used, so the sensor manager stays null.
	        	// teardown checks for null before unregistering.
	        	if (lightSensorType > 0) {
			        this.sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
			        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
	        	}
	        }
	        
	        if (this.scheduleEnabled) {
		        filter.addAction("com.bravalia.juicedefender.action.SCHEDULE_START");
		        filter.addAction("com.bravalia.juicedefender.action.SCHEDULE_STOP");
	        }
	        
	        if (this.batteryEnabled) {
	        	batteryCheckIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.CHECK_BATTERY"), PendingIntent.FLAG_UPDATE_CURRENT);
	        	filter.addAction("com.bravalia.juicedefender.action.CHECK_BATTERY");
	        }
	        // Charger events are needed both by the battery trigger and by the AC and USB charger
	        // triggers.
	        if (this.batteryEnabled || this.chargerAcEnabled || this.chargerUsbEnabled) {
	        	filter.addAction(Intent.ACTION_POWER_CONNECTED);
	        	filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
	        }
	        if (this.nightEnabled) {
	        	this.nightStartIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.NIGHT_START"), PendingIntent.FLAG_UPDATE_CURRENT);
	        	this.nightStopIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.NIGHT_STOP"), PendingIntent.FLAG_UPDATE_CURRENT);
		        filter.addAction("com.bravalia.juicedefender.action.NIGHT_START");
		        filter.addAction("com.bravalia.juicedefender.action.NIGHT_STOP");
	        }
	        if (this.peakEnabled) {
		        filter.addAction("com.bravalia.juicedefender.action.PEAK_START");
		        filter.addAction("com.bravalia.juicedefender.action.PEAK_STOP");
		        // The repeating peak windows are registered only for a nonzero frequency;
		        // schedulePeakSchedule cancels its alarm in the same case.
		        if (this.peakFrequency > 0) {
			        filter.addAction("com.bravalia.juicedefender.action.PEAK_SCHEDULE_START");
			        filter.addAction("com.bravalia.juicedefender.action.PEAK_SCHEDULE_STOP");
		        }
	        }
	        
	        // Tethering changes matter whenever any mobile radio is managed.
	        if (this.dataEnabled || this.threeGEnabled || this.fourGEnabled) {
	        	filter.addAction("android.net.conn.TETHER_STATE_CHANGED");
	        }	        
	        
	        if (this.dataEnabled && this.settingsLoaded) {
	        	filter.addAction("com.bravalia.juicedefender.action.MMS_RECEIVER");
	        }
	        if (this.dataEnabled) {
	        	filter.addAction("com.bravalia.juicedefender.action.TOGGLE_DATA_FROM_WIDGET");
	        }
	        
	        filter.addAction(Intent.ACTION_SHUTDOWN);
	        
	        filter.addAction("com.bravalia.juicedefender.action.CHECK_3RDPARTY");
	        
	        // Detached before a new listener may be created, so repeated starts never leave two
	        // listeners attached.
	        if (phoneStateListener != null) {
	        	telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	        	phoneStateListener = null;
	        }
	        // Java operator precedence groups this as (dataEnabled and hasFroyo) or threeGEnabled:
	        // 3G control gets the listener on any platform.
	        if (this.dataEnabled && hasFroyo || this.threeGEnabled) {
	            phoneStateListener = new DataConnectionListener(this);
	        	telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	        }
	        if (this.appsEnabled) {
				this.activityWatcher = new ServiceCallback(this);
	        	// The registration result is saved in "activitywatcher", which teardown checks
	        	// before unregistering.
	        	activityWatcherEnabled = DeviceUtil.registerListener(activityWatcher);
				PreferenceDatabase.putBoolean("activitywatcher", activityWatcherEnabled);
				if (loadAppsEnabled) {
					filter.addAction("com.bravalia.juicedefender.action.LOAD_APPS");
				}
	        }

	        // Registered on the application context, which teardown also uses for the unregister
	        // call. The two contexts must match.
	        getApplicationContext().registerReceiver(this.screenReceiver, filter);

	        // Index 4 of notificationIntents opens the launcher when the notification is tapped.
	        int topIndex = 4;
	        if (notificationMode == 2) {
		        this.notificationView = new RemoteViews(getPackageName(), R.layout.notification);
		        this.notification.contentView = this.notificationView;
                this.notification.contentIntent = notificationIntents[topIndex];
		        // Rows for features that are off are removed with GONE. 3G and 4G rows also need
		        // the hardware check flags.
		        this.notificationView.setViewVisibility(R.id.notification_data, dataEnabled ? View.VISIBLE : View.GONE);
		        this.notificationView.setViewVisibility(R.id.notification_wifi, wifiEnabled ? View.VISIBLE : View.GONE);
		        this.notificationView.setViewVisibility(R.id.notification_3g, threeGWorks && threeGEnabled ? View.VISIBLE : View.GONE);
		        this.notificationView.setViewVisibility(R.id.notification_4g, fourGWorks && fourGEnabled ? View.VISIBLE : View.GONE);
                // Mode 2 uses id 8941 and mode 1 uses 8942. teardown's cancelAll removes whichever
                // one is showing.
                startForegroundCompat(8941, this.notification);
	        } else if (notificationMode == 1) {
                this.notification.setLatestEventInfo(this, "JuiceDefender", "", notificationIntents[topIndex]);
		        startForegroundCompat(8942, this.notification);
	        } else {
	        	// Without a notification, a 15-minute inexact check alarm brings the service back
	        	// if it stops; inexact lets the system batch it.
	        	setForeground(true);
	            alarmManager.setInexactRepeating(AlarmManager.RTC, lastCheckTime + 900000L, 900000L, serviceCheckIntent);
	        }
	        // Location triggers depend on the network provider. When that provider is off, the
	        // feature is dropped for this run only; the receiver actions and alarm registered
	        // above stay in place.
	        if (this.locationEnabled && !(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
	        	PreferenceDatabase.logError("JuiceDefender.Service", "The \"network\" location provider is disabled!"
	        			+ " The Location trigger won't work until you enable it in the system settings and restart JuiceDefender.");
	        	locationEnabled = false;
	        }
	        // Gives the controller its first event according to whether the screen is on now.
	        controller.postMessage(screenOn ? 50 : 51);

			int profile = PreferenceDatabase.getInt("profile");
			// The names in this log line are the only mapping between profile numbers and profile
			// names here; values above 4 are logged as advanced.
			String profileString = profile == 1 ? "default" : profile == 3 ? "aggressive" : profile == 2 ? "extreme" : profile == 4 ? "custom" : "advanced";
			PreferenceDatabase.logInfo("JuiceDefender.Service", "JuiceDefender v" + PreferenceDatabase.getString("appversion") + " enabled: "+profileString+" profile - " 
					+ (thirdPartyEnableApps ? "(Data enabled) " : (thirdPartyDisableApps ? "(Data disabled) " : ""))
					+ (dataEnabled ? ("Data " + (tabletMode ? "tablet " : "")+"m"+dataLength+" ") : "")
					+ (fourGEnabled ? "4G " : "")
					+ (threeGEnabled ? "3G " : "")
					+ (wifiEnabled ? "WiFi " : "")
					+ (syncEnabled ? ("Sync " + (syncPing ? "ping " : "")) : ""));
			// Profile 4 and above also log the detailed settings. timeoutLock is stored as the
			// time after screen-off plus 2 s, so the sum gives the total: for example, a screen
			// value of 30000 and a lock value of 32000 print "30s/62s".
			if (profile >= 4) {
				PreferenceDatabase.logInfo("JuiceDefender.Service", ""
					+ ((dataEnabled && baseData) ? "Keep Data " : "")
					+ ((wifiEnabled && baseWifi) ? "Keep Wifi " : "")
					+ (locationEnabled ? "Location " : "")
					+ (location4GEnabled ? "Location 4G" : "")
					+ (cpuEnabled ? ("CPU " + cpuMin/1000 + "/" + cpuMid/1000 + "/" + cpuMax/1000 + " ") : "")
					+ (timeoutEnabled ? ("Timeout "+timeoutScreen/1000+"s/"+(timeoutLock+timeoutScreen)/1000+"s k "+(timeoutKeyguardEnabled ? timeoutKeyguard/1000 : 0)+"s") : "")
					+ (brightnessEnabled ? ("Brightness s" + lightSensorType + (colorTemperatureEnabled ? ("/t"+colorTemperature) : "")) : "")
					+ "- "
					+ (scheduleEnabled ? ("Schedule " + (scheduleData ? "Data " : "") + (scheduleWifi ? "WiFi " : "") + (scheduleDuration / 60000) + "m/"+(scheduleFrequency / 60000)+"m, ") : "")
					+ (nightEnabled ? "Night, " : "")
					+ (peakEnabled ? "Peak, " : "")
					+ (chargerAcEnabled ? "AC " : "")
					+ (chargerUsbEnabled ? "USB " : "")
					+ ((chargerAcEnabled || chargerUsbEnabled) ? "Charger, " : "")
					+ (batteryEnabled ? ("Battery " + batteryThreshold + "%, ") : "")
					+ (trafficEnabled ? ("Traffic " + trafficThreshold + "KB/" + trafficInterval / 1000 + "s (" + trafficStart / 1000 + "s), ") : "")
					+ (appsEnabled ? ("Apps " + this.controller.appsEnabled.values().toString() + this.controller.appsEnabledOff.values().toString() + this.controller.appsDisabled.values().toString() + ", ") : "")
					+ (screenEnabled ? ("Screen " + (screenOnlyAfterUnlock ? "unlock " : "") + (screenIgnoreOnLowBattery ? "ignore on low " : "") + ((screenData ? "Data " : "")+(screenWifi ? "WiFi" : ""))) : "")
					);
			}
			this.sendBroadcast(widgetUpdateIntent);
			this.sendBroadcast(dataWidgetUpdateIntent);
		} else {
			alarmManager.cancel(serviceCheckIntent);
			PreferenceDatabase.logInfo("JuiceDefender.Service", "JuiceDefender disabled, restoring previous state");
			// masterEnabled is always false in this branch, so the stored icon index is 1.
			PreferenceDatabase.putInt("wicon", masterEnabled ? 0 : 1);
			PreferenceDatabase.putString("wcause", "JD disabled");
			PreferenceDatabase.putInt("wdata", 0);
			PreferenceDatabase.putInt("wwifi", 0);
			PreferenceDatabase.putInt("w4g", 0);
			PreferenceDatabase.putInt("w3g", 0);
			// A disable list takes priority. loadSettings fills thirdPartyLastApp from the disable
			// list last, so when both lists have entries the name matches this branch.
			if (thirdPartyDisableApps) {
				PreferenceDatabase.putString("wcause", thirdPartyLastApp);
				PreferenceDatabase.putInt("wdata", 1);
			} else if (thirdPartyEnableApps) {
				PreferenceDatabase.putString("wcause", thirdPartyLastApp);
				PreferenceDatabase.putInt("wdata", 2);
			}

			controller.removeAllMessages();
			this.controller.applySettings(true);
			// Quitting the looper ends the controller thread. Because onCreate starts the
			// controller only once, this instance cannot be resumed afterwards.
			controller.handler.getLooper().quit();
			this.sendBroadcast(widgetUpdateIntent);
			this.sendBroadcast(dataWidgetUpdateIntent);
			this.stopSelf();
		}
	}

	/**
	 * Reads every preference into fields, deriving each feature flag as its own preference
	 * combined with its prerequisites. The order matters: later flags read earlier ones, such as
	 * dataEnabled before tabletMode and wifiEnabled before locationEnabled. It also arms the
	 * weekend switch alarm and ends by deciding whether anything is left to run.
	 */
	private void loadSettings() {
		// Settings saved under any setup version other than 12 leave the service disabled.
		this.masterEnabled = (PreferenceDatabase.getBoolean("masterenabled") && PreferenceDatabase.getInt("setupversion") == 12);
		notificationMode = PreferenceDatabase.getInt("notification");
		notifyEnable = PreferenceDatabase.getBoolean("notifenable");
		notifyDisable = PreferenceDatabase.getBoolean("notifdisable");
		this.dataLength = PreferenceDatabase.getInt("datalen");
		this.threeGWorks = PreferenceDatabase.getBoolean("3gworks");

		// 3G control is turned off when the separate system package is not installed.
		boolean systemPackageMissing = false;
		try {
			getPackageManager().getPackageInfo("com.bravalia.juicedefender.system", 0);
		} catch (PackageManager.NameNotFoundException e) {
			systemPackageMissing = true;
		}

		if (systemPackageMissing) {
			this.threeGWorks = false;
		}
		
		this.fourGWorks = PreferenceDatabase.getBoolean("4gworks");
		// The stored 4G capability counts only while WiMAX is enabled on the device at this
		// moment.
		this.fourGWorks = fourGWorks && DeviceUtil.isWimaxEnabled(this);

		dataEnabled = PreferenceDatabase.getBoolean("dataenabled") && this.dataLength > 0;
		dataWifiPreferred = dataEnabled && PreferenceDatabase.getBoolean("wifipreferred");
		dataDisableOnWifi = dataEnabled && PreferenceDatabase.getBoolean("datadisableonwifi");
		tabletMode = dataEnabled && PreferenceDatabase.getBoolean("tabletmode");
		// Tablet mode uses airplane mode when setRadio is unavailable or when the user asked for
		// it. The data method then becomes 5, and 4 for plain tablet mode.
		tabletAirplane = tabletMode && (this.setRadioMethod == null || PreferenceDatabase.getBoolean("tabletmodeuseairplane"));
		if (tabletAirplane) {
			this.dataLength = 5;
		} else if (tabletMode) {
			this.dataLength = 4;
		}
		// Methods 1 and 2 need the device's data-control interfaces. One retry follows a failed
		// first attempt, and a second failure sets the method to 0.
		if (this.dataLength == 1 || this.dataLength == 2) {
			if (!DeviceUtil.enableDataControl(this)
					&& !DeviceUtil.enableDataControl(this)) {
		        PreferenceDatabase.logError("JuiceDefender.Service", "Cannot find interfaces! Mobile data control won'\t work!");
				this.dataLength = 0;
			}
		}
		
		dataAutoFix = PreferenceDatabase.getBoolean("dataautofix") && dataEnabled && !tabletMode;

		wifiEnabled = PreferenceDatabase.getBoolean("wifienabled");
		wifiAutoDisableEnabled = wifiEnabled && PreferenceDatabase.getBoolean("wifiautodisable");
		fourGEnabled = fourGWorks && PreferenceDatabase.getBoolean("4genabled");
		fourGAutoDisable = fourGEnabled && PreferenceDatabase.getBoolean("4gautodisable");
		fourGDisableOnWifi = fourGEnabled && PreferenceDatabase.getBoolean("4gdisableonwifi");
		fourGWifiPreferred = fourGEnabled && PreferenceDatabase.getBoolean("wifipreferred");
		
		threeGEnabled = threeGWorks && PreferenceDatabase.getBoolean("3genabled");
		// With 3G unsupported, its state is ignored. The preferences for 3G on WiFi come straight
		// from threeGWorks and do not need threeGEnabled.
		ignoreThreeGState = !threeGWorks;
		threeGWifiPreferred = threeGWorks && PreferenceDatabase.getBoolean("wifipreferred");
		threeGDisableOnWifi = threeGWorks && PreferenceDatabase.getBoolean("3gdisableonwifi");
		threeGDisableTimeout = PreferenceDatabase.getInt("3gdisabletimeout");

		setupSystem = PreferenceDatabase.getBoolean("setupsystem");

		syncPing = PreferenceDatabase.getBoolean("syncping");
		// Ping mode implies sync control. Background-data control needs the system setup, its own
		// preference, sync on and ping off.
		syncEnabled = PreferenceDatabase.getBoolean("syncenabled") || syncPing;
		backgroundDataControl = setupSystem && PreferenceDatabase.getBoolean("bgdataenabled") && syncEnabled && !syncPing;
		
		baseData = PreferenceDatabase.getBoolean("basedata");
		baseWifi = PreferenceDatabase.getBoolean("basewifi");
		baseThreeG = PreferenceDatabase.getBoolean("base3g");
		baseFourG = PreferenceDatabase.getBoolean("base4g");
		baseSync = PreferenceDatabase.getBoolean("basesync");
		
		cpuWorks = PreferenceDatabase.getBoolean("cpuworks");
		cpuEnabled = cpuWorks && PreferenceDatabase.getBoolean("cpuenabled");
		// The stored indices pick entries from "cpufreqs", using the indices that setBaseDefaults
		// writes.
		if (cpuEnabled) {
			int [] freqs = PreferenceDatabase.getIntArray("cpufreqs");
			cpuMax = freqs[PreferenceDatabase.getInt("cpumaxindex")];
			cpuMid = freqs[PreferenceDatabase.getInt("cpumidindex")];
			cpuMin = freqs[PreferenceDatabase.getInt("cpuminindex")];
		}
		gpsEnabled = setupSystem && PreferenceDatabase.getBoolean("gpsenabled");
		brightnessEnabled = PreferenceDatabase.getBoolean("brightnessworks") && PreferenceDatabase.getBoolean("brightnessenabled");
		brightnessDimmer = brightnessEnabled && PreferenceDatabase.getBoolean("brightnessdimmer");
		brightnessMin = Main.brightnessValues[PreferenceDatabase.getInt("brightnessmin")];
		brightnessMax = Main.brightnessValues[PreferenceDatabase.getInt("brightnessmax")];
		// For a looked-up value v, the factor is 1+4*(0.5-0.01v). For example, v=50 gives 1.0 and
		// v=25 gives 2.0. Results below 1 are compressed toward 0.5 by the next step.
		brightnessMid = 1.+4.*(0.5-0.01*Main.brightnessValues[PreferenceDatabase.getInt("brightnessmid")]);
		if (brightnessMid < 1) {
			// For example, v=60 gives 0.6, which becomes 0.8, and v=75 gives 0, which becomes 0.5,
			// so low results stay between 0.5 and 1.
			brightnessMid = 0.5+0.5*brightnessMid;
		}
		lightSensorType = PreferenceDatabase.getInt("sensor");
		if (!PreferenceDatabase.getBoolean("haslightsensor")) lightSensorType = 0;
		// All three smoothing values start from the last stored light level, so brightness does
		// not jump when the service restarts.
		controller.brightnessTarget = PreferenceDatabase.getInt("lightlevel");
		controller.brightnessSmoothFast = controller.brightnessTarget;
		controller.brightnessSmoothSlow = controller.brightnessTarget;
		int temperatureIndex = PreferenceDatabase.getInt("colortemperature");
		colorTemperatureEnabled = brightnessEnabled && temperatureIndex > 0;
		colorTemperature = Main.temperatureValues[temperatureIndex];
		sunTimesEnabled = colorTemperatureEnabled || (brightnessEnabled && lightSensorType == 0);
		timeoutEnabled = PreferenceDatabase.getBoolean("timeoutenabled");
		timeoutScreen = Main.timeoutValues[PreferenceDatabase.getInt("timeoutscreen")] * 1000;
		// Stored as the time left after the screen timeout plus a 2 s margin. For example, a
		// screen timeout of 15 s and a lock of 60 s give 47000 ms. The keyguard timeout is enabled
		// only when it is shorter than that remainder.
		timeoutLock = Main.timeoutValues[PreferenceDatabase.getInt("timeoutlock")] * 1000 - timeoutScreen + 2000;
		timeoutKeyguard = PreferenceDatabase.getInt("timeoutkeyguard") * 1000;
		timeoutKeyguardEnabled = this.timeoutEnabled && PreferenceDatabase.getBoolean("keyguardenabled") && timeoutKeyguard < timeoutLock;
		timeoutHomeEnabled = timeoutEnabled && PreferenceDatabase.getBoolean("timeouthomeenabled");
		timeoutHomeNetwork = PreferenceDatabase.getString("timeouthomenetwork");
		// Same scheme as timeoutLock, with a 3 s margin.
		timeoutHome = Main.timeoutValues[PreferenceDatabase.getInt("timeouthome")] * 1000 - timeoutScreen + 3000;
	
		scheduleEnabled = PreferenceDatabase.getBoolean("scheduleenabled");
		scheduleFrequency = PreferenceDatabase.getInt("schedulefrequency");
		scheduleDuration = PreferenceDatabase.getInt("scheduleduration");
		scheduleData = dataEnabled && PreferenceDatabase.getBoolean("scheduledata");
		scheduleWifi = wifiEnabled && PreferenceDatabase.getBoolean("schedulewifi");
		scheduleFourG = fourGEnabled && PreferenceDatabase.getBoolean("schedule4g");
		scheduleThreeG = threeGEnabled && PreferenceDatabase.getBoolean("schedule3g");
		scheduleSync = syncEnabled && PreferenceDatabase.getBoolean("schedulesync");
		
		// The slots are half hours: 4 gives 7200000 ms, which is 02:00 after midnight.
		nightStart = PreferenceDatabase.getInt("nightstart") * 30 * 60000;
		nightEnd = PreferenceDatabase.getInt("nightend") * 30 * 60000;

		// Equal start and end times mean an empty window, so the night feature is turned off.
		nightEnabled = PreferenceDatabase.getBoolean("nightenabled") && nightStart != nightEnd;
		Date date = new Date();
		long now = date.getTime();
		int today = date.getDay();
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);
		// base is today's local midnight, from the deprecated Date setters. The night and peak
		// slot offsets and the weekend alarm are all measured from it.
		long base = date.getTime();

		if (nightEnabled) {
			nightStart = base + nightStart;
			nightEnd = base + nightEnd;
			
			// Wrap-around example: a window from slot 44 (22:00) to slot 12 (06:00) has its end
			// before its start, so the start moves to yesterday 22:00. If it is now 08:00, that
			// end has passed, so both move forward a day to tonight 22:00 and tomorrow 06:00.
			if (nightEnd < nightStart) {
				nightStart -= 86400000L;
			}
			if (nightEnd < now) {
				nightStart += 86400000L;
				nightEnd += 86400000L;
			}
		}
		// The adaptive steps are read only when night mode is on, and are 0 otherwise.
		nightAdaptiveStart = this.nightEnabled ? Main.adaptiveStepMillis[PreferenceDatabase.getInt("nightadaptivestart")] : 0;
		nightAdaptiveEnd = this.nightEnabled ? Main.adaptiveStepMillis[PreferenceDatabase.getInt("nightadaptiveend")] : 0;
		nightSilent = nightEnabled && PreferenceDatabase.getBoolean("nightsilent");
		// Vibrate applies only together with silent mode. Night airplane mode is dropped when
		// tablet mode already uses airplane mode.
		nightVibrate = nightEnabled && nightSilent && PreferenceDatabase.getBoolean("nightvibrate");
		nightAirplane = nightEnabled && PreferenceDatabase.getBoolean("nightairplane") && !tabletAirplane;
        nightEndOnAlarm = !hasGingerbread && nightEnabled && PreferenceDatabase.getBoolean("nightendonalarm");
        nightStartOnClock = !hasGingerbread && nightEnabled && PreferenceDatabase.getBoolean("nightstartonclock");

        peakStart = PreferenceDatabase.getInt("peakstart") * 30 * 60000;
		peakEnd = PreferenceDatabase.getInt("peakend") * 30 * 60000;
		peakFrequency = PreferenceDatabase.getInt("peakfrequency");
		peakDuration = PreferenceDatabase.getInt("peakduration");
		// Same anchoring to today as the night window, including the wrap-around and the next-day
		// shift.
		peakEnabled = PreferenceDatabase.getBoolean("peakenabled") && peakStart != peakEnd;
		if (peakEnabled) {
            peakStart = base + peakStart;
			peakEnd = base + peakEnd;
			
			if (peakEnd < peakStart) {
				peakStart -= 86400000L;
			}
			if (peakEnd < now) {
                peakStart += 86400000L;
				peakEnd += 86400000L;
			}
		}
		peakData = dataEnabled && PreferenceDatabase.getBoolean("peakdata");
		peakWifi = wifiEnabled && PreferenceDatabase.getBoolean("peakwifi");
		peakFourG = fourGEnabled && PreferenceDatabase.getBoolean("peak4g");
		peakThreeG = threeGEnabled && PreferenceDatabase.getBoolean("peak3g");
		peakSync = syncEnabled && PreferenceDatabase.getBoolean("peaksync");
		
		// On a day marked as weekend, the schedule, night and peak settings come from the "we"
		// preferences. The silent, airplane and adaptive options still use the ordinary keys. In
		// both cases an alarm is set for the next day that changes category.
		if (PreferenceDatabase.getBoolean("weenabled")) {
			// Indexed like Date.getDay(): 0 is Sunday
			boolean weekendOffset[] = new boolean[7];
			weekendOffset[0] = PreferenceDatabase.getBoolean("wesun");
			weekendOffset[1] = PreferenceDatabase.getBoolean("wemon");
			weekendOffset[2] = PreferenceDatabase.getBoolean("wetue");
			weekendOffset[3] = PreferenceDatabase.getBoolean("wewed");
			weekendOffset[4] = PreferenceDatabase.getBoolean("wethu");
			weekendOffset[5] = PreferenceDatabase.getBoolean("wefri");
			weekendOffset[6] = PreferenceDatabase.getBoolean("wesat");
			// Decides whether today uses the weekend set; the loop below searches for the first
			// day whose flag differs.
			boolean weekend = weekendOffset[today];
			if (weekend) {
				this.scheduleEnabled = PreferenceDatabase.getBoolean("wescheduleenabled");
				this.scheduleFrequency = PreferenceDatabase.getInt("weschedulefrequency");
				this.scheduleDuration = PreferenceDatabase.getInt("wescheduleduration");
				nightStart = PreferenceDatabase.getInt("wenightstart") * 30 * 60000;
				nightEnd = PreferenceDatabase.getInt("wenightend") * 30 * 60000;

				nightEnabled = PreferenceDatabase.getBoolean("wenightenabled") && nightStart != nightEnd;
				if (nightEnabled) {
					nightStart = base + nightStart;
					nightEnd = base + nightEnd;
					
					if (nightEnd < nightStart) {
						nightStart -= 86400000L;
					}
					if (nightEnd < now) {
						nightStart += 86400000L;
						nightEnd += 86400000L;
					}
				}
				nightAdaptiveStart = nightEnabled ? Main.adaptiveStepMillis[PreferenceDatabase.getInt("nightadaptivestart")] : 0;
				nightAdaptiveEnd = nightEnabled ? Main.adaptiveStepMillis[PreferenceDatabase.getInt("nightadaptiveend")] : 0;
				nightSilent = nightEnabled && PreferenceDatabase.getBoolean("nightsilent");
				nightVibrate = nightEnabled && nightSilent && PreferenceDatabase.getBoolean("nightvibrate");
				nightAirplane = nightEnabled && PreferenceDatabase.getBoolean("nightairplane") && !tabletAirplane;
				nightEndOnAlarm = !hasGingerbread && nightEnabled && PreferenceDatabase.getBoolean("nightendonalarm");
				nightStartOnClock = !hasGingerbread && nightEnabled && PreferenceDatabase.getBoolean("nightstartonclock");
				
		        peakStart = PreferenceDatabase.getInt("wepeakstart") * 30 * 60000;
				peakEnd = PreferenceDatabase.getInt("wepeakend") * 30 * 60000;
				peakFrequency = PreferenceDatabase.getInt("wepeakfrequency");
				peakDuration = PreferenceDatabase.getInt("wepeakduration");
				peakEnabled = PreferenceDatabase.getBoolean("wepeakenabled") && peakStart != peakEnd;
				if (peakEnabled) {
		            peakStart = base + peakStart;
					peakEnd = base + peakEnd;
					
					if (peakEnd < peakStart) {
						peakStart -= 86400000L;
					}
					if (peakEnd < now) {
		                peakStart += 86400000L;
						peakEnd += 86400000L;
					}
				}
			}
			// Example: today is Friday (5) and only Saturday and Sunday are marked. Friday is not
			// a weekend day, Friday matches that, and Saturday (6) differs, so nextDay is 6. The
			// difference is 1 day, and the alarm fires at Saturday midnight.
			int nextDay = today;
			for (int i = today; i < today+7; i++) {
				if (weekendOffset[i%7] != weekend) {
					nextDay = i%7;
					break;
				}
			}
			int days = (nextDay + 7 - today) % 7;
			// If every day has the same flag, nextDay stays today and the difference is 0. It
			// becomes 7 so that the check repeats after a week.
			if (days == 0) {
				days = 7;
			}
			
			date.setHours(0);
			date.setMinutes(0);
			date.setSeconds(0);
			long when = date.getTime() + 86400000L * days;
			// The SERVICE_WEEKEND start goes through handleStart, which logs it as a weekend
			// restart and reloads these settings for the new day type.
			alarmManager.set(AlarmManager.RTC, when, PendingIntent.getService(getApplicationContext(), 0, new Intent(getApplicationContext(), Service.class).setAction("com.bravalia.juicedefender.action.SERVICE_WEEKEND"), PendingIntent.FLAG_UPDATE_CURRENT));
			PreferenceDatabase.logInfo("JuiceDefender.Service", "Next weekend schedule change in "+DateUtils.formatElapsedTime((when-now)/1000));
		}
		
		// Location triggers need WiFi control, and location-based 4G needs 4G control.
		locationEnabled = PreferenceDatabase.getBoolean("locationenabled") && wifiEnabled;
		location4GEnabled = PreferenceDatabase.getBoolean("location4genabled") && fourGEnabled;

		batteryEnabled = PreferenceDatabase.getBoolean("batteryenabled");
		batteryThreshold = PreferenceDatabase.getInt("batterythreshold");
		chargerAcEnabled = PreferenceDatabase.getBoolean("chargeracenabled");
		chargerUsbEnabled = PreferenceDatabase.getBoolean("chargerusbenabled");
		trafficEnabled = PreferenceDatabase.getBoolean("trafficenabled");
		trafficInterval = PreferenceDatabase.getInt("trafficinterval");
		trafficThreshold = PreferenceDatabase.getInt("trafficthreshold");
		
		trafficStart = PreferenceDatabase.getInt("trafficstart");
		
		screenEnabled = PreferenceDatabase.getBoolean("screenenabled");
		screenOnlyAfterUnlock = screenEnabled && PreferenceDatabase.getBoolean("screenonlyafterunlock");
		// Ignoring the screen on low battery needs both the screen and the battery triggers.
		screenIgnoreOnLowBattery = screenEnabled && batteryEnabled && PreferenceDatabase.getBoolean("screenignoreonlowbattery");
		screenData = dataEnabled && PreferenceDatabase.getBoolean("screendata");
		screenWifi = wifiEnabled && PreferenceDatabase.getBoolean("screenwifi");

		screenFourG = fourGEnabled && PreferenceDatabase.getBoolean("screen4g");
		screenThreeG = threeGEnabled && PreferenceDatabase.getBoolean("screen3g");
		screenSync = syncEnabled && PreferenceDatabase.getBoolean("screensync");
		appsEnabled = PreferenceDatabase.getBoolean("appsenabled");
		if (appsEnabled) {
			appsData = dataEnabled && PreferenceDatabase.getBoolean("appsdata");
			appsWifi = wifiEnabled && PreferenceDatabase.getBoolean("appswifi");

			appsThreeG = threeGEnabled && PreferenceDatabase.getBoolean("apps3g");
			appsFourG = fourGEnabled && PreferenceDatabase.getBoolean("apps4g");
			appsSync = syncEnabled && PreferenceDatabase.getBoolean("appssync");

			// App lists are loaded only with the app trigger on. The apps flags keep their
			// previous values otherwise.
			controller.loadAppLists();
		}
		settingsLoaded = true;
		
		String thirdPartyDisableApp[] = PreferenceDatabase.getStringArray("3rdpartydisableapps");
		String thirdPartyEnableApp[] = PreferenceDatabase.getStringArray("3rdpartyenableapps");
		// Only the last entry of each list is kept for display; the disable list is checked last
		// and wins.
		thirdPartyEnableApps = thirdPartyEnableApp.length > 0;
		thirdPartyDisableApps = thirdPartyDisableApp.length > 0;
		if (thirdPartyEnableApps)
			thirdPartyLastApp = thirdPartyEnableApp[thirdPartyEnableApp.length - 1];
		if (thirdPartyDisableApps)
			thirdPartyLastApp = thirdPartyDisableApp[thirdPartyDisableApp.length - 1];

		// The service stays enabled only if at least one feature is managed and at least one
		// trigger is active. For example, WiFi control with every trigger off disables it.
		masterEnabled &= dataEnabled || wifiEnabled || fourGEnabled || threeGEnabled || syncEnabled || syncPing || locationEnabled || location4GEnabled || timeoutEnabled || cpuEnabled;
		masterEnabled &= batteryEnabled || nightEnabled || scheduleEnabled || screenEnabled || chargerAcEnabled || chargerUsbEnabled || peakEnabled || appsEnabled;
		
		statsDirty = false;
		statsLevel = PreferenceDatabase.getInt("stats");
	}

	/**
	 * Uses the reflected startForeground when it was found. Otherwise it marks the service as
	 * foreground the older way and posts the notification under the same id.
	 */
	private void startForegroundCompat(int id, Notification notification) {
		if (startForegroundMethod != null) {
			try {
				startForegroundMethod.invoke(this, new Object[] { Integer.valueOf(id), notification });
			} catch (InvocationTargetException e) {
				Log.e("JuiceDefender.Service", "Unable to invoke startForeground", e);
			} catch (IllegalAccessException e) {
				Log.e("JuiceDefender.Service", "Unable to invoke startForeground", e);
			}

		} else {
			this.setForeground(true);
			notificationManager.notify(id, notification);
		}
	}

	/**
	 * The older entry point. onStartCommand is overridden without calling the base class, so the
	 * two routes into handleStart do not both run for one start.
	 */
	public void onStart(Intent intent, int startId)
    {
		handleStart(intent);
    }
	
	/**
	 * Detaches all phone listeners and restores the keyguard, then flushes statistics. Unless the
	 * stop was deliberate, it sets a restart alarm, marks the shutdown as clean and runs teardown.
	 */
	public void onDestroy() {
		if (!App.masterEnabled) {
			return;
		}
		if (systemInstallPending) {
			return;
		}
		if (backgroundTask != null) {
			backgroundTask.stop();
			backgroundTask = null;
		}
		if (phoneStateListener != null) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			phoneStateListener = null;
		}
		if (phoneListener != null) {
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			phoneListener = null;
		}
		if (wifiPhoneListener != null) {
			telephonyManager.listen(wifiPhoneListener, PhoneStateListener.LISTEN_NONE);
			wifiPhoneListener = null;
		}
		
		keyguardManager.exitKeyguardSecurely(null);
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
		}
		
		lastCheckTime = System.currentTimeMillis();
		// A true edge opens the idle statistics interval at shutdown, which handleStart's false
		// edge closes on the next start.
		PreferenceDatabase.recordStatEdge(PreferenceDatabase.statIdle, true, lastCheckTime);
		PreferenceDatabase.flushStats();
		// An unexpected destroy while enabled sets a 5-minute restart alarm; 300000 ms is 5
		// minutes. It replaces any pending periodic check.
		if (masterEnabled && !destroying) {
			if (PreferenceDatabase.getBoolean("lowmemory")) {
				PreferenceDatabase.logWarning("JuiceDefender.Service", "Low memory!");
				PreferenceDatabase.putBoolean("lowmemory", false);
			}
			PreferenceDatabase.logError("JuiceDefender.Service", "The service is being destroyed! Setting service restart in 5 minutes");
			alarmManager.cancel(serviceCheckIntent);
			alarmManager.set(AlarmManager.RTC, lastCheckTime + 300000L, serviceCheckIntent);
		}
		// Set before teardown, so the next onCreate can tell this destroy ran to this point.
		PreferenceDatabase.putBoolean("cleanshutdown", true);
		teardown();
		
		App.clearServiceActive();
		SystemClock.sleep(2000);
	}
	
	/**
	 * Undoes what handleStart set up and is safe to call again. It runs both before every rebuild
	 * and from onDestroy.
	 */
	private void teardown() {
		this.controller.running = false;
		
		// The receiver may not be registered yet, as on the first start. Registering it with an
		// empty filter first makes sure the following unregister call finds it and does not throw.
		getApplicationContext().registerReceiver(screenReceiver, new IntentFilter());
		getApplicationContext().unregisterReceiver(screenReceiver);
		
        // Uses the stored flag rather than the field, because the activity watcher from an earlier
        // instance may still be recorded as registered.
        if (PreferenceDatabase.getBoolean("activitywatcher")) {
			if (activityWatcher != null) {
				DeviceUtil.unregisterListener(activityWatcher);
			}
        	PreferenceDatabase.putBoolean("activitywatcher", false);
			activityWatcherEnabled = false;
		}
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
		}
		if (keyguardManager != null) {
			keyguardManager.exitKeyguardSecurely(null);
		}
		
		keyguardLock = null;
		locationManager = null;
		activityWatcher = null;
		lockIntent = null;
		temperatureIntent = null;
		nightStopIntent = null;
		nightStartIntent = null;
		wimaxAutoDisableClearIntent = null;
		wimaxAutoDisableIntent = null;
		wifiAutoDisableClearIntent = null;
		wifiAutoDisableIntent = null;
		threeGTimeoutIntent = null;
		delayedDisableIntent = null;
		keyguardTimeoutIntent = null;
		lockTimeoutIntent = null;
		batteryCheckIntent = null;
		notificationIntents = null;
		// Removes the running notification, whichever of the three ids it used.
		notificationManager.cancelAll();
		notification = null;
		
		this.controller.setLightSensorActive(false);
		if (sensorManager != null && lightListener != null) this.sensorManager.unregisterListener(lightListener);
		sensorManager = null;
		lightListener = null;
		lightSensor = null;
		// removeView throws IllegalArgumentException for a view that is not attached. That is
		// expected here when an overlay was created but never shown.
		if (windowManager != null) {
			if (overlayView != null) {
				try {
					windowManager.removeView(overlayView);
				} catch (IllegalArgumentException e) {
				}
			}
			if (dimmerView != null) {
				try {
					windowManager.removeView(dimmerView);
				} catch (IllegalArgumentException e) {
				}
			}
		}
		dimmerView = null;
		overlayView = null;
		overlayParams = null;
		windowManager = null;
	}

	/**
	 * Replaces the periodic check with a restart 5 minutes from now and flags low memory;
	 * onDestroy logs and clears the flag.
	 */
	public void onLowMemory() {
		if (!App.masterEnabled) {
			return;
		}
		PreferenceDatabase.logWarning("JuiceDefender.Service", "Low memory! Android may kill the service!");
		PreferenceDatabase.putBoolean("lowmemory", true);
		alarmManager.cancel(serviceCheckIntent);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 300000L, serviceCheckIntent);
	}

	/**
	 * Returns the epoch time of the earliest upcoming enabled alarm across the three clock
	 * providers, or 0 when no provider answers or no alarm is enabled.
	 */
	final long nextAlarmTime() {
		Date date = new Date();
		long now = date.getTime();
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);
		long base = date.getTime();
		
		// Taken after the date was moved to midnight; it is still today's day, with 0 meaning
		// Sunday.
		int day = date.getDay();
		Cursor cursor;
		long time = 0;
		String uris[] = {"content://com.android.deskclock/alarm", "content://com.android.alarmclock/alarm", "content://com.htc.android.alarmclock/alarm"};
		
		ContentResolver contentResolver = this.getContentResolver();
		for (String uri : uris) {
            // The query returns null when a provider does not exist on the device, so each
            // provider is handled on its own.
            cursor = contentResolver.query(Uri.parse(uri), new String[] {"hour", "minutes", "daysofweek"}, "enabled = 1", null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        int hours = cursor.getInt(0);
                        int minutes = cursor.getInt(1);
                        int days = cursor.getInt(2);
                        
                        // Bit 64 is Sunday (index 0), bits 32..1 are Saturday..Monday (indices 6..1)
                        boolean daysOfWeek[] = new boolean[7];
                        boolean bitSet = false;
                        // Example: a mask of 65 marks Sunday through the 64 bit, and then the loop
                        // finds 1 at index 1, Monday. A mask of 0 sets no bit, so the alarm counts
                        // as repeating every day.
                        if (days >= 64) {
                        	daysOfWeek[0] = true;
                        	days -= 64;
                        	bitSet = true;
                        }
                        int bit = 32;
                        for (int i = 6; days > 0; i--) {
                        	if (days >= bit) {
                        		daysOfWeek[i] = true;
                        		days -= bit;
                        		bitSet = true;
                        	}
                        	bit /= 2;
                        }
                        if (!bitSet) {
                        	for (int i = 0; i < 7; i++) {
                        		daysOfWeek[i] = true;
                        	}
                        }
                        long calculatedTime = 3600000L * hours + 60000L * minutes;
                        int startDay = 0;
                        // When today is an alarm day but its time has passed, the search starts
                        // tomorrow.
                        if (daysOfWeek[day] && calculatedTime + base < now) {
                        	startDay = 1;
                        }
                        
                        int nextDay = day;
                        // Example: today is Wednesday (3) and only Monday is set. The search
                        // reaches i=8, which is 1, so the offset is (1+7-3)%7, which is 5 days.
                        for (int i = day + startDay; i < day + startDay + 7; i++) {
                        	if (daysOfWeek[i%7]) {
                        		nextDay = i%7;
                        		break;
                        	}
                        }
                        int offset = (nextDay + 7 - day) % 7;
                        // An offset of 0 after skipping today means today is the only alarm day,
                        // so the alarm falls a week later.
                        if (offset == 0 && startDay == 1) {
                        	offset += 7;
                        }
                        long alarmTime = date.getTime() + 86400000L * offset + 3600000L * hours + 60000L * minutes;
                        // 0 marks that no alarm has been found yet. Later alarms keep the earliest
                        // time.
                        if (time == 0) {
                        	time = alarmTime;
                        } else {
                        	time = Math.min(time, alarmTime);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
		}

        return time;
	}

	/**
	 * Cancels both peak alarms, then re-arms only the start alarm. The new PendingIntents match
	 * the scheduled ones by action, which is why they can cancel them. The start is set no earlier
	 * than 15 s after the last start, so a peak start that has already passed fires shortly after.
	 */
	final void schedulePeakAlarm(boolean force) {
		PendingIntent peakStartIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.PEAK_START"), PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent peakStopIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.PEAK_STOP"), PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(peakStartIntent);
		alarmManager.cancel(peakStopIntent);

		if (force) {
			alarmManager.set(AlarmManager.RTC, Math.max(lastCheckTime + 15000L, peakStart), peakStartIntent);
		}
	}

	/**
	 * Cancels the stop alarm, has the controller update its states with code 5, then cancels or
	 * re-arms the repeating start alarm. Like the night and schedule helpers, it depends on fields
	 * that loadSettings set.
	 */
	final void schedulePeakSchedule(boolean forceEnable) {
		alarmManager.cancel(PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.PEAK_SCHEDULE_STOP"), PendingIntent.FLAG_UPDATE_CURRENT));
		PendingIntent peakScheduleStartIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.PEAK_SCHEDULE_START"), PendingIntent.FLAG_UPDATE_CURRENT);

		this.controller.updateStates(true, true, true, true, true, 5, 0, null);
		
		if (!forceEnable) {
			alarmManager.cancel(peakScheduleStartIntent);
			return;
		}
		
		// A zero frequency means no repeating windows; setInexactRepeating is not called with a
		// zero period.
		if (peakFrequency == 0) {
			alarmManager.cancel(peakScheduleStartIntent);
			return;
		}
		// The first window starts 30 s after the last start and then repeats every peakFrequency
		// milliseconds. RTC_WAKEUP wakes the device for it.
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, lastCheckTime + 30000L, peakFrequency, peakScheduleStartIntent);
	}

	/**
	 * Uses the intents that handleStart creates only when night mode is on. The start alarm uses
	 * RTC, so a sleeping device is not woken and the alarm arrives when the device next wakes.
	 */
	final void scheduleNightAlarm(boolean enable) {
		alarmManager.cancel(nightStartIntent);
		alarmManager.cancel(nightStopIntent);
		if (enable) {
			alarmManager.set(AlarmManager.RTC,
					Math.max(lastCheckTime + 15000L, nightStart),
					nightStartIntent);
		}
	}
	
	/**
	 * The same pattern as schedulePeakSchedule, using status code 2 and scheduleFrequency. A zero
	 * frequency or forceEnable=false leaves no start alarm pending.
	 */
	final void scheduleAlarm(boolean forceEnable) {
		alarmManager.cancel(PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.SCHEDULE_STOP"), PendingIntent.FLAG_UPDATE_CURRENT));
		PendingIntent pendingScheduleStart = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.SCHEDULE_START"), PendingIntent.FLAG_UPDATE_CURRENT);

		this.controller.updateStates(true, true, true, true, true, 2, 0, null);
		
		if (!forceEnable || scheduleFrequency == 0) {
			alarmManager.cancel(pendingScheduleStart);
			return;
		}
		// The first window starts 30 s after the last start and then repeats every
		// scheduleFrequency milliseconds, waking the device.
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, lastCheckTime + 30000L, scheduleFrequency, pendingScheduleStart);
	}
}
