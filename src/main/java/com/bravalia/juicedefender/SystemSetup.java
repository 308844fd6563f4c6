/*
 * Runs one-off device setup steps, each recording its outcome as flags in PreferenceDatabase and
 * logging its progress. The steps are: detecting CPU governors and frequencies, detecting a light
 * sensor, checking whether the ROM's phone package can work with a helper package, installing that
 * helper, and placing a copy of the app's own apk under /system/app. The system-package methods
 * share one pattern: where they check them, require the hasroot and allowroot flags; find the
 * /system mount point; remount it read-write; then run shell scripts through
 * DeviceUtil.execAsRoot, where a zero return means success. Several methods block with sleeps
 * lasting seconds.
 */
package com.bravalia.juicedefender;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class with routines to run system setup, such as CPU profiling 
 * or copying ourselves to system folder
 */
public final class SystemSetup {
	
	protected static final String LOG_TAG = "JuiceDefender.Setup";

	/**
	 * Removes the system package
	 */
	protected static void removeSystemPackage() {
		String mount = DeviceUtil.findSystemMountPoint();
		// A mount string shorter than three characters is taken as not found, and nothing is
		// changed.
		if (mount.length()<3) {
			PreferenceDatabase.logWarning(LOG_TAG, "Cannot find mount point");
			return;
		}
		// /system must be remounted read-write before any file in it can be deleted.
		if (DeviceUtil.execAsRoot("mount -o rw,remount "+mount+" /system")!=0) {
			PreferenceDatabase.logWarning(LOG_TAG, "Error during remount");
			return;
		}
		PreferenceDatabase.logInfo(LOG_TAG, "Removing system package");
		// The flags are cleared and saved before the rm runs, so a failed rm still leaves them
		// false.
		PreferenceDatabase.putBoolean("setupsystem", false);
		PreferenceDatabase.putBoolean("allowsystem", false);
		PreferenceDatabase.save();
		PreferenceDatabase.putInt("systemv", 0);
		// The wildcard deletes every file in /system/app whose name starts with this prefix.
		if (DeviceUtil.execAsRoot("rm /system/app/JuiceDefender*")!=0) {
			PreferenceDatabase.logWarning(LOG_TAG, "Error removing system package");
			return;
		}		
	}

	/**
	 * Installs the AOSP helper package and checks its signature
	 */
	protected static void installAospHelper(Activity activity) {
		// 3gworks starts false and becomes true only when the final signature check matches.
		PreferenceDatabase.putBoolean("3gworks", false);
		PreferenceDatabase.putBoolean("setup3g", true);
		PackageManager pm = activity.getPackageManager();
		int version = 0;
		try {
			PackageInfo pi = pm.getPackageInfo("com.bravalia.juicedefender.system", 0);
			version = pi.versionCode;
		} catch (NameNotFoundException e) { }
		// A missing helper leaves version at 0, so both a missing helper and any version below 202
		// lead to a fresh install from the bundled raw resource.
		if (version<202) {
			File destFile = new File(activity.getFilesDir(), "com.bravalia.juicedefender.system.apk");
			FileOutputStream fout = null;
			try {
				// The apk is written world-readable into the files directory, at the path held in
				// destFile, so the package installer launched below can read it.
				fout = activity.openFileOutput("com.bravalia.juicedefender.system.apk", Context.MODE_WORLD_READABLE);
			} catch (FileNotFoundException e) {
				PreferenceDatabase.logInfo(LOG_TAG, "Error installing AOSP helper! (openFileOutput)");
				return;
			}
			// copyStream closes both streams whether or not it succeeds.
			if (!copyStream(activity.getResources().openRawResource(R.raw.aosphelper), fout)) {
				PreferenceDatabase.logInfo(LOG_TAG, "Error installing AOSP helper! (copyFile)");
				return;
			}
			PreferenceDatabase.logInfo(LOG_TAG, "Performing AOSP helper user-driven install - fingers crossed!");
			// install the thing, wait for user to click install button and return
			PowerManager pMgr = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
			 // A partial wake lock with a 15-second timeout keeps the CPU awake while the install
			 // screen opens. Reference counting is off, so the single release call drops it.
			 WakeLock wl = pMgr.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK, "JuiceDefender.Setup");
			wl.setReferenceCounted(false);
			wl.acquire(15000);
			// startActivityForResult returns at once; waiting for the user is handled by the
			// 5-second sleep and the polling loop below.
			activity.startActivityForResult((new Intent(Intent.ACTION_VIEW)).setDataAndType(Uri.fromFile(destFile), "application/vnd.android.package-archive"), 1);
			SystemClock.sleep(5000);
			wl.release();
		}
		// The loop polls up to 20 times, 2 seconds apart, giving the user about 40 seconds to
		// finish installing before giving up.
		int wait = 20;
		PackageInfo pi = null;
		while (pi==null && wait>0) {
			wait--;
			SystemClock.sleep(2000);
			try {
				pi = pm.getPackageInfo("com.bravalia.juicedefender.system", 0);
			} catch (NameNotFoundException e) {
				PreferenceDatabase.logInfo(LOG_TAG, "AOSP helper not installed yet, rechecking...");
			}
		}
		if (pi==null) {
			PreferenceDatabase.logError(LOG_TAG, "AOSP helper couldn't be installed correctly.");
			return;
		}
		// The helper's signature is compared with the phone package's. The check is retried up to
		// 5 times, 5 seconds apart (about 25 seconds), while the helper still reads as an unknown
		// package.
		int check = PackageManager.SIGNATURE_UNKNOWN_PACKAGE;
		wait = 5;
		while (check==PackageManager.SIGNATURE_UNKNOWN_PACKAGE && wait>0) {
			PreferenceDatabase.logInfo(LOG_TAG, "Checking signatures");
			SystemClock.sleep(5000);
			check = pm.checkSignatures("com.bravalia.juicedefender.system", "com.android.phone");
			wait--;
		}
		// NO_MATCH means the helper is not signed with the same key as the ROM's phone package.
		if (check==PackageManager.SIGNATURE_NO_MATCH) {
			PreferenceDatabase.logInfo(LOG_TAG, "AOSP helper doesn't appear to work - it requires an AOSP-derived ROM like CyanogenMod");
			return;
		}
		if (check==PackageManager.SIGNATURE_UNKNOWN_PACKAGE) {
			PreferenceDatabase.logInfo(LOG_TAG, "AOSP helper could not be installed correctly - can't find the package! (did you go through with the installation?)");
			return;
		}
		// Only a signature match sets 3gworks; any other result, such as an error code, falls
		// through to the final warning.
		if (check==PackageManager.SIGNATURE_MATCH) {
			PreferenceDatabase.logInfo(LOG_TAG, "AOSP helper installed correctly! It might be necessary to enter the SIM PIN");
			PreferenceDatabase.putBoolean("3gworks", true);
			return;
		}
		PreferenceDatabase.logWarning(LOG_TAG, "AOSP helper could not be installed correctly - there was an error checking signatures");
	}
	
	/**
	 * Checks the ROM for compatibility with AOSP helper (3G control)
	 * @param context
	 */
	protected static void checkAospCompatibility(Context context) {
		// Both flags start false; setup3gcheck becomes true only if one of the phone package's
		// signatures has a character-form String.hashCode equal to AOSP_SIGNATURE_HASH.
		PreferenceDatabase.putBoolean("3gworks", false);
		PreferenceDatabase.putBoolean("setup3gcheck", false);
		PreferenceDatabase.logInfo(LOG_TAG, "Checking AOSP helper compatibility");
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo("com.android.phone", PackageManager.GET_SIGNATURES);
			if (pi.signatures!=null) {
				for (Signature sig: pi.signatures) {
					if (sig.toCharsString().hashCode()==AOSP_SIGNATURE_HASH) {
						PreferenceDatabase.putBoolean("setup3gcheck", true);
						PreferenceDatabase.logInfo(LOG_TAG, "ROM *seems* compatible with AOSP helper! Fingers crossed!");
						return;
					}
				}
			}
		} catch (NameNotFoundException e) {
			// After this warning, control falls through to the incompatibility message below.
			PreferenceDatabase.logWarning(LOG_TAG, "Can't get ROM packages info! Is this Android at all? =:?");
		}
		PreferenceDatabase.logInfo(LOG_TAG, "ROM is not compatible with AOSP helper (3G control is unavailable) - get CyanogenMod ;)");
	}
	
	/** Hash of the phone package signature expected on compatible ROMs */
	private static final int AOSP_SIGNATURE_HASH = 655217668;

	/**
	 * Copies the installed apk to the system partition and restarts the app or the service
	 * @return true if the shell command succeeded
	 */
	protected static boolean updateSystemPackage(Context context, boolean isMain) {
		// The flags are cleared first, so any early return leaves them false. They are set true
		// just before the copy script runs and reset if the script fails.
		PreferenceDatabase.putBoolean("setupsystem", false);
		PreferenceDatabase.putBoolean("allowsystem", false);
		if (!PreferenceDatabase.getBoolean("hasroot")) return false;
		if (!PreferenceDatabase.getBoolean("allowroot")) return false;
		String mount = DeviceUtil.findSystemMountPoint();
		if (mount.length()<3) {
			PreferenceDatabase.logError(LOG_TAG, "Cannot find mount point");
			return false;
		}
		if (DeviceUtil.execAsRoot("mount -o rw,remount "+mount+" /system")!=0) {
			PreferenceDatabase.logError(LOG_TAG, "Error during remount");
			return false;
		}
		// pm path prints a line such as package:/data/app/x-1.apk, and the text after the first
		// colon is the apk path (here /data/app/x-1.apk). A missing colon (index -1) or one before
		// index 3 counts as a failed lookup.
		String filename = DeviceUtil.runRootCommandOutput("pm path com.bravalia.juicedefender");
		int index = filename.indexOf(':');
		if (index<3) {
			PreferenceDatabase.logError(LOG_TAG, "Couldn't find the apk filename");
			return false;
		}
		filename = filename.substring(index+1);
		// Success is logged and the flags saved before the script runs, so the component the
		// script starts at its end reads them as set.
		PreferenceDatabase.logInfo(LOG_TAG, "System package updated");
		PreferenceDatabase.putBoolean("setupsystem", true);
		PreferenceDatabase.putBoolean("allowsystem", true);
		PreferenceDatabase.putBoolean("rootagain", true);
		PreferenceDatabase.save();
		// When called from the service, an alarm 20 seconds later starts the service with the
		// SERVICE_CHECK action, in addition to the am start at the end of the script.
		if (!isMain) {
			// schedule a service check in 20 seconds
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent operation= PendingIntent.getService(context, 0, new Intent(context, Service.class).setAction("com.bravalia.juicedefender.action.SERVICE_CHECK"), PendingIntent.FLAG_UPDATE_CURRENT );
			mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+20000, operation);
		}
		// The script overwrites SYSTEM_APP with the installed apk, sets root ownership and mode
		// 644 (owner read-write, others read-only), and waits while five pings to localhost run.
		// It then starts either Main or the Service with SERVICE_CHECK, depending on isMain.
		if (DeviceUtil.execAsRoot("cat "+filename+" > "+SYSTEM_APP+"\n"+
			 "chown root.root "+SYSTEM_APP+"\n"+
			 "chmod 644 "+SYSTEM_APP+"\n"+
			 "ping -c 5 127.0.0.1\n"+
			 "am start -n com.bravalia.juicedefender/com.bravalia.juicedefender."+(isMain ? "Main -a android.intent.action.MAIN" : "Service -a com.bravalia.juicedefender.action.SERVICE_CHECK")
			)!=0) {
				PreferenceDatabase.logError(LOG_TAG, "Error during system package update");
				PreferenceDatabase.putBoolean("setupsystem", false);
				PreferenceDatabase.putBoolean("allowsystem", false);
				return false;
		}		
		return true;
	}
			
	/**
	 * Helper function to just copy stream to file
	 * @param srcStream
	 * @param destStream
	 * @return true if the copy operation is succesful
	 */
	protected static boolean copyStream(InputStream srcStream,
			OutputStream destStream) {
		// Data is copied in 1 KB chunks until read returns 0 or -1. After a successful copy, the
		// finally block closes the streams a second time, ignoring any errors from those closes.
		byte buffer[] = new byte[1024];
		int len;
		try {
			while ((len = srcStream.read(buffer)) > 0) {
				destStream.write(buffer, 0, len);
			}
			destStream.close();
			srcStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			PreferenceDatabase.logError(LOG_TAG, "Error copying file!");
			return false;
		} finally {
			try { destStream.close(); } catch (IOException e) {}
			try { srcStream.close(); } catch (IOException e) {}
		}
		return true;
	}
	
	/**
	 * Detect available CPU governors 
	 */
	protected static void setupCpuGovernors() {
		// Nothing is recorded without both root flags. Past these checks, setupcpu is true and
		// cpuworks stays false unless a trial frequency change is verified.
		if (!PreferenceDatabase.getBoolean("hasroot")) return;
		if (!PreferenceDatabase.getBoolean("allowroot")) return;
		PreferenceDatabase.putBoolean("cpuworks", false);
		PreferenceDatabase.putBoolean("setupcpu", true);
		if (DeviceUtil.execAsRoot("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors")!=0) {
			PreferenceDatabase.logInfo(LOG_TAG, "Couldn't detect CPU governors");
			return;
		}
		// lastOutput holds the output of the last execAsRoot call. It is split on single
		// whitespace characters, so runs of spaces give empty strings, which match no governor
		// below.
		String[] govs = DeviceUtil.lastOutput.split("\\s");
		if (govs.length<=0) {
			PreferenceDatabase.logInfo(LOG_TAG, "Couldn't detect CPU governors");
			return;
		}
		List<String> avail = new ArrayList<String>();
		boolean has = false;
		// ondemand is inserted first, and conservative or interactive are appended, so index 0 of
		// the saved list prefers ondemand. For example, "interactive ondemand performance" gives
		// [ondemand, interactive]; every other governor is dropped.
		for (String g: govs) {
			if ("ondemand".equals(g)) {
				avail.add(0, g);
				has = true;
				continue;
			}
			if ("conservative".equals(g) || "interactive".equals(g)) {
				avail.add(g);
				has = true;
				continue;
			}			
		}
		if (!has) {
			PreferenceDatabase.logWarning(LOG_TAG, "No suitable CPU governor found");
			return;
		}
		PreferenceDatabase.putStringList("cpugovs", avail);
		PreferenceDatabase.putInt("cpugovindex", 0);
		PreferenceDatabase.logInfo(LOG_TAG, "CPU governor(s) available");
		DeviceUtil.execAsRoot("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
		PreferenceDatabase.logWarning(LOG_TAG, "Current governor: "+DeviceUtil.lastOutput);
		// The raw output naming the current governor is kept in cpugovsys.
		PreferenceDatabase.putString("cpugovsys", DeviceUtil.lastOutput);
		int[] freqs;
		// Frequencies come from scaling_available_frequencies when that read succeeds, and at
		// least three are required. Otherwise readCpuFrequencies supplies them, with null meaning
		// failure. An entry that isn't a decimal integer makes parseInt throw out of this method.
		if (DeviceUtil.execAsRoot("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies")==0) {
			String f[] = DeviceUtil.lastOutput.split("\\s");
			if (f.length<3) {
				PreferenceDatabase.logWarning(LOG_TAG, "Not enough frequencies for CPU scaling!");
				return;
			}
			freqs = new int[f.length];
			for (int i = 0; i<freqs.length; i++) {
				freqs[i] = Integer.parseInt(f[i]);	
			}
		} else {
			freqs = DeviceUtil.readCpuFrequencies();
		}
		if (freqs==null) {
			PreferenceDatabase.logWarning(LOG_TAG, "CPU frequencies autodetection failed.");
			return;
		}
		// we can finally attempt to setup CPU scaling!
		Arrays.sort(freqs);
		int max = freqs.length-1;
		int mid = freqs.length/2;		
		// try to change the max frequency, then restore it
		int sysmax = DeviceUtil.getMaxCpuFreq();
		boolean cpu = sysmax>0;
		if (cpu) {
			PreferenceDatabase.logInfo(LOG_TAG, "Current max frequency: "+sysmax);
			if (sysmax==freqs[mid]) {
				mid--;
			} 
			cpu = DeviceUtil.setMaxCpuFreq(freqs[mid]);
			if (cpu) {
				cpu = (DeviceUtil.getMaxCpuFreq()==freqs[mid]);				
			}
			DeviceUtil.setMaxCpuFreq(sysmax);
		}
		if (cpu) {
			PreferenceDatabase.logInfo(LOG_TAG, "CPU frequency scaling available, "+freqs[0]+"/"+freqs[mid]+"/"+freqs[max]+"MHz");
			PreferenceDatabase.putBoolean("cpuworks", true);
			// The saved indices refer to the sorted array stored in cpufreqs, and mid may have
			// been lowered by the trial above.
			PreferenceDatabase.putInt("cpuminindex", 0);
			PreferenceDatabase.putInt("cpumidindex", mid);
			PreferenceDatabase.putInt("cpumaxindex", freqs.length-1);
			PreferenceDatabase.putIntArray("cpufreqs", freqs);
			PreferenceDatabase.putInt("cpumaxsys", sysmax);
			PreferenceDatabase.putInt("cpuminsys", DeviceUtil.getMinCpuFreq());
		} else {
			PreferenceDatabase.logInfo(LOG_TAG, "CPU frequency scaling doesn't work");
		}
	}
	
	/** Where will this be installed to */
	public static final String SYSTEM_APP = "/system/app/JuiceDefender.apk";
	
	/**
	 * Checks the system package, returns true if everything is clean and up to date
	 */
	protected static boolean checkSystemPackage(Context context) {
		PackageInfo info;
		PackageManager pm = context.getPackageManager();
		// systemv is reset to 0 and stays 0 when no readable apk is at SYSTEM_APP, in which case
		// the method returns false.
		PreferenceDatabase.putInt("systemv", 0);
		// getPackageArchiveInfo parses the apk file at that path rather than asking about an
		// installed package.
		info = pm.getPackageArchiveInfo(SYSTEM_APP, 0);
		if (info!=null) {
			if (!"com.bravalia.juicedefender".equals(info.packageName)) {
				PreferenceDatabase.logWarning(LOG_TAG, "Wrong package name for system package, removing it.");
				// An apk at that path with another package name is removed, and the method reports
				// false.
				removeSystemPackage();
				return false;
			}
			PreferenceDatabase.putInt("systemv", info.versionCode);
			int installed, system;
			try {
				// installed reads back the /system apk's versionCode just stored, and system holds
				// the versionCode of the package as registered with the package manager.
				// setupsystem records whether they are equal.
				installed = PreferenceDatabase.getInt("systemv");
				system = pm.getPackageInfo("com.bravalia.juicedefender", 0).versionCode;
			} catch (NameNotFoundException e) {
				PreferenceDatabase.logError(LOG_TAG, "WTF?");
				return false;
			}
			boolean upToDate = installed==system;
			PreferenceDatabase.putBoolean("setupsystem", upToDate);
			if (upToDate) {
				PreferenceDatabase.logInfo(LOG_TAG, "System package is up to date");
			} else {
				PreferenceDatabase.logWarning(LOG_TAG, "System package is outdated!");
			}
			return upToDate;
		}
		return false;
	}
	
	/**
	 * Turns the app into a system app with one root script, which uninstalls the user package
	 * while keeping its data (-k), writes an apk copy to SYSTEM_APP, sets ownership and mode,
	 * waits during eight pings and starts Main. setupsystem is cleared first, and the root, mount
	 * and copy steps each return early on failure.
	 */
	protected static void installSystemPackage(Context context) {
		PreferenceDatabase.putBoolean("setupsystem", false);
		if (!PreferenceDatabase.getBoolean("hasroot")) return;
		if (!PreferenceDatabase.getBoolean("allowroot")) return;
		String mount = DeviceUtil.findSystemMountPoint();
		if (mount.length()<3) {
			PreferenceDatabase.logError(LOG_TAG, "Cannot find mount point");
			return;
		}
		if (DeviceUtil.execAsRoot("mount -o rw,remount "+mount+" /system")!=0) {
			PreferenceDatabase.logError(LOG_TAG, "Error during remount");
			return;
		}
		// create the file for a copy of our apk
		File outFile = new File(context.getFilesDir().getAbsolutePath(), "JuiceDefender.apk");
		try {
			outFile.createNewFile();
		} catch (IOException e) {
			PreferenceDatabase.logError(LOG_TAG, "Error creating apk copy");
			return;
		}
		String copy = outFile.getAbsolutePath();
		String filename = DeviceUtil.runRootCommandOutput("pm path com.bravalia.juicedefender");
		int index = filename.indexOf(':');
		if (index<3) {
			PreferenceDatabase.logError(LOG_TAG, "Couldn't find the apk filename");
			return;
		}
		filename = filename.substring(index+1);
		// Root performs the copy from the path reported by pm path into the file created above.
		if (DeviceUtil.execAsRoot("cat "+filename+" > "+copy)!=0) {
			PreferenceDatabase.logError(LOG_TAG, "Error creating apk copy");
			return;
		}
		PreferenceDatabase.logWarning(LOG_TAG, "Starting the procedure, wish us luck!");
		// The flags are saved before the script runs because uninstalling the package ends this
		// process, so nothing after the call can be relied on.
		PreferenceDatabase.putBoolean("allowsystem", true);
		PreferenceDatabase.putBoolean("rootagain", true);
		PreferenceDatabase.save();
		DeviceUtil.execAsRoot("pm uninstall -k com.bravalia.juicedefender\n"+
			 "cat "+copy+" > "+SYSTEM_APP+"\n"+
			 "chown root.root "+SYSTEM_APP+"\n"+
			 "chmod 644 "+SYSTEM_APP+"\n"+
			 "ping -c 8 127.0.0.1\n"+
			 "am start -a android.intent.action.MAIN -n com.bravalia.juicedefender/com.bravalia.juicedefender.Main");
	}
		
	/**
	 * Check if there is a light sensor
	 */
	protected static void detectLightSensor(Context context) {
		// The defaults mean no sensor, with sensor mode 0; finding any light sensor switches
		// haslightsensor to true and sensor to 2.
		PreferenceDatabase.putBoolean("haslightsensor", false);
		PreferenceDatabase.putInt("sensor", 0);
		SensorManager sensMgr = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensors = sensMgr.getSensorList(Sensor.TYPE_LIGHT);
		boolean haslight = false;
		for (Sensor s: sensors) {
			// Each light sensor's name, vendor, maximum range and resolution are logged.
			PreferenceDatabase.logInfo(LOG_TAG, "Light sensor found - "+s.getName()+"/"+s.getVendor()+"/"+s.getMaximumRange()+"/"+s.getResolution());
			haslight = true;
		}
		if (haslight) {
			PreferenceDatabase.putBoolean("haslightsensor", haslight);
			PreferenceDatabase.putInt("sensor", 2);
		}
	}
	
}
