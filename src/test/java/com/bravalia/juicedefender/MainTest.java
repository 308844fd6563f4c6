/*
 * Exercises the main form through its rows: check boxes and radios storing preferences, a profile
 * applying its defaults, a range bar relabelling the row before it, the known-locations panel,
 * picking a home network with WiFi off, and sending the log by mail. Each test sets the edition
 * and the preferences it needs before Main is built.
 */
package com.bravalia.juicedefender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bravalia.widgets.RangeBar;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Before
	public void setUp() {
		Host.prepare();
	}

	/**
	 * The profile is stored before the activity is built, so Main reads it at creation.
	 */
	private static Main open(int profile) {
		PreferenceDatabase.putInt("profile", profile);
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/**
	 * Idles the main looper after the click, so that any work the click posts there runs before
	 * the test checks.
	 */
	private static void click(Main main, String name) {
		View row = Rows.find(main.tabHost, name);
		row.performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void checkBoxesAndRadiosStoreTheirPreferencesAndAProfileAppliesItsDefaults() {
		Main main = open(1);
		// Profile 1 is Balanced, which keeps the AutoSync row disabled.
		assertFalse("Balanced sets AutoSync itself", Rows.find(main.tabHost, "syncenabled").isEnabled());
		click(main, "masterenabled");
		assertTrue(PreferenceDatabase.getBoolean("masterenabled"));
		assertTrue(((CheckBox) Rows.find(main.tabHost, "masterenabled")).isChecked());
		click(main, "masterenabled");
		assertFalse(PreferenceDatabase.getBoolean("masterenabled"));

		// a radio arms the choice, the confirming row applies it
		assertNull("nothing to confirm yet", Rows.find(main.tabHost, "doChooseProfile"));
		// Set to a value other than the profile's default, so that applying the profile shows up
		// as 5000.
		PreferenceDatabase.putInt("trafficinterval", 15000);
		View aggressive = null;
		// The profile radios are sibling CheckBoxes starting at the first one; the walk stops at
		// the first sibling that is not a CheckBox, or at null past the end.
		for (View v = Rows.find(main.tabHost, "dochooseprofile"); v instanceof CheckBox; v = next(v))
			if (((TextView) v).getText().toString().equals("Aggressive"))
				aggressive = v;
		aggressive.performClick();
		assertEquals(3, PreferenceDatabase.getInt("dochooseprofile"));
		// The radio stored 3, Aggressive, and confirming copies it into "profile" along with that
		// profile's defaults.
		click(main, "doChooseProfile");
		assertEquals(3, PreferenceDatabase.getInt("profile"));
		assertEquals(5000, PreferenceDatabase.getInt("trafficinterval"));
		assertEquals(1800000, PreferenceDatabase.getInt("schedulefrequency"));
	}

	/**
	 * Returns the next sibling in the same parent. Past the last child getChildAt gives null,
	 * which ends the callers' instanceof loops.
	 */
	private static View next(View v) {
		ViewGroup parent = (ViewGroup) v.getParent();
		return parent.getChildAt(parent.indexOfChild(v) + 1);
	}

	@Test
	public void aMovedRangeBarStoresItsValueAndRelabelsTheRowBeforeIt() {
		// Edition 2, profile 4, nightenabled and tab 4 are set so that the night rows can be
		// found.
		App.edition = 2;
		PreferenceDatabase.putBoolean("nightenabled", true);
		Main main = open(4);
		main.tabHost.selectTab(4);
		RangeBar bar = null;
		TextView label = null;
		View row = Rows.find(main.tabHost, "nightstart");
		// The label rows come before the bar, so the walk keeps the last TextView it passes before
		// reaching the RangeBar.
		while (!(row instanceof RangeBar)) {
			label = (TextView) row;
			row = next(row);
		}
		bar = (RangeBar) row;
		String before = label.getText().toString();
		int start = PreferenceDatabase.getInt("nightstart");
		// One step to the right must raise the stored start.
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertTrue(PreferenceDatabase.getInt("nightstart") > start);
		// The label must equal its formatter's output for its own conditions, and must differ from
		// its text before the move.
		assertEquals(main.formatStartEnd(((RowTag) label.getTag()).conditions), label.getText().toString());
		assertFalse(before.equals(label.getText().toString()));
	}

	@Test
	public void knownLocationsAreListedIgnoredAndCleared() {
		// Two readings close together: a network one at 800 m accuracy and a WiFi one at 60 m,
		// stored together with a network name.
		Location cell = new Location("network");
		cell.setLatitude(45.0);
		cell.setLongitude(9.0);
		cell.setAccuracy(800);
		Location wifi = new Location("wifi");
		wifi.setLatitude(45.001);
		wifi.setLongitude(9.001);
		wifi.setAccuracy(60);
		assertTrue(PreferenceDatabase.saveLocation(new KnownLocation(cell, wifi, "00:11:22:33:44:55", "HomeWifi")));
		PreferenceDatabase.saveLocations();
		assertEquals(1, PreferenceDatabase.getLocations().size());

		PreferenceDatabase.putBoolean("locationenabled", true);
		App.edition = 2;
		Main main = open(4);
		TextView label = (TextView) main.findViewById(R.id.textLocationLabel);
		// A location with no training yet is shown at 0%.
		assertEquals("HomeWifi (0% trained)", label.getText().toString());

		main.findViewById(R.id.buttonLocationRetrain).performClick();
		// After Retrain, chosenlocation holds 1 for the entry at index 0.
		assertEquals(1, PreferenceDatabase.getInt("chosenlocation"));
		main.findViewById(R.id.buttonLocationIgnore).performClick();
		assertTrue(PreferenceDatabase.getLocation(0).isUnavailable());
		// Looked up again after Ignore, since the panel may rebuild its views.
		label = (TextView) main.findViewById(R.id.textLocationLabel);
		assertEquals("HomeWifi ignored", label.getText().toString());

		main.findViewById(R.id.buttonLocationRetrain).performClick();
		// Clear must remove every known location and empty the panel's layout.
		main.findViewById(R.id.buttonLocationClear).performClick();
		assertTrue(PreferenceDatabase.getLocations().isEmpty());
		assertEquals(0, ((ViewGroup) main.findViewById(R.id.locationlayout)).getChildCount());
	}

	/** Android before O has no configured networks (null) while WiFi is off */
	@Implements(WifiManager.class)
	public static class NoNetworksWhileWifiOff extends ShadowWifiManager {
		/**
		 * Returns null for the configured networks while WiFi is off, and the real list otherwise.
		 */
		@Implementation
		@Override
		protected List<WifiConfiguration> getConfiguredNetworks() {
			return isWifiEnabled() ? super.getConfiguredNetworks() : null;
		}
	}

	@Test
	@Config(shadows = NoNetworksWhileWifiOff.class)
	public void theHomeNetworkIsPickedWithWifiOff() {
		// Edition 3, profile 5 and a stored home network are set up, then WiFi is turned off
		// before picking.
		App.edition = 3;
		PreferenceDatabase.putBoolean("timeoutenabled", true);
		PreferenceDatabase.putString("timeouthomenetwork", "HomeWifi");
		Main main = open(5);
		((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		click(main, "pickHomeNetwork");
		List<CharSequence> items = Arrays.asList(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		// The picker must still offer "Anywhere" followed by the stored home network, even though
		// the configured-network list is null.
		assertEquals("[Anywhere, HomeWifi]", items.toString());
	}

	@Test
	public void theLogIsShownAndSentByMail() {
		Main main = open(1);
		// Logged after Main opens, so the full-log row must pick up new entries.
		PreferenceDatabase.logInfo("JuiceDefender.Test", "Something worth reporting");
		click(main, "fulllog");
		String log = ((TextView) main.findViewById(R.id.textTryLog)).getText().toString();
		assertTrue(log, log.contains("Something worth reporting"));
		click(main, "sendLog");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The positive button confirms, which must start a chooser wrapping a send intent whose
		// subject starts with "[LOG] JuiceDefender".
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent chooser = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("[LOG] JuiceDefender"));
		// The failure message starts with App.masterEnabled to help explain a failed match.
		assertTrue(App.masterEnabled + mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("Something worth reporting"));
	}
}
