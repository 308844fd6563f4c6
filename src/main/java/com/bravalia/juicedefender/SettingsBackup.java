/*
 * Saves the app's preferences, app lists and location files into one binary backup file, mirrors
 * it to external storage, and reads it back. The format is: an int version of 2, a long timestamp,
 * a counted list of (key, int value) preference pairs, a counted list of (key, string count, UTF
 * strings) app lists, and a counted list of (name, byte length, bytes) location files.
 * backupSettings writes that layout, and restoreSettings reads it in the same order. Both hold
 * syncLock while they touch the internal file. readBackupTimestamp returns 0 for a missing,
 * wrong-version or unreadable file, and every caller treats 0 as "no backup".
 */
package com.bravalia.juicedefender;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;

public final class SettingsBackup {

	/**
	 * A zero-length array used only as a monitor, so that writing and reading the internal backup
	 * file do not interleave.
	 */
	static final Object[] syncLock = new Object[0];

	/**
	 * Reads only the 12-byte header. A version other than 2, a missing file or any read exception
	 * all give 0.
	 */
	private static long readBackupTimestamp(File backupFile){
		long timestamp;
		if (!backupFile.exists()) return 0;
		DataInputStream in = null;
		try{
			in = new DataInputStream(new FileInputStream(backupFile));
			if (in.readInt() != 2){
				// Different backup file version, incompatible
				in.close();
				return 0;
			}
			timestamp = in.readLong();
			in.close();
		}catch(Exception e){
			PreferenceDatabase.logWarning("JuiceDefender.Backup", "Error reading the backup file!");
			closeQuietly(in);
			return 0;
		}
		return timestamp;
	}

	/**
	 * The external copy lives at Download/JuiceDefender.backup under the external storage root.
	 */
	private static File getSdcardBackupFile(){
		return new File(Environment.getExternalStorageDirectory(), "Download/JuiceDefender.backup");
	}

	/**
	 * Copies the external backup over the internal one when the external file exists and its
	 * timestamp is strictly newer, or when no internal file exists. For example, external 5000
	 * against internal 4000 copies, but equal timestamps do not. An external file with the wrong
	 * version reads as 0, so it is copied only when the internal file is absent.
	 */
	protected static void retrieveSdcardBackup(Context c){
		File backupFile = getBackupFile(c);
		File sdcardFile = getSdcardBackupFile();
		long sdcardFileTimestamp = readBackupTimestamp(sdcardFile);
		long backupFileTimestamp = readBackupTimestamp(backupFile);
		if (sdcardFile.exists() && ((sdcardFileTimestamp > backupFileTimestamp) || !backupFile.exists())){
			PreferenceDatabase.logInfo("JuiceDefender.Backup", "Found backup in sdcard");
			try{
				backupFile.createNewFile();
				if (SystemSetup.copyStream(new FileInputStream(sdcardFile), new FileOutputStream(backupFile))){
					PreferenceDatabase.logInfo("JuiceDefender.Backup", "Backup file retrieved");
				}else{
					PreferenceDatabase.logWarning("JuiceDefender.Backup", "Error retrieving sdcard backup file");
				}
			}catch(Exception e){
				App.logError(e);
				PreferenceDatabase.logWarning("JuiceDefender.Backup", "Error retrieving sdcard backup file");
			}
		}
	}

	/**
	 * Does nothing unless App.masterEnabled is set. When backupLocations is false, the trailing
	 * location section is never read and the stream is closed after the app lists.
	 */
	protected static void restoreSettings(Context c, boolean backupLocations){
		if (!App.masterEnabled) return;
		if (readBackupTimestamp(getBackupFile(c)) == 0){
			PreferenceDatabase.logWarning("JuiceDefender.Backup", "Backup file not found! Aborting restore");
			return;
		}
		PreferenceDatabase.logInfo("JuiceDefender.Backup", "Restoring settings" + (backupLocations ? " and locations" : ""));
		File backupFile = getBackupFile(c);
		DataInputStream in = null;
		try{
			synchronized(syncLock) {
				in = new DataInputStream(new FileInputStream(backupFile));
				// The header is checked again here, inside the lock, before any data is read.
				if (in.readInt() != 2){
					PreferenceDatabase.logWarning("JuiceDefender.Backup", "Backup file is a different version! Aborting restore");
					in.close();
					return;
				}
				// Skips the timestamp, which was only needed for the existence check above.
				in.readLong();
	
				// Restore preferences
				int entryCount = in.readInt();
				// Each entry becomes its own file in the fastprefs directory, named by the key in
				// hex. For example, key 26 gives file "1a", and a negative key such as -1 gives
				// "ffffffff".
				String prefsPath = c.getDir("fastprefs", Context.MODE_PRIVATE).getAbsolutePath() + "/";
				for(int loop=0;loop<entryCount;loop++){
					int key = in.readInt();
					int value = in.readInt();
					RandomAccessFile prefsdb = new RandomAccessFile(prefsPath + Integer.toHexString(key), "rw");
					// Truncating first means the file holds exactly the new 4-byte int, with no
					// leftover bytes from older contents.
					prefsdb.setLength(0);
					prefsdb.writeInt(value);
					prefsdb.close();
				}
	
				// Restore selected apps
				entryCount = in.readInt();
				for(int loop=0;loop<entryCount;loop++){
					int key = in.readInt();
					int count = in.readInt();
					String[] values = new String[count];
					for(int i=0;i<values.length;i++) values[i] = in.readUTF();
					RandomAccessFile prefsdb = new RandomAccessFile(prefsPath + Integer.toHexString(key), "rw");
					prefsdb.setLength(0);
					// An app-list file has the same layout as in the backup: a count followed by
					// that many UTF strings.
					prefsdb.writeInt(values.length);
					for(String v: values) prefsdb.writeUTF(v);
					prefsdb.close();
				}
	
				// Restore locations
				if (backupLocations){
					entryCount = in.readInt();
					File dir = c.getDir("locations", Context.MODE_PRIVATE);
					for(int loop=0;loop<entryCount;loop++){
						String name = in.readUTF();
						// Only the last path component of the stored name is used, so every
						// restored file lands directly in the locations directory.
						FileOutputStream out = new FileOutputStream(new File(dir, new File(name).getName()));
						int len = in.readInt();
						byte[] b = new byte[len];
						in.readFully(b, 0, len);
						out.write(b);
						out.close();
					}
				}
				in.close();
	
				PreferenceDatabase.logInfo("JuiceDefender.Backup", "Settings" + (backupLocations ? " and locations" : "") + " restore completed");
	
				// Runs only after all files are written. A version mismatch afterwards is just
				// logged, and the restored files are kept.
				PreferenceDatabase.clearCache();
				PreferenceDatabase.loadLocations();
	
				if (PreferenceDatabase.getInt("locversion") != 3 ||
						PreferenceDatabase.getInt("prefsversion") != 10 || 
						PreferenceDatabase.getInt("statsversion") != 5){
					PreferenceDatabase.logWarning("JuiceDefender.Backup", "Settings version mismatch! This can potentially be a problem");
				}
			}
		}catch(IOException e){
			PreferenceDatabase.logError("JuiceDefender.Backup", "Error during restore!");
			App.logError(e);
			// Files written before the failure stay in place. Only the input stream is closed.
			closeQuietly(in);
		}
	}

	/**
	 * Runs when initialBackup is true or when the stored timestamp plus 604800000 ms (seven days)
	 * is earlier than now. A missing backup reads as 0, so it always runs.
	 */
	protected static void backupSettings(Context c, boolean initialBackup, boolean requestCloudBackup){
		if (!App.masterEnabled) return;
		// Back up when forced or when the last backup is older than a week
		if ((readBackupTimestamp(getBackupFile(c)) + 604800000L < System.currentTimeMillis()) || initialBackup){
			PreferenceDatabase.logInfo("JuiceDefender.Backup", "Backing up settings and locations");
			File backupFile = getBackupFile(c);
			// The order of this array sets the order of the written pairs. Restore only relies on
			// the count written before them.
			String[] prefs = new String[]{	"locversion", "prefsversion", "statsversion", "profile",
					"showhelp", "forceenglish",
					"notification", "notifdisable", "notifenable",
					"dataenabled", "datadisableonwifi",
					"tabletmode", "tabletmodeuseairplane",
					"wifienabled", "wifiautodisable", "wifipreferred",
					"4genabled", "4gdisableonwifi", "4gautodisable",
					"3genabled", "3gdisableonwifi", "3gdisabletimeout",
					"syncenabled", "syncping",
					"bgdataenabled", "basedata", "basewifi", "base3g", "base4g", "basesync",
					"timeoutenabled", "timeoutlock", "timeoutscreen", "timeouthome", "timeouthomeenabled", "timeoutkeyguard",
					"brightnessenabled", "brightnessdimmer", "brightnessmin", "brightnessmid", "brightnessmax", "sensor", "colortemperature",
					"cpuenabled", "cpuminindex", "cpumidindex", "cpumaxindex",
					"scheduleenabled", "schedulefrequency", "scheduleduration",
					"schedulecontrols", "scheduledata", "schedulewifi", "schedule3g", "schedule4g", "schedulesync",
					"nightenabled", "nightstart", "nightend", "nightadaptivestart", "nightadaptiveend",
					"nightairplane", "nightsilent", "nightvibrate",
					"nightstartonclock", "nightendonalarm",
					"peakenabled", "peakstart", "peakend", "peakduration", "peakfrequency",
					"peakcontrols", "peakdata", "peakwifi", "peak4g", "peak3g", "peaksync",
					"weenabled", "wemon", "wetue", "wewed", "wethu", "wefri", "wesat", "wesun",
					"wescheduleenabled", "weschedulefrequency", "wescheduleduration",
					"wenightenabled", "wenightstart", "wenightend",
					"wepeakenabled", "wepeakstart", "wepeakend", "wepeakfrequency", "wepeakduration",
					"batteryenabled", "batterythreshold", "chargerusbenabled", "chargeracenabled",
					"screenenabled", "screenonlyafterunlock", "screenignoreonlowbattery",
					"screencontrols", "screendata", "screen3g", "screen4g", "screenwifi", "screensync",
					"trafficenabled", "trafficinterval", "trafficthreshold",
					"appsenabled",
					"appscontrols", "appsdata", "apps3g", "apps4g", "appswifi", "appssync",
					"locationenabled", "location4genabled",
			};
			DataOutputStream out = null;
			try{
				File backupDir;
				synchronized (syncLock){
					backupFile.delete();
					out = new DataOutputStream(new FileOutputStream(backupFile));
					out.writeInt(2); // Version
					out.writeLong(System.currentTimeMillis()); // Timestamp
	
					// Write preferences
					out.writeInt(prefs.length);
					for(String p: prefs){
						// The stored key is the name's hashCode XORed with a fixed constant.
						// Restore uses this stored key unchanged as the hex file name.
						out.writeInt(p.hashCode() ^ 0x52fe8a31); // XOR the hashcode
						out.writeInt(PreferenceDatabase.getInt(p));
					}
	
					// Write selected apps
					String[] listPrefs = new String[]{"appsdis", "appsen", "appsenoff", "appsig"};
					out.writeInt(listPrefs.length);
					for(String p: listPrefs){
						String[] appnames = PreferenceDatabase.getStringArray(p);
						out.writeInt(p.hashCode() ^ 0x52fe8a31); // XOR the hashcode
						out.writeInt(appnames.length);
						for(String appname: appnames) out.writeUTF(appname);
					}

					// Write locations
					backupDir = c.getDir("locations", Context.MODE_PRIVATE);
					// listFiles can return null. In that case a count of 0 is still written, so
					// restore always finds the location section.
					File[] files = backupDir.listFiles();
					if (files != null){
						out.writeInt(files.length);
						for(File f: files){
							out.writeUTF(f.getName());
							// The length is cast to int, and the whole file is read into the
							// buffer before its length and bytes are written.
							byte[] b = new byte[(int) f.length()];
							DataInputStream fin = new DataInputStream(new FileInputStream(f));
							try{
								fin.readFully(b);
							}finally{
								fin.close();
							}
							out.writeInt(b.length);
							out.write(b);
						}
					}else{
						out.writeInt(0);
					}
					out.flush();
					out.close();
					// Clearing out here keeps the catch block from deleting the completed internal
					// file if the external copy step later throws.
					out = null;
	
					// Backup to sdcard
					File sdcardBackupFile = getSdcardBackupFile();
					// The external file is recreated and filled only if it is writable. It then
					// gets the internal file's modification time.
					sdcardBackupFile.delete();
					sdcardBackupFile.createNewFile();
					if (sdcardBackupFile.canWrite()){
						if (SystemSetup.copyStream(new FileInputStream(backupFile), new FileOutputStream(sdcardBackupFile))) {
							PreferenceDatabase.logInfo("JuiceDefender.Backup", "Backup file copied to sdcard");
							sdcardBackupFile.setLastModified(backupFile.lastModified());
						}
					}
					PreferenceDatabase.logInfo("JuiceDefender.Backup", "Settings and locations backup completed");
					// BackupManager.dataChanged(String) is looked up by reflection and called
					// statically with the package name. Any failure is only printed and does not
					// fail the backup.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
						try{
							if (requestCloudBackup){
								Class<?> clazz = Class.forName("android.app.backup.BackupManager");
								Method method = clazz.getMethod("dataChanged", String.class);
								method.invoke(null, "com.bravalia.juicedefender");
								PreferenceDatabase.logInfo("JuiceDefender.Backup", "Persistent cloud backup requested");
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}catch(IOException e){
				PreferenceDatabase.logError("JuiceDefender.Backup", "Error during backup!");
				App.logError(e);
				// a backup cut short is no backup
				if (out != null){
					closeQuietly(out);
					backupFile.delete();
				}
			}
		}
	}

	/**
	 * Returns 0 when there is no readable backup of version 2.
	 */
	protected static long getBackupTimestamp(Context c){
		return readBackupTimestamp(getBackupFile(c));
	}

	/**
	 * Accepts null and ignores any IOException from close.
	 */
	private static void closeQuietly(Closeable stream){
		try{
			if (stream != null) stream.close();
		}catch(IOException e){
		}
	}

	/**
	 * The internal backup is the file "backup" in the app's private files directory.
	 */
	private static File getBackupFile(Context c){
		return new File(c.getFilesDir(), "backup");
	}
}
