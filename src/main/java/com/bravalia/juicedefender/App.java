/*
 * Sets up the process at start and offers shared static helpers for edition detection, crash and
 * error reporting, locale, analytics and a service-running flag. onCreate installs the crash
 * handler and starts the analytics tracker, then opens the preference store. Only when the store
 * opens and the build is neither debuggable nor a beta does it run first-run setup, per-device
 * base setup, versioned setup steps and a daily ping, all written as preferences. Errors go
 * through logException, which writes stack lines to the preference log and, when fatal, may email
 * a report before killing the process. The tracking helpers rely on onCreate having created the
 * tracker.
 */
package com.bravalia.juicedefender;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Locale;

public class App extends Application
{
	private static GoogleAnalyticsTracker tracker;
	/**
	 * Created in the constructor so it already exists when onCreate makes it the default handler
	 * for every thread.
	 */
	private Thread.UncaughtExceptionHandler exceptionHandler;
	protected static final byte[] codeTable = new byte[] { 0, 3, 4, 31, 0, 30, 21, 15, 12, 0, 20, 13, 9, 25, 13, 25, 1, 9,
			20, 3, 5, 11, 10, 20, 21, 21, 9, 2, 3, 2, 5, 28, 15, 0, 3, 3, 20, 9, 14, 10, 23, 38, 52, 0, 38, 18, 2, 15, 11, 15, 7,
			20, 26, 3, 29, 19, 8, 0, 3, 18 };
	/** The Market licence key: none is made here, and an empty one is never licensed */
	protected static final String licenseKey = "";
	protected static final byte[] licenseSalt = new byte[20];
	/**
	 * Set true in onCreate when the beta package is installed, and a beta forces masterEnabled
	 * off.
	 */
	protected static boolean beta = false;
	/**
	 * Edition level from 1 to 3. updateComponents only raises it through Math.max, so the highest
	 * edition found wins.
	 */
	protected static int edition = 1;
	/**
	 * Package of the paid edition that decided the level, or null when only the base package is
	 * present. Its versionCode is stored by updateComponents.
	 */
	protected static String enabledPackage = null;
	/**
	 * Read and written only inside the three accessor methods below, each holding the App.class
	 * lock.
	 */
	private static volatile Boolean serviceActive = false;
	/**
	 * True only after the store opened and the build is neither debuggable nor a beta. It gates
	 * all setup, log attachment in reports and closing the store in onTerminate.
	 */
	protected static volatile boolean masterEnabled = false;

	public App()
	{
		super();
		exceptionHandler = new CrashHandler(this);
	}
	
	/**
	 * Sends queued analytics hits now. The tracker must have been created by onCreate.
	 */
	protected static void dispatchTracking()
	{
		tracker.dispatch();
	}

	/**
	 * Detects the installed editions and enables the matching launcher components.
	 */
	protected final static void updateComponents(Context context)
	{
		PackageManager manager = context.getPackageManager();
		// Every package running under this process's UID is checked, and each recognised name can
		// raise the edition.
		String[] packs = manager.getPackagesForUid(Process.myUid());
		for (String pack : packs)
		{
			if ("com.bravalia.juicedefender".equals(pack))
			{
				edition = Math.max(edition, 1);
			}
			else
			if ("com.bravalia.juicedefender.plus".equals(pack))
			{
				edition = Math.max(edition, 2);
				// Claims enabledPackage only while no level-3 package has been seen. If the
				// ultimate package comes first in the array, edition is already 3, so the plus
				// package leaves it alone.
				if (edition == 2)
					enabledPackage = pack;
				try
				{
					// Hides the upgrade launcher inside a paid package that is already installed.
					// A missing component throws IllegalArgumentException, which is only logged.
					manager.setComponentEnabledSetting(
							new ComponentName("com.bravalia.juicedefender.plus", "com.bravalia.juicedefender.LauncherUpgrade"),
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				}
				catch (IllegalArgumentException e)
				{
					logError(e);
				}
			}
			else
			if ("com.bravalia.ultimatejuice".equals(pack))
			{
				edition = Math.max(edition, 3);
				enabledPackage = pack;
				try
				{
					manager.setComponentEnabledSetting(new ComponentName("com.bravalia.ultimatejuice",
							"com.bravalia.juicedefender.LauncherUpgrade"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
							PackageManager.DONT_KILL_APP);
				}
				catch (IllegalArgumentException e)
				{
					logError(e);
				}
			}
			else
			if ("com.bravalia.ultimatejuice.root".equals(pack))
			{
				edition = Math.max(edition, 3);
				enabledPackage = pack;
				try
				{
					manager.setComponentEnabledSetting(new ComponentName("com.bravalia.ultimatejuice.root",
							"com.bravalia.juicedefender.LauncherUpgrade"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
							PackageManager.DONT_KILL_APP);
				}
				catch (IllegalArgumentException e)
				{
					logError(e);
				}
			}

		}
		// One launcher in the base package is enabled per level: Launcher for 1, LauncherPlus for
		// 2, LauncherUltimate for 3. If one call throws, the calls after it are skipped.
		try
		{
			manager.setComponentEnabledSetting(new ComponentName("com.bravalia.juicedefender",
					"com.bravalia.juicedefender.Launcher"),
					edition <= 1 ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
			manager.setComponentEnabledSetting(new ComponentName("com.bravalia.juicedefender",
					"com.bravalia.juicedefender.LauncherPlus"),
					edition == 2 ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
			manager.setComponentEnabledSetting(new ComponentName("com.bravalia.juicedefender",
					"com.bravalia.juicedefender.LauncherUltimate"),
					edition == 3 ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
		}
		catch (IllegalArgumentException e)
		{
			logError(e);
		}
		if (enabledPackage != null)
		{
			try
			{
				PackageInfo inf = manager.getPackageInfo(enabledPackage, 0);
				// Stored as "pversion" for the plus package and as "uversion" for either ultimate
				// package.
				PreferenceDatabase.putInt(
						(enabledPackage.equals("com.bravalia.juicedefender.plus") ? "p" : "u") + "version",
						inf.versionCode);
			}
			catch (NameNotFoundException e)
			{
				PreferenceDatabase.logError("JuiceDefender", "Problem with packages!");
				logError(e);
			}
		}
		PreferenceDatabase.putInt("build", edition);
	}

	/**
	 * Builds a plain-text report and opens an email chooser with it. The report holds the notes,
	 * the app version (or "N/A"), device model and build, OS release and SDK level, the exception
	 * text and, only when masterEnabled, the recent preference log. When stopService is true,
	 * Service is stopped before the chooser starts.
	 */
	public static void sendFeedbackEmail(Context context, String title, String prefix, String notes, String exception,
			boolean stopService)
	{
		StringBuilder devInfo = new StringBuilder(notes);
		String version = "N/A";
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo("com.bravalia.juicedefender", 0);
			version = info.versionName;
		}
		catch (NameNotFoundException e)
		{
		}
		devInfo.append("\n\nJuiceDefender version ").append(version).append("\n\n");
		devInfo.append("Device: ").append(Build.MODEL).append(" - ").append(Build.PRODUCT).append("/").append(
				Build.DISPLAY).append("\n");
		devInfo.append("Os: ").append(Build.VERSION.RELEASE).append("/").append(Build.VERSION.SDK_INT).append(
				"\n\n");
		devInfo.append(exception).append("\n\n");
		if (masterEnabled)
		{
			devInfo.append(PreferenceDatabase.getRecentLog(1000, true).toString());
		}

		Intent i = new Intent(Intent.ACTION_SEND);
		String[] email = new String[]
		{ "support@company.example" };
		i.putExtra(Intent.EXTRA_EMAIL, email);
		i.putExtra(Intent.EXTRA_SUBJECT, prefix + " v" + version);
		i.putExtra(Intent.EXTRA_TEXT, devInfo.toString());
		i.setType("message/rfc822");
		if (stopService)
			context.stopService(new Intent(context, Service.class));
		// FLAG_ACTIVITY_NEW_TASK lets the chooser start even when context is not an Activity, such
		// as from the crash path.
		context.startActivity(Intent.createChooser(i, title).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

	}

	/**
	 * Always fatal, so this call ends by killing the process.
	 */
	public static void reportException(Context context, Throwable throwable)
	{
		logException(context, throwable, true);
	}

	/**
	 * Writes the throwable's text, its message and the matching stack frames, then does the same
	 * for its direct cause only, one level deep. Context is used only on the fatal path, which is
	 * why logError can pass null.
	 */
	private static void logException(Context context, Throwable throwable, boolean fatal)
	{
		StringBuilder details = new StringBuilder();
		details.append("EXCEPTION\n");
		String exception = throwable.toString();
		String cause = "";
		details.append(exception).append('\n');
		details.append(throwable.getLocalizedMessage()).append('\n');
		for (StackTraceElement method : throwable.getStackTrace())
		{
			// Keeps only frames whose class name contains this fixed substring, so platform frames
			// are left out of the log.
			if (method.getClassName().contains("bravalia"))
			{
				details.append(method.toString()).append('\n');
			}
		}
		Throwable t = throwable.getCause();
		if (t != null)
		{
			cause = t.toString();
			details.append(t.getLocalizedMessage()).append('\n');
			for (StackTraceElement method : t.getStackTrace())
			{
				if (method.getClassName().contains("bravalia"))
				{
					details.append(method.toString()).append('\n');
				}
			}
		}
		if (fatal)
		{
			// A failure whose text or cause text contains "BadToken" is logged as a shutdown, with
			// no disable and no report email.
			final boolean badToken = (exception.contains("BadToken") || cause.contains("BadToken"));
			if (!badToken)
			{
				details.append("Fatal error - JuiceDefender disabled!").append('\n');
				details.append(
						"The app package might be damaged. Please uninstall JuiceDefender, reboot, then reinstall it")
						.append('\n');
			}
			else
			{
				details.append("Weird Android error (it happens sometimes) - JuiceDefender is shutting down");
			}
			String detail = details.toString();
			String[] lines = detail.split("\\n");
			for (String line : lines)
			{
				// The report is split into lines so each one becomes its own log entry.
				PreferenceDatabase.logError("JuiceDefender", line);
			}
			// The master preference is stored as false before the chooser opens. The email is
			// offered only while masterEnabled, since the log it attaches needs the open store.
			if (!badToken && masterEnabled)
			{
				PreferenceDatabase.putBoolean("masterenabled", false);
				sendFeedbackEmail(context, context.getString(R.string.crashreport),
						"[EXCEPTION] JuiceDefender", "", detail, true);			
			}
			// Runs in every fatal case, BadToken included, once the log lines are written.
			Process.killProcess(Process.myPid());
		}
		else
		{
			String detail = details.toString();
			String[] lines = detail.split("\\n");
			for (String line : lines)
			{
				PreferenceDatabase.logError("JuiceDefender", line);
			}
		}
	}

	/**
	 * Acts only when "hastranslation" is set. "forceenglish" replaces the stored locale with "en"
	 * and always applies it. Otherwise the locale is applied only when force is true, and without
	 * force the new configuration is dropped.
	 */
	public static void applyLocale(Context context , boolean force)
	{
		if(PreferenceDatabase.getBoolean("hastranslation"))
		{
			Configuration sysConf = context.getResources().getConfiguration();
			Configuration cfg = new Configuration(sysConf);
			String locale = PreferenceDatabase.getString("reallocale");
			if (PreferenceDatabase.getBoolean("forceenglish")) locale = "en";
			cfg.locale = new Locale(locale);
			if (PreferenceDatabase.getBoolean("forceenglish") || force)
			{
				Locale.setDefault(cfg.locale);
				context.getResources().updateConfiguration(cfg, context.getResources().getDisplayMetrics());
			}
		}		
	}

	
	protected static void trackPage(String path)
	{
		// Paths get a leading slash, so "install2" becomes "/install2". The hit is sent at once,
		// while the event helpers leave hits queued.
		tracker.trackPageView("/" + path);
		tracker.dispatch();
	}

	protected static void trackEvent(String category, String action, String label)
	{
		tracker.trackEvent(category, action, label, 1);
	}

	protected static void trackEventConditional(String category, String action, String label, int value, boolean condition)
	{
		if (condition)
		{
			tracker.trackEvent(category, action, label, value);
		}
	}

	protected static void trackEventValue(String category, String action, String label, boolean value)
	{
		// Booleans are sent as event value 100 for true and 0 for false.
		tracker.trackEvent(category, action, label, value ? 100 : 0);
	}

	protected static void trackEventOptional(String category, String action, String label, boolean value, boolean condition)
	{
		if (condition)
		{
			tracker.trackEvent(category, action, label, value ? 100 : 0);
		}
	}

	/**
	 * Non-fatal path: the throwable is only written to the preference log, with no context needed.
	 */
	public static void logError(Throwable throwable)
	{
		logException(null, throwable, false);
	}

	protected static boolean isServiceActive()
	{
		boolean local = false;
		synchronized (App.class)
		{
			synchronized (serviceActive)
			{
				local = serviceActive;
			}
		}
		return local;
	}

	protected static void setServiceActive()
	{
		synchronized (App.class)
		{
			synchronized (serviceActive)
			{
				serviceActive = true;
			}
		}
	}

	protected static void clearServiceActive()
	{
		synchronized (App.class)
		{
			synchronized (serviceActive)
			{
				serviceActive = false;
			}
		}
	}

	/**
	 * Joins the OS version, the Java version and the build fingerprint, then hashes the result.
	 * Any change in these, as after a system update, makes onCreate run base setup again.
	 */
	private static int computeDeviceHash()
	{
		String fingerprint = System.getProperty("os.version", "N/A");
		fingerprint += System.getProperty("java.version", "N/A");
		fingerprint += Build.FINGERPRINT;
		return fingerprint.hashCode();

	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set first so failures in the rest of startup reach CrashHandler.
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
		tracker = null;
		masterEnabled = false;
		try
		{
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.start("UA-0000000-0", this);
			try
			{
				// The beta flag comes only from whether this package is installed, and a lookup
				// failure leaves it false.
				getPackageManager().getPackageInfo("com.bravalia.juicedefender.beta", 0);
				beta = true;
			}
			catch (NameNotFoundException e)
			{
			}
			masterEnabled = PreferenceDatabase.init(this);
			ApplicationInfo info = getApplicationInfo();
			// Non-short-circuit & clears the flag for any debuggable build, whatever init
			// returned.
			masterEnabled = masterEnabled & ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0);
			masterEnabled = masterEnabled & !beta;
			if (masterEnabled)
			{
				updateComponents(this);
				PreferenceDatabase.putBoolean("isbeta", false);
				PreferenceDatabase.putBoolean("isamazon", false);
				PreferenceDatabase.putBoolean("hasroot", DeviceUtil.isDeviceRooted());
				long now = System.currentTimeMillis();
				long last = PreferenceDatabase.getLong("applastrun");
				boolean rebased = false;
				//Check if it is first time running
				if (last == 0)
				{
					// applastrun is 0 only before the first full start, so install tracking runs
					// once and lasttrack is seeded to hold off the daily ping.
					rebased = true;
					PreferenceDatabase.putLong("firsttrack", now);
					PreferenceDatabase.putLong("nexttrack", now);
					trackPage("install" + edition);
					PreferenceDatabase.putLong("lasttrack", now);
				}
				// Base setup runs on first run or when the device hash differs from the stored
				// one. applastrun is still 0 here on first run because it is written only at the
				// end.
				if (PreferenceDatabase.getLong("applastrun") == 0 || computeDeviceHash() != PreferenceDatabase.getInt("devicehash"))
				{
					rebased = true;
					PreferenceDatabase.logInfo("JuiceDefender", "Running base setup");
					PreferenceDatabase.putInt("android", Build.VERSION.SDK_INT);
					PreferenceDatabase.putBoolean("hasroot", DeviceUtil.isDeviceRooted());
					PreferenceDatabase.putBoolean("allowroot", false);
					PreferenceDatabase.putInt("phonetype",
							((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType());
					// Radio names are stored lowercased. For example "cell,bluetooth,wifi" gives
					// airplanewifi true and airplane4g false, and a null value leaves all four
					// keys unchanged.
					String radios = Settings.System.getString(getContentResolver(), Settings.System.AIRPLANE_MODE_RADIOS);
					if (radios != null)
					{
						PreferenceDatabase.putString("airplaneradiossys", radios.toLowerCase());
						PreferenceDatabase.putString("airplaneradios", radios.toLowerCase());
						PreferenceDatabase.putBoolean("airplanewifi", radios.toLowerCase().contains("wifi"));
						PreferenceDatabase.putBoolean("airplane4g", (radios.toLowerCase().contains("wimax") || radios.toLowerCase()
								.contains("4g")));
					}
					PreferenceDatabase.putLong("dataconntime", 5000L);
					PreferenceDatabase.putLong("wificonntime", 8000L);
					PreferenceDatabase.putLong("3gtoggletime", 15000L);
					PreferenceDatabase.putLong("4gconntime", 20000L);
					PreferenceDatabase.putBoolean("4gworks", DeviceUtil.isWimaxEnabled(this));

					int mode = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
					PreferenceDatabase.putInt("ringeron", mode);
					PreferenceDatabase.putInt("ringersys", mode);
					PreferenceDatabase.putBoolean("setupcpu", false);
					PreferenceDatabase.putBoolean("cpuworks", false);
					PreferenceDatabase.putBoolean("setup3g", false);
					PreferenceDatabase.putBoolean("3gworks", false);
					SystemSetup.checkAospCompatibility(this);
					PreferenceDatabase.putInt("notification", 1);

					String[] thirdPartyDisableApps = new String[]
					{};
					String[] thirdPartyEnableApps = new String[]
					{};
					PreferenceDatabase.putStringArray("3rdpartydisableapps", thirdPartyDisableApps);
					PreferenceDatabase.putStringArray("3rdpartyenableapps", thirdPartyEnableApps);

					// Entries use the "package;label" form, which AppTraining matches by the
					// package followed by ";".
					String[] enableApps = new String[]
					{ "com.android.vending;Market", "com.google.android.apps.maps;Maps", "com.android.browser;Browser",
							"com.google.android.youtube;YouTube", "com.ebuddy.android;Ebuddy", "com.htc.android.mail;Mail",
							"com.android.mail;Email", "com.whatsapp;Whatsapp", "mobi.mgeek.TunnyBrowser;Dolphin",
							"com.opera.mini.android;Opera Mini", "com.opera.browser;Opera", "com.handcent.nextsms;HandCent",
							"com.yahoo.mobile.client.android.mail;Yahoo Mail", "com.twitter.android;Twitter",
							"com.thedeck.android.app;TweetDeck" };
					String[] disableApps = new String[]
					{};
					String[] ignoreApps = new String[]
					{};
					String[] enableOffApps = new String[]
					{ "fm.last.?android;Last.fm", "com.pandora.android;Pandora" };
					PreferenceDatabase.putStringArray("appsen", enableApps);
					PreferenceDatabase.putStringArray("appsdis", disableApps);
					PreferenceDatabase.putStringArray("appsig", ignoreApps);
					PreferenceDatabase.putStringArray("appsenoff", enableOffApps);
					PreferenceDatabase.putInt("profile", 1);
					// Written last, so an exception earlier in base setup leaves the old hash and
					// the setup runs again next start.
					PreferenceDatabase.putInt("devicehash", computeDeviceHash());
				}
				boolean setupUpdate = false;
				int setupv = PreferenceDatabase.getInt("setupversion");
				// Steps gated by setupv < N run in ascending order. From v9, the <10, <11 and <12
				// steps all run.
				if (setupv != 12)
				{
					PreferenceDatabase.logInfo(
							"JuiceDefender",
							"Running internal setup update (v" + 12 + ", was v"
									+ setupv + ")");
					// setuprecent marks an upgrade of an existing setup, not a first run or a
					// rebased device.
					if (!rebased)
					{
						PreferenceDatabase.putBoolean("setuprecent", true);
					}
					setupUpdate = true;
					String locale = getResources().getConfiguration().locale.getLanguage();
					if (locale == null) locale = "";
					locale = locale.toLowerCase();
					PreferenceDatabase.putString("reallocale", locale);
					// A translation is flagged only when the language code contains "it" or "de".
					PreferenceDatabase.putBoolean("hastranslation", (locale.contains("it") || locale.contains("de")));
					if (setupv < 9)
					{
						PreferenceDatabase.putBoolean("setupcpu", false);
						PreferenceDatabase.putBoolean("cpuworks", false);
						SystemSetup.setupCpuGovernors();
					}
					if (setupv < 10)
					{
						PreferenceDatabase.putInt("trafficthreshold", 10);
						PreferenceDatabase.putInt("trafficinterval", 15000);
						SystemSetup.detectLightSensor(this);
						PreferenceDatabase.putBoolean("brightnessworks", true);
					}
					if (setupv < 11)
					{
						PreferenceDatabase.putIntArray("activeapns", new int[]
						{});
						PreferenceDatabase.putInt("preferapn", -1);
						PreferenceDatabase.putBoolean("tabletmodeuseairplane", false);
						PreferenceDatabase.putBoolean("dataautofix", false);
						PreferenceDatabase.putBoolean("brightnessdimmer", false);
						PreferenceDatabase.putBoolean("datadisableonwifi", false);
						PreferenceDatabase.putBoolean("3gdisableonwifi", true);
						PreferenceDatabase.putBoolean("4gdisableonwifi", true);
						PreferenceDatabase.putBoolean("screenonlyafterunlock", true);
						PreferenceDatabase.putInt("android", Build.VERSION.SDK_INT);
					}
					if (setupv < 12)
					{
						// Copies trafficinterval, so it must run after the <10 step that may have
						// just set it to 15000.
						PreferenceDatabase.putInt("trafficstart", PreferenceDatabase.getInt("trafficinterval"));
						PreferenceDatabase.putInt("timeoutkeyguard", 5);
						PreferenceDatabase.putBoolean("keyguardenabled", true);
					}
					// Only existing setups are migrated. The old lists overwrite the defaults in
					// "appsen" and "appsdis".
					if (setupv > 0 && setupv < 12)
					{
						PreferenceDatabase.logInfo("JuiceDefender", "Migrating configured apps");
						String[] apps = PreferenceDatabase.getStringArray("appsenablevisible");
						String[] appsd = PreferenceDatabase.getStringArray("appsdisable");
						PreferenceDatabase.putStringArray("appsen", apps);
						PreferenceDatabase.putStringArray("appsdis", appsd);
					}
				}
				PreferenceDatabase.putInt("setupversion", 12);
				// Daily ping: 86400000 ms is 24 hours. It runs only on a plain start with no setup
				// work in this launch.
				if (!setupUpdate && !rebased)
				{
					long lastPing = PreferenceDatabase.getLong("lasttrack");
					long untilNextPing = 86400000L;
					if (lastPing + untilNextPing < now)
					{
						trackPage("active" + edition);
						if (PreferenceDatabase.getBoolean("notrack"))
						{
							trackPage("notrack");
						}
						SettingsReporter.logSettings();
						PreferenceDatabase.putLong("lasttrack", now);
					}
				}
				// applastrun is written near the end, so an exception before it makes the next
				// start repeat the first-run steps.
				Service.applyProfileDefaults();
				PreferenceDatabase.putBoolean("bgdataenabled", false);
				PreferenceDatabase.putBoolean("gpsenabled", false);
				PreferenceDatabase.putBoolean("brightnessenabled", false);
				SettingsBackup.retrieveSdcardBackup(this);
				PreferenceDatabase.putLong("applastrun", now);
				DeviceUtil.enableDataControl(this);
			}
		} catch(Exception e)
		{
			// Any exception ends startup with a null tracker. masterEnabled keeps whatever value
			// it had reached.
			e.printStackTrace();
			tracker = null;
			return;
		}
	}

	@Override
	public void onTerminate()
	{
		// Hits still queued are sent before the tracker stops.
		if (tracker != null)
		{
			tracker.dispatch();
			tracker.stop();
		}
		if (masterEnabled)
		{
			// Closed only when onCreate got far enough to enable the store.
			PreferenceDatabase.close();
		}
		super.onTerminate();
	}
}
