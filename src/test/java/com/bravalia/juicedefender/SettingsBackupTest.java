/*
 * Tests settings backup with SettingsBackup. One test backs up, changes the values, restores and
 * compares them. Another checks that a location file over 8 KB comes back whole. The last checks
 * that retrieveSdcardBackup keeps whichever of the internal and sdcard backup copies is newer.
 * Each test calls Host.prepare itself and uses the application it returns.
 */
package com.bravalia.juicedefender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {

	@Test
	public void aRestoreBringsTheBackedUpSettingsBack() {
		Application app = Host.prepare();
		// An int, a boolean and a string array are stored, so each kind of value must survive the
		// round trip.
		PreferenceDatabase.putInt("batterythreshold", 25);
		PreferenceDatabase.putBoolean("wifienabled", true);
		PreferenceDatabase.putStringArray("appsdis", new String[] {"com.example.reader;Reader"});
		SettingsBackup.backupSettings(app, true, false);
		assertTrue(SettingsBackup.getBackupTimestamp(app) > 0);

		PreferenceDatabase.putInt("batterythreshold", 50);
		PreferenceDatabase.putBoolean("wifienabled", false);
		PreferenceDatabase.putStringArray("appsdis", new String[0]);
		// The changed values are what the restore must overwrite; this test passes false here,
		// while the location test passes true.
		SettingsBackup.restoreSettings(app, false);

		assertEquals(25, PreferenceDatabase.getInt("batterythreshold"));
		assertTrue(PreferenceDatabase.getBoolean("wifienabled"));
		assertEquals(Arrays.asList("com.example.reader;Reader"), Arrays.asList(PreferenceDatabase.getStringArray("appsdis")));
	}

	@Test
	public void locationFilesOfAnySizeAreBackedUpWhole() throws Exception {
		Application app = Host.prepare();
		Location cell = new Location("network");
		cell.setLatitude(45.0);
		cell.setLongitude(9.0);
		KnownLocation home = new KnownLocation(cell, new Location(cell), "00:11:22:33:44:55", "HomeWifi");
		// 2100 cell ids make the location file larger than 8192 bytes, as the next assertion
		// checks, so the backup must copy past 8 KB.
		for (int id = 1; id <= 2100; id++)
			home.addCellId(id);
		assertTrue(PreferenceDatabase.saveLocation(home));
		assertTrue(new File(app.getDir("locations", Context.MODE_PRIVATE), "00:11:22:33:44:55").length() > 8192);
		// no cell id kept yet
		Files.write(new File(app.getDir("locations", Context.MODE_PRIVATE), "cellids4g").toPath(), new byte[0]);
		SettingsBackup.backupSettings(app, true, false);

		PreferenceDatabase.loadLocations();
		// After reloading, the one location is removed, so the count of 1 and all 2100 ids after
		// restore can only come from the backup.
		PreferenceDatabase.removeLocation(0);
		SettingsBackup.restoreSettings(app, true);
		assertEquals(1, PreferenceDatabase.getLocations().size());
		assertEquals(2100, PreferenceDatabase.getLocation(0).getCellIds().length);
	}

	@Test
	public void theNewerOfTheInternalAndTheSdcardCopiesIsKept() throws Exception {
		Application app = Host.prepare();
		File internal = new File(app.getFilesDir(), "backup");
		File sdcard = new File(Environment.getExternalStorageDirectory(), "Download/JuiceDefender.backup");
		sdcard.getParentFile().mkdirs();
		SettingsBackup.backupSettings(app, true, false);
		byte[] older = Files.readAllBytes(internal.toPath());
		// The 5 ms pause makes the second backup's timestamp later than the first.
		Thread.sleep(5);
		SettingsBackup.backupSettings(app, true, false);
		byte[] newer = Files.readAllBytes(internal.toPath());
		long newest = SettingsBackup.getBackupTimestamp(app);
		// Each order is tried: first the newer copy is internal, then it is on the sdcard. Either
		// way, after retrieveSdcardBackup the reported timestamp must be the newest.
		for (boolean sdcardNewer : new boolean[] {false, true}) {
			Files.write(sdcard.toPath(), sdcardNewer ? newer : older);
			Files.write(internal.toPath(), sdcardNewer ? older : newer);
			SettingsBackup.retrieveSdcardBackup(app);
			assertEquals(sdcardNewer ? "the sdcard copy replaces an older one" : "an older sdcard copy is left", newest,
					SettingsBackup.getBackupTimestamp(app));
		}
	}
}
