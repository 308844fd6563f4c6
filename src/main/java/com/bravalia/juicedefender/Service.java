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
	static final boolean hasFroyo = Build.VERSION.SDK_INT >= 8;
	private static boolean hasGingerbread = Build.VERSION.SDK_INT >= 9;
	static final HashSet ignoredAlarmApps = new HashSet(Arrays.asList(new String[] {"com.android.alarmclock", "com.android.deskclock", "com.htc.android.alarmclock"}));
	static final String[] actionFilters;
	static final String[] stateSuffixes = {"", " off", " on", "->", " off", " *" };
	private static boolean initialized = false;
	static boolean destroying = false;

	final int [][] timeTable = new int[5][21];
	final String [] statusNames = new String[5];
	final int [] statusCodes = new int[5];
	final int [] statusIcons = new int[5];
	Intent widgetUpdateIntent = new Intent("com.bravalia.juicedefender.action.WIDGET_UPDATE");
	Intent dataWidgetUpdateIntent = new Intent("com.bravalia.juicedefender.action.DATAWIDGET_UPDATE");
	private final ScreenReceiver screenReceiver = new ScreenReceiver(this);
	final ControllerThread profileThread = new ControllerThread(this);
	String timeoutHomeNetwork = "";
	Location lastLocation = null;
	Location previousLocation = null;
	final int[] statusLabelRes = new int[] {2131427732, 2131427731, 2131427730, 2131427729, 2131427733};
	final int[] statusTextRes = new int[] {2131427734, 2131427735, 2131427735, 2131427734, 2131427370};
	final int[] statusIconRes = new int[] {2130837520, 2130837521, 2130837518, 2130837518, 2130837519};
	private boolean systemInstallPending = false;
	final int[] sensorLevels = new int[] {8, 5, 10, 9, 12, 5, 6, 3};
	BackgroundTask backgroundTask = null;

	String[] labels;
	long lastCheckTime;
	PhoneStateListener phoneListener;
	PhoneStateListener wifiPhoneListener;
	int notificationMode;
	boolean notifyDisable;
	boolean notifyEnable;
	boolean setupSystem;
	boolean fourGWorks;
	boolean threeGWorks;
	boolean cpuWorks;
	int dataLength;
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
	long threeGDisableTimeout;
	boolean cpuEnabled;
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
	long nightStart;
	long nightEnd;
	long nightAdaptiveStart;
	long nightAdaptiveEnd;

	boolean peakEnabled;
	boolean peakData;
	boolean peakWifi;
	boolean peakThreeG;
	boolean peakFourG;
	boolean peakSync;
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
	int brightnessMin;
	int brightnessMax;
	int colorTemperature;
	int lightSensorType;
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
	int trafficThreshold;
	long trafficInterval;
	long trafficStart;

	boolean locationEnabled;
	boolean location4GEnabled;

	boolean timeoutEnabled;
	boolean timeoutKeyguardEnabled;
	boolean timeoutHomeEnabled;
	int timeoutScreen;
	int timeoutLock;
	int timeoutKeyguard;
	int timeoutHome;

	boolean thirdPartyDisableApps;
	boolean thirdPartyEnableApps;
	String thirdPartyLastApp;
	boolean statsDirty;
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

	private boolean settingsLoaded;
	private Method startForegroundMethod;
	private Method stopForegroundMethod;
	private Method isScreenOnMethod;
	private ActivityWatcherListener activityWatcher;

	ServiceHelper helper;
	Method getMasterSyncMethod;
	Method setMasterSyncMethod;
	Method getMobileDataMethod;
	Method setRadioMethod;
	int[] notificationColors;

	private PhoneStateListener phoneStateListener;
	private boolean tabletMode;
	private long scheduleFrequency;
	private long peakStart;

	static {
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
		String[] networkNames = {"Data", "WiFi", "3G", "4G", "Sync", "CPU"};
		String[] stateNames = {"inactive", "disable", "enable", "flag-enable", "flag-disable", "error"};
	}

	static String enabledString(int state) {
		return enabledString(state == 2, false);
	}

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
	
	protected static final void setScheduleDefaults() {
		Prefs.putBoolean("scheduledata", true);
		Prefs.putBoolean("schedule3g", false);
		Prefs.putBoolean("schedule4g", true);
		Prefs.putBoolean("schedulewifi", true);
		Prefs.putBoolean("schedulesync", true);
	}
	
	protected static final void setPeakDefaults() {
		Prefs.putBoolean("peakdata", true);
		Prefs.putBoolean("peak3g", true);
		Prefs.putBoolean("peak4g", true);
		Prefs.putBoolean("peakwifi", true);
		Prefs.putBoolean("peaksync", true);
	}
	
	protected static void applyProfileDefaults() {
		int profile = Prefs.getInt("profile");
		int batteryThreshold = Prefs.getInt("batterythreshold");
		
		if (profile == 1 || profile == 3 || profile == 2) {
			setBaseDefaults();

			setBaseDefaults();
			Prefs.putBoolean("dataenabled", Prefs.getInt("datalen") > 0);
			Prefs.putBoolean("wifienabled", App.edition >= 2);
			Prefs.putBoolean("wifiautodisable", true);
			Prefs.putBoolean("wifipreferred", false);
			Prefs.putBoolean("locationenabled", false);
			Prefs.putBoolean("4genabled", Prefs.getBoolean("4gworks"));
			Prefs.putBoolean("4gautodisable", true);
			Prefs.putInt("schedulefrequency", 900000);
			Prefs.putInt("scheduleduration", 60000 / 2);
			Prefs.putBoolean("scheduleenabled", true);
			Prefs.putBoolean("nightenabled", App.edition >= 2);
			Prefs.putInt("nightstart", 4);
			Prefs.putInt("nightend", 12);
			Prefs.putBoolean("appsenabled", false);
			
			if (Prefs.getInt("notification") == 2) {
				Prefs.putInt("notification", 1);
			}
			Prefs.putBoolean("notifdisable", false);
			Prefs.putBoolean("notifenable", profile != 1);
		} else if (profile == 4) {
			setBaseDefaults();
		}
		
		if (profile == 3) {
			Prefs.putBoolean("wifipreferred", true);
			Prefs.putBoolean("screenignoreonlowbattery", true);
			Prefs.putBoolean("batteryenabled", true);
			Prefs.putInt("batterythreshold", batteryThreshold);
			Prefs.putInt("schedulefrequency", 1800000);
			Prefs.putInt("scheduleduration", 60000);
			Prefs.putBoolean("trafficenabled", true);
			Prefs.putInt("trafficinterval", 5000);
			Prefs.putInt("trafficthreshold", 1);
			Prefs.putBoolean("appsenabled", true);
		}
		
		if (profile == 2) {
			Prefs.putBoolean("wifipreferred", true);
			Prefs.putBoolean("screenenabled", false);
			Prefs.putBoolean("batteryenabled", false);
			Prefs.putBoolean("scheduleenabled", false);
			Prefs.putBoolean("nightenabled", false);
			Prefs.putBoolean("peakenabled", false);
			Prefs.putBoolean("weenabled", false);
			Prefs.putBoolean("locationenabled", true);
			Prefs.putBoolean("trafficenabled", true);
			Prefs.putInt("trafficinterval", 5000);
			Prefs.putInt("trafficthreshold", 1);
			Prefs.putBoolean("appsenabled", true);
			Prefs.putBoolean("4gdisableonwifi", true);
			Prefs.putBoolean("syncenabled", true);
			Prefs.putBoolean("syncping", true);
		}
		
		applyLegacyDefaults();
	}

	private static void setBaseDefaults() {
		Prefs.putBoolean("tabletmode", false);
		Prefs.putBoolean("3genabled", false);
		
		Prefs.putInt("3gdisabletimeout", 30 * 60000);
		Prefs.putBoolean("syncenabled", true);
		Prefs.putBoolean("syncping", true);
		Prefs.putBoolean("bgdataenabled", false);
		Prefs.putBoolean("gpsenabled", false);
		
		Prefs.putBoolean("basedata", false);
		Prefs.putBoolean("basewifi", false);
		Prefs.putBoolean("base3g", false);
		Prefs.putBoolean("base4g", false);
		Prefs.putBoolean("basesync", false);
		Prefs.putBoolean("timeoutenabled", false);
		Prefs.putInt("timeoutscreen", 1);
		Prefs.putInt("timeoutlock", 4);
		Prefs.putInt("timeouthome", 6);
		Prefs.putInt("timeoutkeyguard", 0);
		Prefs.putBoolean("timeouthomeenabled", false);
		Prefs.putBoolean("brightnessenabled", false);
		Prefs.putInt("brightnessmin", 3);
		Prefs.putInt("brightnessmid", 10);
		Prefs.putInt("brightnessmax", 17);
		Prefs.putInt("sensor", Prefs.getBoolean("haslightsensor") ? 2 : 0);
		Prefs.putInt("colortemperature", 0);
		Prefs.putBoolean("cpuenabled", false);
		
		int [] freqs = Prefs.getIntArray("cpufreqs");
		if (freqs.length > 2) {
			Prefs.putInt("cpuminindex", 0);
			Prefs.putInt("cpumidindex", freqs.length / 2);
			Prefs.putInt("cpumaxindex", freqs.length - 1);
		}
		
		setScheduleDefaults();
		Prefs.putInt("nightadaptivestart", 3);
		Prefs.putInt("nightadaptiveend", 8);

		Prefs.putBoolean("nightairplane", false);
		Prefs.putBoolean("nightendonalarm", false);
		Prefs.putBoolean("nightstartonclock", false);
		Prefs.putBoolean("nightsilent", false);
		Prefs.putBoolean("nightvibrate", false);
		
		Prefs.putBoolean("peakenabled", false);
		Prefs.putInt("peakstart", 20);
		Prefs.putInt("peakend", 30);
		Prefs.putInt("peakfrequency", 300000);
		Prefs.putInt("peakduration", 30000);
		setPeakDefaults();
		
		Prefs.putBoolean("weenabled", false);
		Prefs.putBoolean("wemon", false);
		Prefs.putBoolean("wetue", false);
		Prefs.putBoolean("wewed", false);
		Prefs.putBoolean("wethu", false);
		Prefs.putBoolean("wefri", false);
		Prefs.putBoolean("wesat", true);
		Prefs.putBoolean("wesun", true);
		Prefs.putBoolean("wescheduleenabled", false);
		Prefs.putInt("weschedulefrequency", 60 * 60000);
		Prefs.putInt("wescheduleduration", 120000);
		Prefs.putBoolean("wenightenabled", false);
		Prefs.putInt("wenightstart", 4);
		Prefs.putInt("wenightend", 16);
		Prefs.putBoolean("wepeakenabled", false);
		Prefs.putInt("wepeakstart", 24);
		Prefs.putInt("wepeakend", 32);
		Prefs.putInt("wepeakfrequency", 1800000);
		Prefs.putInt("wepeakduration", 60000);
		
		Prefs.putBoolean("batteryenabled", true);
		Prefs.putInt("batterythreshold", 15);
		Prefs.putBoolean("chargeracenabled", true);
		Prefs.putBoolean("chargerusbenabled", false);
		Prefs.putBoolean("screenenabled", true);
		Prefs.putBoolean("screenignoreonlowbattery", false);
		
		setScreenDefaults();
		Prefs.putBoolean("trafficenabled", true);
		Prefs.putInt("trafficinterval", 15000);
		Prefs.putInt("trafficthreshold", 10);
		Prefs.putInt("trafficstart", 15000);
		Prefs.putBoolean("appsignoreservicesonlowbattery", true);
		
		setAppsDefaults();
		Prefs.putBoolean("location4genabled", false);
	}

	protected static final void applyLegacyDefaults() {
		if (App.edition <= 2) {
			Prefs.putBoolean("brightnessenabled", false);
			Prefs.putBoolean("timeoutenabled", false);
			Prefs.putBoolean("cpuenabled", false);
			Prefs.putBoolean("3genabled", false);
			Prefs.putInt("nightadaptivestart", 0);
			Prefs.putInt("nightadaptiveend", 10);
			Prefs.putBoolean("nightairplane", false);
			Prefs.putBoolean("nightsilent", false);
			Prefs.putBoolean("nightstartonclock", false);
			Prefs.putBoolean("nightendonalarm", false);
			Prefs.putBoolean("peakenabled", false);
			Prefs.putBoolean("weenabled", false);
			Prefs.putBoolean("wescheduleenabled", false);
			Prefs.putBoolean("wenightenabled", false);
			Prefs.putBoolean("wepeakenabled", false);
		}
		if (App.edition == 1) {
			Prefs.putBoolean("wifienabled", false);
			Prefs.putBoolean("nightenabled", false);
			if (Prefs.getInt("schedulefrequency") < 900000) {
				Prefs.putInt("schedulefrequency", 900000);
			} else if (Prefs.getInt("schedulefrequency") > 1800000) {
				Prefs.putInt("schedulefrequency", 1800000);
			}
			Prefs.putInt("batterythreshold", 15);
			
			Prefs.putBoolean("appsenabled", false);
			Prefs.putBoolean("locationenabled", false);
		}
	}

	public IBinder onBind(Intent arg0) {
		return null;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStart(intent);
		
		return START_STICKY;
	}
	
	protected final static void setScreenDefaults() {
		Prefs.putBoolean("screendata", true);
		Prefs.putBoolean("screen3g", true);
		Prefs.putBoolean("screen4g", true);
		Prefs.putBoolean("screenwifi", true);
		Prefs.putBoolean("screensync", false);
	}

	protected final static void setAppsDefaults() {
		Prefs.putBoolean("appsdata", true);
		Prefs.putBoolean("apps3g", true);
		Prefs.putBoolean("apps4g", true);
		Prefs.putBoolean("appswifi", true);
		Prefs.putBoolean("appssync", false);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		if (!App.masterEnabled) {
			return;
		}
		if (!SystemSetup.checkSystemPackage(this)) {
			if (Prefs.getBoolean("allowsystem")) {
				systemInstallPending = true;

				if (SystemSetup.updateSystemPackage(this, false) == false) {
					Prefs.logWarning("JuiceDefender.Service", "User intervention required to update the system package");
					Prefs.putBoolean("allowsystem", true);
					notificationManager = (NotificationManager)getSystemService("notification");
					this.notification = new Notification(R.drawable.notification_error, getString(R.string.system_install), System.currentTimeMillis());
					this.notification.setLatestEventInfo(this, getString(R.string.app_name), getString(R.string.system_install), PendingIntent.getActivity(this, 0, (new Intent(this, Main.class)).setAction("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER"), PendingIntent.FLAG_UPDATE_CURRENT));
					this.notification.flags += 48;
					notificationManager.notify(1233, this.notification);
				}

				stopSelf();
				return;
			}
		}
        
		profileThread.setPriority(Thread.MIN_PRIORITY);
		profileThread.start();
		labels = new String[]{
				getString(R.string.data_label),
				getString(R.string.wifi_label),
				getString(R.string.screen_label),
				getString(R.string.battery_label),
				getString(R.string.traffic_label),
				getString(R.string.apps_label),
				getString(R.string.schedule_label),
				getString(R.string.night_label),
				getString(R.string.shortcut_brightness),
				getString(R.string.timeout_name2),
				getString(R.string.cpu_label),
				getString(R.string.tabletmode),
				getString(R.string.location),
				getString(R.string.shortcut_sync),
				getString(R.string.accounts),
				getString(R.string.batteryretrievetitle),
				getString(R.string.peaktitle),
				getString(R.string.shortcut_background),
				getString(R.string.last_service_check),
				getString(R.string.cause),
				getString(R.string.menu_stats),
		};
		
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
            getMobileDataMethod = ConnectivityManager.class.getMethod(
    				"getMobileDataEnabled", new Class[] {});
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
		try {
			setRadioMethod = ConnectivityManager.class.getMethod(
					"setRadio",
					new Class[] { int.class, boolean.class });
        } catch (NoSuchMethodException e) {
            Prefs.logInfo("JuiceDefender.Service", "Radio control unavailable");
        }

        if (!Prefs.getBoolean("cleanshutdown"))
        	Prefs.logWarning("JuiceDefender.Service", "JuiceDefender wasn't shut down properly!");
		Prefs.putBoolean("cleanshutdown", false);

		notificationManager = (NotificationManager)getSystemService("notification");
		keyguardManager = (KeyguardManager)getSystemService("keyguard");
		activityManager = (ActivityManager) getSystemService("activity");
		alarmManager = (AlarmManager) getSystemService("alarm");
		wifiManager = (WifiManager) getSystemService("wifi");
		telephonyManager = (TelephonyManager) getSystemService("phone");
		connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		contentResolver = this.getContentResolver();
		helper = new ServiceHelper();
		serviceCheckIntent = PendingIntent.getService(this, 0, new Intent(this, Service.class).setAction("com.bravalia.juicedefender.action.SERVICE_CHECK"), PendingIntent.FLAG_UPDATE_CURRENT);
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
	
	private final void handleStart(Intent intent) {
		if (intent == null) {
			Prefs.logWarning("JuiceDefender.Service", "The service was killed by the system! Restarting now.");
			intent = new Intent(this, Service.class);
		}
		if (!App.masterEnabled) {
			return;
		}
		if (systemInstallPending) {
			return;
		}
		
		App.applyLocale(getApplicationContext(), false);
		App.enableTracking();
		
		String action = intent.getAction();
		if (initialized && "com.bravalia.juicedefender.action.SERVICE_CHECK".equals(action)) {
			return;
		}
		profileThread.running = false;
		initialized = true;
		
		loadSettings();
		
		boolean isCdma = Prefs.getInt("phonetype") == TelephonyManager.PHONE_TYPE_CDMA;
		dataNetworkType = isCdma ? 5 : 1;
		fourGNetworkType = isCdma ? 4 : 0;
		
		lastCheckTime = System.currentTimeMillis();
		boolean userStart = "com.bravalia.juicedefender.action.SERVICE_USER".equals(action) && (intent.getLongExtra("time", 0L) > lastCheckTime - 20000L);

		boolean screenOn;
		if (isScreenOnMethod != null) {
			try {
				screenOn = ((Boolean) isScreenOnMethod.invoke(
						getSystemService("power"))).booleanValue();
			} catch (Exception e) {
				e.printStackTrace();
				screenOn = userStart;
			}
		} else {
			screenOn = userStart;
		}

		if (userStart) {
			// Start with lock hidden
			Prefs.putBoolean("lockvisible", false);
		} else {
			if ("com.bravalia.juicedefender.action.SERVICE_WEEKEND".equals(action)) {
				Prefs.logInfo("JuiceDefender.Service", "Service (re)started by JuiceDefender (weekend)");
			} else {
				Prefs.logWarning("JuiceDefender.Service", "Service (re)started by OS!");
			}
		}
		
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
		
		teardown();

		Prefs.recordStatEdge(Prefs.statCharging, false, lastCheckTime);
		Prefs.recordStatEdge(Prefs.statSync, false, lastCheckTime);
		Prefs.recordStatEdge(Prefs.statIdle, false, lastCheckTime);
		Prefs.recordStatEdge(Prefs.statMobile, false, lastCheckTime);
		Prefs.recordStatEdge(Prefs.statGps, false, lastCheckTime);
		Prefs.recordStatEdge(Prefs.statBluetooth, false, lastCheckTime);
		Prefs.recordStatEdge(Prefs.statWifi, false, lastCheckTime);
		
		if (this.masterEnabled) {
			delayedDisableIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.DELAYED_DISABLE"), PendingIntent.FLAG_UPDATE_CURRENT);
	        IntentFilter filter = new IntentFilter();
			
	        filter.addAction(Intent.ACTION_SCREEN_ON);
	        filter.addAction(Intent.ACTION_USER_PRESENT);
	        filter.addAction(Intent.ACTION_SCREEN_OFF);
	        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
	        filter.addAction("com.bravalia.juicedefender.action.DELAYED_DISABLE");

		    Class<?> launcherClass = App.edition == 3 ? LauncherUltimate.class : App.edition == 2 ? LauncherPlus.class : Launcher.class;
	        PendingIntent startLauncher = PendingIntent.getActivity(this, 0,
	        		new Intent(this, launcherClass).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
	        if (notificationMode != 0) {
	        	notification = new Notification();
	        	notification.icon = R.drawable.ic_statusbar;
	            notification.iconLevel = 0;
	        	notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONLY_ALERT_ONCE;
	        	PendingIntent enableNotificationPI = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.NOTIFICATION_ENABLE"), PendingIntent.FLAG_UPDATE_CURRENT);
	        	PendingIntent disableNotificationPI = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.NOTIFICATION_DISABLE"), PendingIntent.FLAG_UPDATE_CURRENT);
	        	PendingIntent clearNotificationPI = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.NOTIFICATION_CLEAR"), PendingIntent.FLAG_UPDATE_CURRENT);
			    notificationIntents = new PendingIntent[] { clearNotificationPI, clearNotificationPI, enableNotificationPI, disableNotificationPI, startLauncher };
	        	filter.addAction("com.bravalia.juicedefender.action.NOTIFICATION_ENABLE");
	        	filter.addAction("com.bravalia.juicedefender.action.NOTIFICATION_DISABLE");
	        	filter.addAction("com.bravalia.juicedefender.action.NOTIFICATION_CLEAR");
	        }
	        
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
	        
	        if (this.threeGEnabled) {
				this.threeGTimeoutIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.3G_TIMEOUT"), PendingIntent.FLAG_UPDATE_CURRENT);
		        filter.addAction("com.bravalia.juicedefender.system.action.3G_CHECKED");
		        filter.addAction("com.bravalia.juicedefender.system.action.3G_TOGGLED");
		        filter.addAction("com.bravalia.juicedefender.action.3G_TIMEOUT");
	        }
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
	        
	        if (this.colorTemperatureEnabled || (this.brightnessEnabled && this.lightSensorType == 0)) {
	        	this.temperatureIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.SET_TEMPERATURE"), PendingIntent.FLAG_UPDATE_CURRENT);
	        	filter.addAction("com.bravalia.juicedefender.action.SET_TEMPERATURE");
	        }
			getPackageManager().setComponentEnabledSetting(new ComponentName(this, InstallerFix.class), this.brightnessEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	        if (this.brightnessEnabled) {
	        	filter.addAction("com.bravalia.juicedefender.action.ENABLE_BRIGHTNESS");
	        	filter.addAction("com.bravalia.juicedefender.action.DISABLE_BRIGHTNESS");
	    		windowManager = (WindowManager)getSystemService("window");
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
		        if (this.peakFrequency > 0) {
			        filter.addAction("com.bravalia.juicedefender.action.PEAK_SCHEDULE_START");
			        filter.addAction("com.bravalia.juicedefender.action.PEAK_SCHEDULE_STOP");
		        }
	        }
	        
	        if (this.dataEnabled || this.threeGEnabled || this.fourGEnabled) {
	        	filter.addAction("android.net.conn.TETHER_STATE_CHANGED");
	        }	        
	        
	        if (this.dataEnabled && this.settingsLoaded) {
	        	filter.addAction("com.bravalia.juicedefender.action.MMS_RECEIVER");
	        }
	        
	        filter.addAction(Intent.ACTION_SHUTDOWN);
	        
	        filter.addAction("com.bravalia.juicedefender.action.CHECK_3RDPARTY");
	        
	        if (phoneStateListener != null) {
	        	telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	        	phoneStateListener = null;
	        }
	        if (this.dataEnabled && Service.hasFroyo || this.threeGEnabled) {
	            phoneStateListener = new DataConnectionListener(this);
	        	telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	        }
	        if (this.appsEnabled) {
				this.activityWatcher = new ServiceActivityListener(this);
	        	activityWatcherEnabled = DeviceUtil.registerListener(activityWatcher);
				Prefs.putBoolean("activitywatcher", activityWatcherEnabled);
				if (loadAppsEnabled) {
					filter.addAction("com.bravalia.juicedefender.action.LOAD_APPS");
				}
	        }

	        getApplicationContext().registerReceiver(this.screenReceiver, filter);

	        int topIndex = 4;
	        if (notificationMode == 2) {
		        this.notificationView = new RemoteViews(getPackageName(), R.layout.notification);
		        this.notification.contentView = this.notificationView;
                this.notification.contentIntent = notificationIntents[topIndex];
		        this.notificationView.setViewVisibility(R.id.notification_data, dataEnabled ? View.VISIBLE : View.GONE);
		        this.notificationView.setViewVisibility(R.id.notification_wifi, wifiEnabled ? View.VISIBLE : View.GONE);
		        this.notificationView.setViewVisibility(R.id.notification_3g, threeGWorks && threeGEnabled ? View.VISIBLE : View.GONE);
		        this.notificationView.setViewVisibility(R.id.notification_4g, fourGWorks && fourGEnabled ? View.VISIBLE : View.GONE);
                startForegroundCompat(8941, this.notification);
	        } else if (notificationMode == 1) {
                this.notification.setLatestEventInfo(this, "JuiceDefender", "", notificationIntents[topIndex]);
		        startForegroundCompat(8942, this.notification);
	        } else {
	        	setForeground(true);
	            alarmManager.setInexactRepeating(AlarmManager.RTC, lastCheckTime + 900000L, 900000L, serviceCheckIntent);
	        }
	        if (this.locationEnabled && !(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
	        	Prefs.logError("JuiceDefender.Service", "The \"network\" location provider is disabled!"
	        			+ " The Location trigger won't work until you enable it in the system settings and restart JuiceDefender.");
	        	locationEnabled = false;
	        }
	        profileThread.postMessage(screenOn ? 50 : 51);

			int profile = Prefs.getInt("profile");
			String profileString = profile == 1 ? "default" : profile == 3 ? "aggressive" : profile == 2 ? "extreme" : profile == 4 ? "custom" : "advanced";
			Prefs.logInfo("JuiceDefender.Service", "JuiceDefender v" + Prefs.getString("appversion") + " enabled: "+profileString+" profile - " 
					+ (thirdPartyEnableApps ? "(Data enabled) " : (thirdPartyDisableApps ? "(Data disabled) " : ""))
					+ (dataEnabled ? ("Data " + (tabletMode ? "tablet " : "")+"m"+dataLength+" ") : "")
					+ (fourGEnabled ? "4G " : "")
					+ (threeGEnabled ? "3G " : "")
					+ (wifiEnabled ? "WiFi " : "")
					+ (syncEnabled ? ("Sync " + (syncPing ? "ping " : "")) : ""));
			if (profile >= 4) {
				Prefs.logInfo("JuiceDefender.Service", ""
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
					+ (appsEnabled ? ("Apps " + this.profileThread.appsEnabled.values().toString() + this.profileThread.appsEnabledOff.values().toString() + this.profileThread.appsDisabled.values().toString() + ", ") : "")
					+ (screenEnabled ? ("Screen " + (screenOnlyAfterUnlock ? "unlock " : "") + (screenIgnoreOnLowBattery ? "ignore on low " : "") + ((screenData ? "Data " : "")+(screenWifi ? "WiFi" : ""))) : "")
					);
			}
			this.sendBroadcast(widgetUpdateIntent);
			this.sendBroadcast(dataWidgetUpdateIntent);
		} else {
			alarmManager.cancel(serviceCheckIntent);
			Prefs.logInfo("JuiceDefender.Service", "JuiceDefender disabled, restoring previous state");
			Prefs.putInt("wicon", masterEnabled ? 0 : 1);
			Prefs.putString("wcause", "JD disabled");
			Prefs.putInt("wdata", 0);
			Prefs.putInt("wwifi", 0);
			Prefs.putInt("w4g", 0);
			Prefs.putInt("w3g", 0);
			if (thirdPartyDisableApps) {
				Prefs.putString("wcause", thirdPartyLastApp);
				Prefs.putInt("wdata", 1);
			} else if (thirdPartyEnableApps) {
				Prefs.putString("wcause", thirdPartyLastApp);
				Prefs.putInt("wdata", 2);
			}

			profileThread.removeAllMessages();
			this.profileThread.applySettings(true);
			profileThread.handler.getLooper().quit();
			this.sendBroadcast(widgetUpdateIntent);
			this.sendBroadcast(dataWidgetUpdateIntent);
			this.stopSelf();
		}
	}

	private void loadSettings() {
		this.masterEnabled = (Prefs.getBoolean("masterenabled") && Prefs.getInt("setupversion") == 12);
		notificationMode = Prefs.getInt("notification");
		notifyEnable = Prefs.getBoolean("notifenable");
		notifyDisable = Prefs.getBoolean("notifdisable");
		this.dataLength = Prefs.getInt("datalen");
		this.threeGWorks = Prefs.getBoolean("3gworks");

		boolean systemPackageMissing = false;
		try {
			getPackageManager().getPackageInfo("com.bravalia.juicedefender.system", 0);
		} catch (PackageManager.NameNotFoundException e) {
			systemPackageMissing = true;
		}

		if (systemPackageMissing) {
			this.threeGWorks = false;
		}
		
		this.fourGWorks = Prefs.getBoolean("4gworks");
		this.fourGWorks = fourGWorks && DeviceUtil.isWimaxEnabled(this);

		dataEnabled = Prefs.getBoolean("dataenabled") && this.dataLength > 0;
		dataWifiPreferred = dataEnabled && Prefs.getBoolean("wifipreferred");
		dataDisableOnWifi = dataEnabled && Prefs.getBoolean("datadisableonwifi");
		tabletMode = dataEnabled && Prefs.getBoolean("tabletmode");
		tabletAirplane = tabletMode && (this.setRadioMethod == null || Prefs.getBoolean("tabletmodeuseairplane"));
		if (tabletAirplane) {
			this.dataLength = 5;
		} else if (tabletMode) {
			this.dataLength = 4;
		}
		if (this.dataLength == 1 || this.dataLength == 2) {
			if (!DeviceUtil.enableDataControl(this)
					&& !DeviceUtil.enableDataControl(this)) {
		        Prefs.logError("JuiceDefender.Service", "Cannot find interfaces! Mobile data control won'\t work!");
				this.dataLength = 0;
			}
		}
		
		dataAutoFix = Prefs.getBoolean("dataautofix") && dataEnabled && !tabletMode;

		wifiEnabled = Prefs.getBoolean("wifienabled");
		wifiAutoDisableEnabled = wifiEnabled && Prefs.getBoolean("wifiautodisable");
		fourGEnabled = fourGWorks && Prefs.getBoolean("4genabled");
		fourGAutoDisable = fourGEnabled && Prefs.getBoolean("4gautodisable");
		fourGDisableOnWifi = fourGEnabled && Prefs.getBoolean("4gdisableonwifi");
		fourGWifiPreferred = fourGEnabled && Prefs.getBoolean("wifipreferred");
		
		threeGEnabled = threeGWorks && Prefs.getBoolean("3genabled");
		threeGWifiPreferred = threeGWorks && Prefs.getBoolean("wifipreferred");
		threeGDisableOnWifi = threeGWorks && Prefs.getBoolean("3gdisableonwifi");
		threeGDisableTimeout = (long) Prefs.getInt("3gdisabletimeout");

		setupSystem = Prefs.getBoolean("setupsystem");

		syncPing = Prefs.getBoolean("syncping");
		syncEnabled = Prefs.getBoolean("syncenabled") || syncPing;
		backgroundDataControl = setupSystem && Prefs.getBoolean("bgdataenabled") && syncEnabled && !syncPing;
		
		baseData = Prefs.getBoolean("basedata");
		baseWifi = Prefs.getBoolean("basewifi");
		baseThreeG = Prefs.getBoolean("base3g");
		baseFourG = Prefs.getBoolean("base4g");
		baseSync = Prefs.getBoolean("basesync");
		
		cpuWorks = Prefs.getBoolean("cpuworks");
		cpuEnabled = cpuWorks && Prefs.getBoolean("cpuenabled");
		if (cpuEnabled) {
			int [] freqs = Prefs.getIntArray("cpufreqs");
			cpuMax = freqs[Prefs.getInt("cpumaxindex")];
			cpuMid = freqs[Prefs.getInt("cpumidindex")];
			cpuMin = freqs[Prefs.getInt("cpuminindex")];
		}
		gpsEnabled = setupSystem && Prefs.getBoolean("gpsenabled");
		brightnessEnabled = Prefs.getBoolean("brightnessworks") && Prefs.getBoolean("brightnessenabled");
		brightnessDimmer = brightnessEnabled && Prefs.getBoolean("brightnessdimmer");
		brightnessMin = Main.brightnessValues[Prefs.getInt("brightnessmin")];
		brightnessMax = Main.brightnessValues[Prefs.getInt("brightnessmax")];
		brightnessMid = 1.+4.*(0.5-0.01*Main.brightnessValues[Prefs.getInt("brightnessmid")]);
		if (brightnessMid < 1) {
			brightnessMid = 0.5+0.5*brightnessMid;
		}
		lightSensorType = Prefs.getInt("sensor");
		if (!Prefs.getBoolean("haslightsensor")) lightSensorType = 0;
		profileThread.brightnessTarget = Prefs.getInt("lightlevel");
		profileThread.brightnessSmoothFast = profileThread.brightnessTarget;
		profileThread.brightnessSmoothSlow = profileThread.brightnessTarget;
		int temp = Prefs.getInt("colortemperature");
		colorTemperatureEnabled = brightnessEnabled && temp > 0;
		colorTemperature = Main.temperatureValues[temp];
		timeoutEnabled = Prefs.getBoolean("timeoutenabled");
		timeoutScreen = Main.timeoutValues[Prefs.getInt("timeoutscreen")] * 1000;
		timeoutLock = Main.timeoutValues[Prefs.getInt("timeoutlock")] * 1000 - timeoutScreen + 2000;
		timeoutKeyguard = Prefs.getInt("timeoutkeyguard") * 1000;
		timeoutKeyguardEnabled = this.timeoutEnabled && Prefs.getBoolean("keyguardenabled") && timeoutKeyguard < timeoutLock;
		timeoutHomeEnabled = timeoutEnabled && Prefs.getBoolean("timeouthomeenabled");
		timeoutHomeNetwork = Prefs.getString("timeouthomenetwork");
		timeoutHome = Main.timeoutValues[Prefs.getInt("timeouthome")] * 1000 - timeoutScreen + 3000;
	
		scheduleEnabled = Prefs.getBoolean("scheduleenabled");
		scheduleFrequency = (long)Prefs.getInt("schedulefrequency");
		scheduleDuration = (long)Prefs.getInt("scheduleduration");
		scheduleData = dataEnabled && Prefs.getBoolean("scheduledata");
		scheduleWifi = wifiEnabled && Prefs.getBoolean("schedulewifi");
		scheduleFourG = fourGEnabled && Prefs.getBoolean("schedule4g");
		scheduleThreeG = threeGEnabled && Prefs.getBoolean("schedule3g");
		scheduleSync = syncEnabled && Prefs.getBoolean("schedulesync");
		
		nightStart = Prefs.getInt("nightstart") * 30 * 60000;
		nightEnd = Prefs.getInt("nightend") * 30 * 60000;

		nightEnabled = Prefs.getBoolean("nightenabled") && nightStart != nightEnd;
		Date date = new Date();
		long now = date.getTime();
		int today = date.getDay();
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);
		long base = date.getTime();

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
		nightAdaptiveStart = this.nightEnabled ? Main.adaptiveStepMillis[Prefs.getInt("nightadaptivestart")] : 0;
		nightAdaptiveEnd = this.nightEnabled ? Main.adaptiveStepMillis[Prefs.getInt("nightadaptiveend")] : 0;
		nightSilent = nightEnabled && Prefs.getBoolean("nightsilent");
		nightVibrate = nightEnabled && nightSilent && Prefs.getBoolean("nightvibrate");
		nightAirplane = nightEnabled && Prefs.getBoolean("nightairplane") && !tabletAirplane;
        nightEndOnAlarm = !hasGingerbread && nightEnabled && Prefs.getBoolean("nightendonalarm");
        nightStartOnClock = !hasGingerbread && nightEnabled && Prefs.getBoolean("nightstartonclock");

        peakStart = Prefs.getInt("peakstart") * 30 * 60000;
		peakEnd = Prefs.getInt("peakend") * 30 * 60000;
		peakFrequency = (long)Prefs.getInt("peakfrequency");
		peakDuration = (long)Prefs.getInt("peakduration");
		peakEnabled = Prefs.getBoolean("peakenabled") && peakStart != peakEnd;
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
		peakData = dataEnabled && Prefs.getBoolean("peakdata");
		peakWifi = wifiEnabled && Prefs.getBoolean("peakwifi");
		peakFourG = fourGEnabled && Prefs.getBoolean("peak4g");
		peakThreeG = threeGEnabled && Prefs.getBoolean("peak3g");
		peakSync = syncEnabled && Prefs.getBoolean("peaksync");
		
		if (Prefs.getBoolean("weenabled")) {
			// Indexed like Date.getDay(): 0 is Sunday
			boolean weekendOffset[] = new boolean[7];
			weekendOffset[0] = Prefs.getBoolean("wesun");
			weekendOffset[1] = Prefs.getBoolean("wemon");
			weekendOffset[2] = Prefs.getBoolean("wetue");
			weekendOffset[3] = Prefs.getBoolean("wewed");
			weekendOffset[4] = Prefs.getBoolean("wethu");
			weekendOffset[5] = Prefs.getBoolean("wefri");
			weekendOffset[6] = Prefs.getBoolean("wesat");
			boolean weekend = weekendOffset[today];
			if (weekend) {
				this.scheduleEnabled = Prefs.getBoolean("wescheduleenabled");
				this.scheduleFrequency = (long)Prefs.getInt("weschedulefrequency");
				this.scheduleDuration = (long)Prefs.getInt("wescheduleduration");
				nightStart = Prefs.getInt("wenightstart") * 30 * 60000;
				nightEnd = Prefs.getInt("wenightend") * 30 * 60000;

				nightEnabled = Prefs.getBoolean("wenightenabled") && nightStart != nightEnd;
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
				nightSilent = nightEnabled && Prefs.getBoolean("nightsilent");
				nightAirplane = nightEnabled && Prefs.getBoolean("nightairplane");
				nightEndOnAlarm = !hasGingerbread && nightEnabled && Prefs.getBoolean("nightendonalarm");
				nightStartOnClock = !hasGingerbread && nightEnabled && Prefs.getBoolean("nightstartonclock");
				
		        peakStart = Prefs.getInt("wepeakstart") * 30 * 60000;
				peakEnd = Prefs.getInt("wepeakend") * 30 * 60000;
				peakFrequency = (long)Prefs.getInt("wepeakfrequency");
				peakDuration = (long)Prefs.getInt("wepeakduration");
				peakEnabled = Prefs.getBoolean("wepeakenabled") && peakStart != peakEnd;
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
			int nextDay = today;
			for (int i = today; i < today+7; i++) {
				if (weekendOffset[i%7] != weekend) {
					nextDay = i%7;
					break;
				}
			}
			int days = (nextDay + 7 - today) % 7;
			if (days == 0) {
				days = 7;
			}
			
			date.setHours(0);
			date.setMinutes(0);
			date.setSeconds(0);
			long when = date.getTime() + 86400000L * days;
			alarmManager.set(AlarmManager.RTC, when, PendingIntent.getService(getApplicationContext(), 0, new Intent(getApplicationContext(), Service.class).setAction("com.bravalia.juicedefender.action.SERVICE_WEEKEND"), PendingIntent.FLAG_UPDATE_CURRENT));
			Prefs.logInfo("JuiceDefender.Service", "Next weekend schedule change in "+DateUtils.formatElapsedTime((when-now)/1000));
		}
		
		locationEnabled = Prefs.getBoolean("locationenabled") && wifiEnabled;
		location4GEnabled = Prefs.getBoolean("location4genabled") && fourGEnabled;

		batteryEnabled = Prefs.getBoolean("batteryenabled");
		batteryThreshold = Prefs.getInt("batterythreshold");
		chargerAcEnabled = Prefs.getBoolean("chargeracenabled");
		chargerUsbEnabled = Prefs.getBoolean("chargerusbenabled");
		trafficEnabled = Prefs.getBoolean("trafficenabled");
		trafficInterval = (long)Prefs.getInt("trafficinterval");
		trafficThreshold = Prefs.getInt("trafficthreshold");
		
		trafficStart = (long)Prefs.getInt("trafficstart");
		
		screenEnabled = Prefs.getBoolean("screenenabled");
		screenOnlyAfterUnlock = screenEnabled && Prefs.getBoolean("screenonlyafterunlock");
		screenIgnoreOnLowBattery = screenEnabled && batteryEnabled && Prefs.getBoolean("screenignoreonlowbattery");
		screenData = dataEnabled && Prefs.getBoolean("screendata");
		screenWifi = wifiEnabled && Prefs.getBoolean("screenwifi");

		screenFourG = fourGEnabled && Prefs.getBoolean("screen4g");
		screenThreeG = threeGEnabled && Prefs.getBoolean("screen3g");
		screenSync = syncEnabled && Prefs.getBoolean("screensync");
		appsEnabled = Prefs.getBoolean("appsenabled");
		if (appsEnabled) {
			appsData = dataEnabled && Prefs.getBoolean("appsdata");
			appsWifi = wifiEnabled && Prefs.getBoolean("appswifi");

			appsThreeG = threeGEnabled && Prefs.getBoolean("apps3g");
			appsFourG = fourGEnabled && Prefs.getBoolean("apps4g");
			appsSync = syncEnabled && Prefs.getBoolean("appssync");

			profileThread.loadAppLists();
		}
		settingsLoaded = true;
		
		String thirdPartyDisableApp[] = Prefs.getStringArray("3rdpartydisableapps");
		String thirdPartyEnableApp[] = Prefs.getStringArray("3rdpartyenableapps");
		thirdPartyEnableApps = thirdPartyEnableApp.length > 0;
		thirdPartyDisableApps = thirdPartyDisableApp.length > 0;
		if (thirdPartyEnableApps)
			thirdPartyLastApp = thirdPartyEnableApp[thirdPartyEnableApp.length - 1];
		if (thirdPartyDisableApps)
			thirdPartyLastApp = thirdPartyDisableApp[thirdPartyDisableApp.length - 1];

		masterEnabled &= dataEnabled || wifiEnabled || fourGEnabled || threeGEnabled || syncEnabled || syncPing || locationEnabled || location4GEnabled || timeoutEnabled || cpuEnabled;
		masterEnabled &= batteryEnabled || nightEnabled || scheduleEnabled || screenEnabled || chargerAcEnabled || chargerUsbEnabled || peakEnabled || appsEnabled;
		
		statsDirty = false;
		statsLevel = Prefs.getInt("stats");
	}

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

	public void onStart(Intent intent, int startId)
    {
		handleStart(intent);
    }
	
	public void onDestroy() {
		if (!App.masterEnabled) {
			return;
		}
		if (systemInstallPending) {
			return;
		}
		if (backgroundTask != null) {
			backgroundTask.cancel();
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
		Prefs.recordStatEdge(Prefs.statIdle, true, lastCheckTime);
		Prefs.flushStats();
		if (masterEnabled && !destroying) {
			if (Prefs.getBoolean("lowmemory")) {
				Prefs.logWarning("JuiceDefender.Service", "Low memory!");
				Prefs.putBoolean("lowmemory", false);
			}
			Prefs.logError("JuiceDefender.Service", "The service is being destroyed! Setting service restart in 5 minutes");
			alarmManager.cancel(serviceCheckIntent);
			alarmManager.set(AlarmManager.RTC, lastCheckTime + 300000L, serviceCheckIntent);
		}
		Prefs.putBoolean("cleanshutdown", true);
		teardown();
		
		App.disableTracking();
		SystemClock.sleep(2000);
	}
	
	private void teardown() {
		this.profileThread.running = false;
		
		getApplicationContext().registerReceiver(screenReceiver, new IntentFilter());
		getApplicationContext().unregisterReceiver(screenReceiver);
		
        if (Prefs.getBoolean("activitywatcher")) {
			if (activityWatcher != null) {
				DeviceUtil.unregisterListener(activityWatcher);
			}
        	Prefs.putBoolean("activitywatcher", false);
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
		notificationManager.cancelAll();
		notification = null;
		
		this.profileThread.stopSensor(false);
		if (sensorManager != null && lightListener != null) this.sensorManager.unregisterListener(lightListener);
		sensorManager = null;
		lightListener = null;
		lightSensor = null;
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

	public void onLowMemory() {
		if (!App.masterEnabled) {
			return;
		}
		Prefs.logWarning("JuiceDefender.Service", "Low memory! Android may kill the service!");
		Prefs.putBoolean("lowmemory", true);
		alarmManager.cancel(serviceCheckIntent);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 300000L, serviceCheckIntent);
	}

	final long nextAlarmTime() {
		Date date = new Date();
		long now = date.getTime();
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);
		long base = date.getTime();
		
		int day = date.getDay();
		Cursor cursor;
		long time = 0;
		String uri[] = {"content://com.android.deskclock/alarm", "content://com.android.alarmclock/alarm", "content://com.htc.android.alarmclock/alarm"};
		
		ContentResolver contentResolver = this.getContentResolver();
		for (String base_uri : uri) {
            cursor = contentResolver.query(Uri.parse(base_uri), new String[] {"hour", "minutes", "daysofweek"}, "enabled = 1", null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        int hours = cursor.getInt(0);
                        int minutes = cursor.getInt(1);
                        int days = cursor.getInt(2);
                        
                        // Bit 64 is Sunday (index 0), bits 32..1 are Saturday..Monday (indices 6..1)
                        boolean daysOfWeek[] = new boolean[7];
                        boolean bitSet = false;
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
                        long calculated_time = 3600000L * hours + 60000L * minutes;
                        int startDay = 0;
                        if (daysOfWeek[day] && calculated_time + base < now) {
                        	startDay = 1;
                        }
                        
                        int nextDay = day;
                        for (int i = day + startDay; i < day + startDay + 7; i++) {
                        	if (daysOfWeek[i%7]) {
                        		nextDay = i%7;
                        		break;
                        	}
                        }
                        int offset = (nextDay + 7 - day) % 7;
                        if (offset == 0 && startDay == 1) {
                        	offset += 7;
                        }
                        long alarm_time = date.getTime() + 86400000L * offset + 3600000L * hours + 60000L * minutes;
                        if (time == 0) {
                        	time = alarm_time;
                        } else {
                        	time = Math.min(time, alarm_time);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
		}

        return time;
	}

	final void schedulePeakAlarm(boolean force) {
		PendingIntent peakStartIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.PEAK_START"), PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent peakStopIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.PEAK_STOP"), PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(peakStartIntent);
		alarmManager.cancel(peakStopIntent);

		if (force) {
			alarmManager.set(AlarmManager.RTC, Math.max(lastCheckTime + 15000L, peakStart), peakStartIntent);
		}
	}

	final void schedulePeakSchedule(boolean forceEnable) {
		alarmManager.cancel(PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.PEAK_SCHEDULE_STOP"), PendingIntent.FLAG_UPDATE_CURRENT));
		PendingIntent peakScheduleStartIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.PEAK_SCHEDULE_START"), PendingIntent.FLAG_UPDATE_CURRENT);

		this.profileThread.updateStates(true, true, true, true, true, 5, 0, null);
		
		if (!forceEnable) {
			alarmManager.cancel(peakScheduleStartIntent);
			return;
		}
		
		if (peakFrequency == 0) {
			alarmManager.cancel(peakScheduleStartIntent);
			return;
		}
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, lastCheckTime + 30000L, peakFrequency, peakScheduleStartIntent);
	}

	final void scheduleNightAlarm(boolean enable) {
		alarmManager.cancel(nightStartIntent);
		alarmManager.cancel(nightStopIntent);
		if (enable) {
			alarmManager.set(AlarmManager.RTC,
					Math.max(lastCheckTime + 15000L, nightStart),
					nightStartIntent);
		}
	}
	
	final void scheduleAlarm(boolean forceEnable) {
		alarmManager.cancel(PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.SCHEDULE_STOP"), PendingIntent.FLAG_UPDATE_CURRENT));
		PendingIntent pendingScheduleStart = PendingIntent.getBroadcast(this, 0, new Intent("com.bravalia.juicedefender.action.SCHEDULE_START"), PendingIntent.FLAG_UPDATE_CURRENT);

		this.profileThread.updateStates(true, true, true, true, true, 2, 0, null);
		
		if (!forceEnable || scheduleFrequency == 0) {
			alarmManager.cancel(pendingScheduleStart);
			return;
		}
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, lastCheckTime + 30000L, scheduleFrequency, pendingScheduleStart);
	}
}
