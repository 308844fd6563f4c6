package com.bravalia.juicedefender;

import android.text.Html;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * File based storage for preferences, locations, stats and the log.
 */
public final class PreferenceDatabase {
	/** LOG TAG */
	private static String LOG_TAG = "JuiceDefender.Db";
	/** APP instance */
	private static App app;
	/** Cache for prefs etc */
	private static Map<String, Object> cache = new HashMap<String, Object>();
	/** Locations */
	private static ArrayList<KnownLocation> locations = new ArrayList<KnownLocation>();
	private static int[] activeCellIds;
	
	private static File locationsDir;
	private static File cellIdsFile;
	private static int[] cellIds;
	private static boolean locationsValid;
	
	/** Stats */
	protected static int statGps = 1;
	protected static int statWifi = 2;
	protected static int statSync = 3;
	protected static int statBluetooth = 4;
	protected static int statMobile = 5;
	protected static int statIdle = 6;
	protected static int statCharging = 7;
	protected static int statScreen = 8;
	protected static int statCpu = 9;
	protected static int statAirplane = 10;
	private static int statCount = 11;
	private static long[] pendingEvents = new long[16];	/** Recent events to be written to file */
	private static int pendingCount = 0;
	
	/** A pref folder containing fast loading prefs */
	private static String prefsDir;
	/** Log file */
	private static File logFile;
	/** Stats file */
	private static File statsFile;
	/** log buffer writer */
	private static BufferedWriter logWriter;
	/** Stats file handle */
	private static RandomAccessFile statsAccess;
	/** Time format for log messages */
	private static DateFormat timeFormat;

	/**
	 * @param maxLines number of lines to return (latest only)
	 * @return a spanned string for the layout
	 */
	public static CharSequence getRecentLog(int maxLines, boolean verbose) {
		try {
			// Flushes first so that lines still buffered in the writer appear in the report.
			logWriter.flush();

			BufferedReader logIn = new BufferedReader(new FileReader(logFile), 8192);
			String line;
			Stack<String> stack = new Stack<String>();
			while (true) {
				line = logIn.readLine();
				if (line == null)
					break;
				stack.add(line);
			}
			logIn.close();

			StringBuilder report = new StringBuilder();
			int count = 0;
			// The stack pops the newest line first. Lines filtered out in non-verbose mode do not
			// count towards maxLines.
			while (count < maxLines && stack.size() > 0) {
				String logLine = stack.pop();
				if (!verbose && logLine.contains("<i>"))
					continue;
				report.append(logLine).append('\n');
				count++;
			}
			// Lines carry HTML markup and a <br> ending, because fromHtml folds newlines; the \n
			// exists only for readLine.
			return Html.fromHtml(report.toString());
		} catch (FileNotFoundException e) {
			return "File not found!";
		} catch (IOException e) {
			return "Error reading the log!";
		}
	}

	/**
	 * Shorten the string to 14 chars followed by a slash
	 */
	protected static final String shortenName(final String string) {
		// Strings of 15 or more chars come back as exactly 15 chars: 14 chars plus the slash.
		if (string.length() < 15)
			return string;
		return string.substring(0, 14) + "/";
	}
	
	/** Our simple scrambler */
	private static String xorBytes(byte[] data) {
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (data[i] ^ ((63 * i) % 256));
		return new String(data);
	}

	/**
	 * Clear the cache
	 */
	protected static final void clearCache() {
		cache.clear();
	}

	
	/**
	 * Add an on/off event pair to the queue
	 * @param what
	 * @param timeOn
	 * @param timeOff
	 */
	public static void recordStat(int what, long timeOn, long timeOff) {
		// Writes two code/value pairs: the on code with the duration, then the off code with the
		// end time.
		pendingEvents[pendingCount++] = what;
		pendingEvents[pendingCount++] = timeOff - timeOn;		
		pendingEvents[pendingCount++] = -what;
		pendingEvents[pendingCount++] = timeOff;
		// Each call adds at most 4 slots and only runs while pendingCount is 11 or less, so the
		// 16-slot buffer reaches at most 15 before it is flushed.
		if (pendingCount > 11)
			flushStats();		
	}

	public static void recordStatEdge(int what, boolean up, long timeOn) {
		pendingEvents[pendingCount++] = (up ? what : -what);
		pendingEvents[pendingCount++] = timeOn;		
		if (pendingCount > 11)
			flushStats();		
	}
	
	
	/**
	 * Save the location and refresh the active cell ids if the update was accepted
	 */
	public static void saveIfMatch(final KnownLocation loc, final int cellId) {
		// Only saves when addCellId reports that the location accepted the id.
		if (loc.addCellId(cellId)) {
			saveLocation(loc);
			rebuildActiveIds();
		}
	}

	/**
	 * Save a pref value
	 */
	public static void putInt(final String name, final Integer value) {
		// Skips the disk write when the cached value is already equal. A cached value of another
		// type never matches, so it is overwritten.
		if (!value.equals(cache.get(name))) {
			cache.put(name, value);
			try {
				RandomAccessFile prefFile = openPrefFile(name, true);
				prefFile.setLength(0);
				prefFile.writeInt(value);
				prefFile.close();
			} catch (IOException e) {
				App.reportException(app, e);
			}
		}
	}

	
	/**
	 * Save a pref value
	 */
	public static void putLong(final String name, final Long value) {
		if (!value.equals(cache.get(name))) {
			cache.put(name, value);
			try {
				RandomAccessFile prefFile = openPrefFile(name, true);
				prefFile.setLength(0);
				// Stored XORed with the same constant that getLong applies, so the two must stay
				// identical.
				prefFile.writeLong(0x031723abc ^ value);
				prefFile.close();
			} catch (IOException e) {
				App.reportException(app, e);
			}
		}
	}

	/**
	 * Save a pref value
	 */
	public static void putString(final String name, final String value) {
		if (!value.equals(cache.get(name))) {
			cache.put(name, value);
			try {
				RandomAccessFile prefFile = openPrefFile(name, true);
				prefFile.setLength(0);
				prefFile.writeUTF(value);
				prefFile.close();
			} catch (IOException e) {
				App.reportException(app, e);
			}
		}
	}

	/**
	 * Save a pref value
	 */
	public static void putIntList(final String name, final List list) {
		int[] value = new int[list.size()];
		for (int i = 0; i < value.length; i++) {
			value[i] = ((Integer) list.get(i)).intValue();
		}
		putIntArray(name, value);
	}

	/**
	 * Save a pref value of any stored type
	 */
	public static void put(final String name, final Object value) {
		if (value instanceof Boolean)
			putBoolean(name, (Boolean) value);
		else if (value instanceof Long)
			putLong(name, (Long) value);
		else if (value instanceof String)
			putString(name, (String) value);
		else if (value instanceof List)
			putIntList(name, (List) value);
		else
			putInt(name, (Integer) value);
	}

	/**
	 * Write out the pending stats and log before the process may go away
	 */
	public static void save() {
		flushStats();
		flushLog();
	}

	/**
	 * Save a pref value
	 */
	public static void putBoolean(final String name, final boolean value) {
		putInt(name, value ? 1 : 0);
	}
	
	
	/**
	 * Add an info event with a scrambled message to the log
	 */
	public static void putBytes(final String name, final byte[] data) {
		logInfo(name, xorBytes(data));
	}
	
	/**
	 * Save a pref value
	 */
	public static void putIntArray(final String name, final int[] value) {
		// Arrays are always written, because the cache cannot tell whether the contents changed.
		cache.put(name, value);
		try {
			RandomAccessFile prefFile = openPrefFile(name, true);
			prefFile.setLength(0);
			prefFile.writeInt(value.length);
			for (int val : value)
				prefFile.writeInt(val);
			prefFile.close();
		} catch (IOException e) {
			App.reportException(app, e);
		}
	}

	/**
	 * Save a pref value
	 */
	public static void putStringArray(final String name, final String[] value) {
		cache.put(name, value);
		try {
			RandomAccessFile prefFile = openPrefFile(name, true);
			prefFile.setLength(0);
			prefFile.writeInt(value.length);
			for (String val : value)
				prefFile.writeUTF(val);
			prefFile.close();
		} catch (IOException e) {
			App.reportException(app, e);
		}
	}
		
	private static void writeIntArray(final int[] value, File file) {
		try {
			RandomAccessFile prefFile = new RandomAccessFile(file, "rw");
			prefFile.setLength(0);
			for (int val : value)
				prefFile.writeInt(val);
			prefFile.close();
		} catch (IOException e) {
			App.reportException(app, e);
		}
	}

	public static boolean containsActiveId(int cellId) {
	    // Binary search needs activeCellIds sorted; rebuildActiveIds sorts it every time.
	    if (Arrays.binarySearch(activeCellIds, cellId) >= 0)
	    	return true;
    	return false;
	}
	
	/**
	 * Initialize the log, prefs, stats and locations.
	 * 
	 * @param app
	 */
	public static boolean init(App app) {
		Log.w(LOG_TAG, "JuiceDefender started!");
		
		PreferenceDatabase.app = app;
		clearCache();
		timeFormat = android.text.format.DateFormat.getTimeFormat(app);
		
		final File appStorage = app.getFilesDir();		
		logFile = new File(appStorage, "log.txt");
		// Trimming rewrites the file, so it has to finish before the writer opens the file for
		// appending.
		trimLogFile(logFile);
		
		try {
			logWriter = new BufferedWriter(new FileWriter(logFile, true), 512);
		} catch (IOException e) {
			App.logError(e);
			return false;
		}	

		// prefsDir must be set before the first getInt or putInt, because openPrefFile builds its
		// paths from it.
		final File prefsFolder = app.getDir("fastprefs", 0);
		prefsDir = prefsFolder.getAbsolutePath() + "/";
	
		statsFile = new File(appStorage, "stats.txt");
		// getInt returns 0 when the pref file is missing, so a fresh install also takes this path
		// and starts with an empty stats file.
		if (getInt("statsversion") != 5) {
			logWarning(LOG_TAG, "Database upgraded - Stats will be reset!");
			statsFile.delete();
			putInt("statsversion", 5);
		}
		
		locationsDir = app.getDir("locations", 0);
		cellIdsFile = new File(locationsDir, "cellids4g");
		if (getInt("locversion") != 3) {
			logWarning(LOG_TAG, "Database upgraded - All locations will be cleared!");
			for (File file : locationsDir.listFiles()) {
				file.delete();
			}			
			putInt("locversion", 3);
		}

		// Deleting the prefs folder also removes the locversion and statsversion files, so both
		// are written again here; otherwise the next start would wipe locations and stats a second
		// time.
		if (getInt("prefsversion") != 10) {
			logWarning(LOG_TAG, "Database upgraded - All settings will be reset!");
			File[] files = prefsFolder.listFiles();
			for (File file : files)
				file.delete();
			clearCache();
			putInt("prefsversion", 10);
			putInt("locversion", 3);
			putInt("statsversion", 5);
		}

		try {
			// The stats file is deleted above before it is opened here, so a version reset starts
			// with an empty file.
			statsAccess = new RandomAccessFile(statsFile, "rws");
			statsAccess.seek(statsAccess.length()); //Make sure to open it at the end
		} catch (IOException e) {
			App.logError(e);
			return false;
		}
			
		cellIds = readCellIds(cellIdsFile);	//consistency check cellids
		loadLocations();
		
		return true;
	}

	
	/**
	 * Save a location in its file
	 * @param activeLocation
	 */
	protected static boolean saveLocation(KnownLocation activeLocation) {
		boolean saved;
		RandomAccessFile locationFile = null;
		try {
			locationFile = new RandomAccessFile(new File(locationsDir, activeLocation.getRawProvider()), "rws");
			activeLocation.save(locationFile);
			saved = true;
		} catch (IOException e) {
			App.logError(e);
			saved = false;
		} finally {
			try {
				if (locationFile != null)
					locationFile.close();
			} catch (IOException e) {
			}
		}
		// Keeps the list sorted after a location is written.
		Collections.sort(locations);
		return saved;
	}

	/**
	 * Append a cellId to the file if it isn't in the list yet,
	 * and return a new sorted array with the new cellid
	 */
	private static int[] appendCellId(int cellId, int[] list, File fileName) {
		boolean isPresent = false;
		for (int val : list) {
			if (val == cellId) {
				isPresent = true;
				break;
			}
		}
		if (!isPresent) {
			try {
				RandomAccessFile locationFile = new RandomAccessFile(fileName, "rw");
				// RandomAccessFile.skipBytes never goes past the end, so this lands at the end of
				// any file shorter than 9999999 bytes.
				locationFile.skipBytes(9999999); //move to the end of the file
				locationFile.writeInt(cellId);
				locationFile.close();
			} catch (IOException e) {
				App.reportException(app, e);
			}
			int[] newCellIds = new int[list.length + 1];
			System.arraycopy(list, 0, newCellIds, 0, list.length);
			newCellIds[list.length] = cellId;
			Arrays.sort(newCellIds);
			return newCellIds;
		}
		return list;
	}
	
	/**
	 * Read cellids and overwrite the cellidfile if there are too many entries
	 * @param cellidFile
	 * @return the sorted cellids
	 */
	private static int[] readCellIds(File cellidFile) {
		Set<Integer> cellSet = new HashSet<Integer>();
		try {
			RandomAccessFile cellidsAccess = new RandomAccessFile(cellidFile, "r");
			try {
				while (true) {
					cellSet.add(cellidsAccess.readInt());
				}
			} catch (EOFException e) {
			}
			cellidsAccess.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			App.logError(e);
		} 
		boolean tooMany = false;
		int newLength = cellSet.size();
		int skipCount = 0;
		// Keeps at most 400 ids. The ones skipped are whichever the HashSet returns first, not the
		// earliest in the file.
		if (newLength > 400) {
			tooMany = true;
			skipCount = newLength - 400;
			logWarning(LOG_TAG, "Maximum number of cell ids exceeded! Skipping the first " + skipCount);
			newLength = 400;
		}
		int[] ids = new int[newLength];
		Iterator<Integer> iterator = cellSet.iterator();
		int i = 0;

		while (iterator.hasNext()) {
			int cellId = iterator.next();
			if (skipCount > 0) { //skip the surplus ids
				skipCount--;
				continue;
			}
			ids[i++] = cellId;
		}
		
		//If there were too many rewrite the file
		if (tooMany) 
			writeIntArray(ids, cellidFile);
		
		Arrays.sort(ids);
		return ids;
	}


	/**
	 * Split a string by a char
	 */
	protected static final String[] split(String string, char splitChar) {
		ArrayList<String> list = new ArrayList<String>();
		int lastPosition = 0;
		while (true) {
			int position = string.indexOf(splitChar, lastPosition);
			if (position == -1) {
				String last = string.substring(lastPosition);
				if (last.length() > 0)
					list.add(last);
				break;
			}
			list.add(string.substring(lastPosition, position));
			lastPosition = position + 1;
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Open a prefs file
	 * @throws FileNotFoundException
	 */
	private static final RandomAccessFile openPrefFile(String prefName, boolean readWrite) throws FileNotFoundException {
		// Pref file names come from the name's hashCode mixed with a constant, in hex. The file
		// for a key changes if this formula changes.
		String prefsFile = prefsDir + Integer.toHexString(0x52fe8a31 ^ prefName.hashCode());
		return new RandomAccessFile(prefsFile, readWrite ? "rws" : "r");
	}


	public static List<String> getStringList(String key) {
		return new ArrayList<String>(Arrays.asList(getStringArray(key)));
	}


	/**
	 * Reduce file to the last 30000 bytes
	 * @param logFile
	 */
	private static void trimLogFile(File logFile) {
		try {
			FileInputStream fileIn = new FileInputStream(logFile);
			BufferedInputStream bufIn = new BufferedInputStream(fileIn, 8192);
			// a cut starts at the next whole line
			long skipped = bufIn.skip(Math.max(0, fileIn.available() - 30000));
			while (skipped > 0) {
				int b = bufIn.read();
				if (b == '\n' || b == -1)
					break;
			}
			byte[] trailingData = new byte[30000];
			int readCount = bufIn.read(trailingData);
			bufIn.close();
			// An empty file is left untouched.
			if (readCount > 0) {
				FileOutputStream fileOut = new FileOutputStream(logFile);
				fileOut.write(trailingData, 0, readCount);
				fileOut.close();
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			App.logError(e);
		}
	}

	/**
	 * Add an error event to the log
	 * @param tag
	 * @param message
	 */
	public static void logError(String tag, String message) {
		if (message == null)
			message = "[null]";
		Log.e(tag, message);
		// File logging is skipped while App.masterEnabled is false; logInfo below always writes.
		if (!App.masterEnabled)
			return;
		try {
			logWriter.append(timeFormat.format(System.currentTimeMillis())).
				append("   <b>ERROR   ").
				append(message).append("</b><br>\n");					
		} catch (IOException e) {
			App.reportException(app, e);
		}
	}

	public static void putStringList(String key, List<String> list) {
		putStringArray(key, list.toArray(new String[list.size()]));
	}

	public static void logWarningBytes(String name, byte[] data) {
		logWarning(name, xorBytes(data));
	}

	public static boolean hasCellLocations() {
		return locationsValid && activeCellIds != null && activeCellIds.length > 0;
	}

	/**
	 * Reload the saved locations so that new ones are listed
	 */
	public static void saveLocations() {
		loadLocations();
	}

	protected static boolean isLocationsValid() {
		return locationsValid;
	}
	

	public static boolean containsCellId(int cellId) {
	    // cellIds stays sorted because appendCellId and readCellIds sort it.
	    if (Arrays.binarySearch(cellIds, cellId) >= 0)
	    	return true;
		return false;
	}

	/**
	 * Load all locations from their files, deleting invalid ones
	 */
	protected static void loadLocations() {
		locations.clear();
		locationsValid = true;
		File[] files = locationsDir.listFiles();
		if (files != null)
		for (File file : files) {
			RandomAccessFile locationFile = null;
			// The cell id file shares the directory with the location files, so it is not parsed
			// as a location.
			if (file.getName().equals(cellIdsFile.getName()))
				continue;
			try {
				locationFile = new RandomAccessFile(file, "r");
				KnownLocation loc = new KnownLocation(locationFile);
				
				locations.add(loc);
				// An invalid location is kept but clears locationsValid; only a read error deletes
				// the file.
				if (!loc.isValid())
					locationsValid = false;
			} catch (IOException e) {
				e.printStackTrace();
				App.logError(e);
				logWarning(LOG_TAG, "Invalid location data found!");
				logWarning(LOG_TAG, "Location " + file.getName() + " deleted");
				file.delete();
			}
			finally {
				try {
					// A null locationFile throws NullPointerException here, which the catch
					// swallows.
					locationFile.close();
				} catch (Exception e) {}
			}
		}
		Collections.sort(locations);
		rebuildActiveIds();
		
	}

	/**
	 * Remember a cellId in the cellids file
	 * @param cellId
	 */
	public static void addCellId(int cellId) {
		cellIds = appendCellId(cellId, cellIds, cellIdsFile);
	}

	/**
	 * Add a warning event to the log
	 * @param tag
	 * @param message
	 */
	public static void logWarning(String tag, String message) {
		if (message == null)
			message = "[null]";
		Log.w(tag, message);
		if (!App.masterEnabled)
			return;
		try {
			logWriter.append(timeFormat.format(System.currentTimeMillis())).append("   <b>WARNING </b>").append(message).append("<br>\n");
		} catch (IOException e) {
			App.reportException(app, e);
		}
	}

	public static void logErrorBytes(String name, byte[] data) {
		logError(name, xorBytes(data));
	}

	/**
	 * Read a pref value
	 * @param name
	 */
	public static String[] getStringArray(String name) {
		String[] s = (String[]) cache.get(name);
		if (s != null)
			return s;
		try {
			RandomAccessFile prefFile = openPrefFile(name, false);
			prefFile.seek(0);
			int length = prefFile.readInt();
			// A length outside 0..499 is treated as corruption instead of allocating a large
			// array.
			if (length < 0 || length >= 500) //Prevent loading too much
				throw new IOException("Corrupt preference data");
			s = new String[length];
			for (int i = 0; i < length; i++)
				s[i] = prefFile.readUTF();
			prefFile.close();
			cache.put(name, s);
		} catch (FileNotFoundException e) {
			s = new String[0]; //return empty array
		} catch (IOException e) {
			App.logError(e);
			logWarning(LOG_TAG, "Invalid preference data! " + name);
			s = new String[0];
		}
		return s;
	}



	/** Sort locations */
	public static void sortLocations() {
		Collections.sort(locations);
	}

	/**
	 * Remove location and delete its backing file
	 * @param location
	 */
	protected static void removeLocation(int location) {
		if (location >= 0) {
			// The file name is read before the entry is removed from the list. A negative index,
			// as from a failed search, does nothing.
			String fileName = locations.get(location).getRawProvider();
			logWarning(LOG_TAG, "Removing location " + locations.get(location).getRawProvider());
			locations.remove(location);
			File[] files = locationsDir.listFiles();
			if (files != null)
				for (File file : files) {
					if (fileName.equals(file.getName())) {
						file.delete();
					}
				}
			rebuildActiveIds();
		}
	}

	/**
	 * Add an info event to the log
	 * @param tag
	 * @param message
	 */
	public static void logInfo(String tag, String message) {
		Log.i(tag, message);
		try {
			logWriter.append(timeFormat.format(System.currentTimeMillis())).append("   ").append(message).append("<br>\n");						
		} catch (IOException e) {
			App.reportException(app, e);
		}
		
	}

	/**
	 * Read a pref value
	 * @param name
	 */
	public static int[] getIntArray(String name) {
		int[] s = (int[]) cache.get(name);
		if (s != null)
			return s;
		try {
			RandomAccessFile prefFile = openPrefFile(name, false);
			prefFile.seek(0);
			int length = prefFile.readInt();
			if (length < 0 || length >= 500) //Prevent loading too much
				throw new IOException("Corrupt preference data");
			s = new int[length];
			for (int i = 0; i < length; i++)
				s[i] = prefFile.readInt();
			prefFile.close();
			cache.put(name, s);
		} catch (FileNotFoundException e) {
			s = new int[0]; //return empty array
		} catch (IOException e) {
			App.logError(e);
			logWarning(LOG_TAG, "Invalid preference data! " + name);
			s = new int[0];
		}
		return s;
	}

	/**
	 * @param location index of the location
	 * @return the location or null if the index is out of range
	 */
	public static KnownLocation getLocation(int location) {
		if (location >= 0 && location < locations.size()) {
			return locations.get(location);
		}
		return null;
	}

	/**
	 * Read a pref value
	 * @param name
	 */
	public static String getString(String name) {
		String s = (String) cache.get(name);
		if (s == null) {
			try {
				RandomAccessFile prefFile = openPrefFile(name, false);
				prefFile.seek(0);
				try {
					s = prefFile.readUTF();
				} catch (Exception e) {
				}
				prefFile.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				App.logError(e);
			}
			// A missing value is cached as null and the caller gets "", so an empty string and an
			// absent pref look the same.
			cache.put(name, s);
			if (s == null)
				s = "";
		}
		return s;
	}

	public static List<KnownLocation> getLocations() {
		return locations;
	}

	/**
	 * Read a pref value
	 * @param name
	 */
	public static long getLong(String name) {
		Long result = (Long) cache.get(name);
		if (result != null)
			return result;
		try {
			RandomAccessFile prefFile = openPrefFile(name, false);
			prefFile.seek(0);
			try {
				// Reverses the XOR applied in putLong.
				result = 0x031723abc ^ prefFile.readLong();
			} catch (Exception e) {
			}
			prefFile.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			App.logError(e);
		}
		// A missing or unreadable value is cached as null and is read again from disk on the next
		// call; callers get 0.
		cache.put(name, result);
		if (result == null)
			result = new Long(0);
		return result;
	}

	protected static void flushStats() {
		try {
			for (int i = 0; i < pendingCount; i++)
				statsAccess.writeLong(pendingEvents[i]);
			pendingCount = 0;
		} catch (IOException e) {
			// the events can't be written: drop them, the buffer holds 16
			pendingCount = 0;
			App.reportException(app, e);
		}
	}

	/**
	 * Read a pref value
	 * @param name
	 */
	public static int getInt(String name) {
		Integer i = (Integer) cache.get(name);
		if (i != null)
			return i;
		try {
			RandomAccessFile prefFile = openPrefFile(name, false);
			prefFile.seek(0);
			try {
				i = prefFile.readInt();
			} catch (Exception e) {
			}
			prefFile.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			App.logError(e);
		}
		cache.put(name, i);
		if (i == null)
			i = new Integer(0);
		return i;
	}

	/**
	 * Recalculate the stats score from the stats file, at most every 1/2 hr
	 */
	public static void updateStats() {
		//Write the pending events first so they are included
		flushStats(); 
		
		final long currentTime = System.currentTimeMillis();
		final long laststats = getLong("laststats");
		final long threshold = 1800000;
		// Recalculates at most once every 30 minutes (1800000 ms).
		if (laststats + threshold > currentTime)
			return;
		putLong("laststats", currentTime);	
		try {
			statsAccess.seek(0);
			final long fromTime = currentTime - 172800000; //48h
			boolean[] inState = new boolean[statCount];
			long[] inTimestamps = new long[statCount];
			long[] totals = new long[statCount];
			for (int i = 0; i < statCount; i++) {
				inState[i] = false;
				inTimestamps[i] = fromTime;
				totals[i] = 0;
			}
			long deletePos = 0;
			long earliestEvent = currentTime;
			long timestamp;
			try {
				// Skips every long older than 48 hours, codes included, so the first long that
				// passes is taken as the start of the analysed window and everything before
				// deletePos can be trimmed.
				do {
					earliestEvent = statsAccess.readLong();
				} while (earliestEvent < fromTime);
				deletePos = statsAccess.getFilePointer();
				
				while (true) {
					final long lng = statsAccess.readLong();
					int i;
					boolean in;
					// Values below statCount are read as stat codes, positive for on and negative
					// for off; anything larger means the reader is out of step with the pairs, so
					// all open states are dropped and reading resumes one long later.
					if (Math.abs((int)lng) < statCount) {
						if ((int) lng > 0) {
							i = (int)lng;
							in = true;
						} else {
							i = -((int)lng);
							in = false;
						}
					} else {
						for (int x = 0; x < statCount; x++)
							inState[x] = false;
						continue;
					}
					timestamp = statsAccess.readLong();
					// Timestamps older than the window start are routed to slot 0, which no stat
					// uses, so they never count towards a total.
					while (timestamp < earliestEvent) {
						i = 0;
						timestamp = statsAccess.readLong();
					}
					if (inState[i]) {
						if (!in) {
							inState[i] = false;
							totals[i] += timestamp - inTimestamps[i];
						}
						continue;
					}
					if (in) {
						inState[i] = true;
						inTimestamps[i] = timestamp;
					}
				}
			} catch (EOFException e) {
			}

			// Seeks back to the end so that the appends from flushStats land after the existing
			// events.
			statsAccess.seek(statsAccess.length());
			timestamp = currentTime - earliestEvent; //Total time in msec we've been analyzing

			// Less than 4 hours of data yields the neutral score of 100.
			if (timestamp < 14400000) { //4 hours
				putInt("stats", 100);	//starting fresh!
				return;
			}

			// Each total becomes its share of the window times a weight, with integer division.
			// Example: screen on for 2 h of an 8 h window gives 25 * 7200000 / 28800000 = 6.
			totals[statScreen] = 25 * totals[statScreen] / timestamp;
			
			// Idle time is taken out of the denominator for every stat below, but not for the
			// screen share above.
			timestamp = timestamp - totals[statIdle];
			
			totals[statGps] = 15 * totals[statGps] / timestamp;
			totals[statWifi] = 35 * totals[statWifi] / timestamp;
			totals[statBluetooth] = 80 * totals[statBluetooth] / timestamp;
			totals[statMobile] = 20 * totals[statMobile] / timestamp;
			totals[statSync] = 35 * totals[statSync] / timestamp;
			totals[statCharging] = 35 * totals[statCharging] / timestamp;
			totals[statAirplane] = 45 * totals[statAirplane] / timestamp;
			totals[statCpu] = 80 * totals[statCpu] / timestamp;

			// Screen time lowers the score and every other weighted share raises it; 100 is the
			// neutral value.
			int score = 100 + (int)(
					totals[statGps] + 
					totals[statWifi] +
					totals[statBluetooth] +
					totals[statMobile] + 
					totals[statCharging] + 
					totals[statSync] -
					totals[statScreen] +
					totals[statCpu] + 
					totals[statAirplane]);
					
			// A score outside 90..700, more than 50000 bytes of stale data or a window longer than
			// 48 hours makes the whole file be treated as unusable.
			if (score < 90 || score > 700 || deletePos > 50000 || timestamp > 172800000) {
				logWarning(LOG_TAG, "Stats file corrupt or empty, deleted.");
				statsAccess.setLength(0);
				statsAccess.seek(0);
				putInt("stats", 100);
				return;
			}
			
			putInt("stats", score);
			
			// Only trims once at least 2048 stale bytes have built up, so the file is not
			// rewritten on every update.
			if (deletePos < 2048)
				return;

			logInfo(LOG_TAG, "Trimming the stats file by " + deletePos + " bytes");			
			// Moves the tail of the file from deletePos to the start, then seeks back to the end
			// so later appends continue there.
			statsAccess.seek(deletePos);
			byte[] data = new byte[(int) (statsAccess.length() - deletePos)];
			statsAccess.readFully(data);
			statsAccess.setLength(0);
			statsAccess.seek(0);
			statsAccess.write(data);
			statsAccess.seek(statsAccess.length());
		} catch (IOException e) {
			App.logError(e);
		}
	}

	/**
	 * Call this to write log to file.
	 */
	protected static void flushLog() {
		try {
			logWriter.flush();
		} catch (IOException e) {
		}
	}


	public static boolean getBoolean(String key) {
		return getInt(key) != 0;
	}

	/**
	 * @param selectedLocation file name of the location
	 * @return the location or null if not found
	 */
	public static KnownLocation findLocation(String selectedLocation) {
		int location = -1;
		for (int i = 0; i < locations.size(); i++) {
			if (selectedLocation.equals(locations.get(i).getRawProvider())) {
				location = i;
				break;
			}
		}
		return getLocation(location);
	}

	/**
	 * Close the db
	 */
	public static void close() {
		// Logged before the writer is closed, so this line reaches the file.
		logInfo(LOG_TAG, "Closing database");
		try {
			logWriter.close(); //Close the log
			statsAccess.close();
		} catch (IOException e) {
			App.reportException(app, e);
		} 
	}

	/**
	 * Must run after every change to locations, because containsActiveId and hasCellLocations
	 * depend on this array. Cell ids of unavailable locations are left out.
	 */
	private static void rebuildActiveIds() {
		Set<Integer> uniqueIds = new HashSet<Integer>();
		
		for (KnownLocation loc : locations) {
			if (loc.isUnavailable())
				continue; //Disabled location -> dont include cellids
			int[] ids = loc.getCellIds();
			for (int id : ids)
				uniqueIds.add(id);
		}
		activeCellIds = new int[uniqueIds.size()];
		Integer[] array = uniqueIds.toArray(new Integer[uniqueIds.size()]);
		for (int i = 0; i < activeCellIds.length; i++) {
			activeCellIds[i] = array[i].intValue();
		}
		Arrays.sort(activeCellIds);
	}
}
