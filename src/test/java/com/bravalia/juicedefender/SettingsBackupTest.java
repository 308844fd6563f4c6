package com.bravalia.juicedefender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {

	@Test
	public void aRestoreBringsTheBackedUpSettingsBack() {
		Application app = Host.prepare();
		PreferenceDatabase.putInt("batterythreshold", 25);
		PreferenceDatabase.putBoolean("wifienabled", true);
		PreferenceDatabase.putStringArray("appsdis", new String[] {"com.example.reader;Reader"});
		SettingsBackup.backupSettings(app, true, false);
		assertTrue(SettingsBackup.getBackupTimestamp(app) > 0);

		PreferenceDatabase.putInt("batterythreshold", 50);
		PreferenceDatabase.putBoolean("wifienabled", false);
		PreferenceDatabase.putStringArray("appsdis", new String[0]);
		SettingsBackup.restoreSettings(app, false);

		assertEquals(25, PreferenceDatabase.getInt("batterythreshold"));
		assertTrue(PreferenceDatabase.getBoolean("wifienabled"));
		assertEquals(Arrays.asList("com.example.reader;Reader"), Arrays.asList(PreferenceDatabase.getStringArray("appsdis")));
	}
}
