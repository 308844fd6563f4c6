/*
 * Checks, under Robolectric, four areas of the program. Condition reads and writes stored
 * integers. A location that is saved and flushed is still there after PreferenceDatabase.init runs
 * again. Recording stat edges goes on after the stats file is closed. RowTag splits its tag string
 * into kind, level, conditions and a method. Host.prepare runs before each test, so every test
 * starts from the state it sets up.
 */
package com.bravalia.juicedefender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Before
	public void setUp() {
		Host.prepare();
	}

	@Test
	public void conditionOperatorsCompareTheStoredValue() {
		// With level stored as 5, each operator compares the stored value with the third field:
		// "<,6" holds because 5 < 6, but "<,5" fails because the comparison is strict.
		PreferenceDatabase.putInt("level", 5);
		assertTrue(new Condition("level,=,5").isSatisfied());
		assertFalse(new Condition("level,=,4").isSatisfied());
		assertTrue(new Condition("level,!,4").isSatisfied());
		assertFalse(new Condition("level,!,5").isSatisfied());
		assertTrue(new Condition("level,<,6").isSatisfied());
		assertFalse(new Condition("level,<,5").isSatisfied());
		assertTrue(new Condition("level,>,4").isSatisfied());
		assertFalse(new Condition("level,>,5").isSatisfied());
		// The @ operator holds whatever the stored value or the third field.
		assertTrue("@ always holds", new Condition("level,@,0").isSatisfied());
		assertFalse("an unknown operator never holds", new Condition("level,?,5").isSatisfied());
		// A key never stored reads as 0, so "=,0" holds.
		assertTrue("a missing key reads 0", new Condition("nokey,=,0").isSatisfied());
		// setValue writes to the condition's key and ignores the 9 in the string, so the store
		// then reads 7.
		new Condition("level,=,9").setValue(7);
		assertEquals(7, PreferenceDatabase.getInt("level"));
	}

	@Test
	public void whatTheFirstStartStoresSurvivesTheNextStart() {
		// the first start found no store of this version and set one up
		Location cell = new Location("network");
		cell.setLatitude(45.0);
		cell.setLongitude(9.0);
		Location wifi = new Location("wifi");
		wifi.setLatitude(45.001);
		wifi.setLongitude(9.001);
		assertTrue(PreferenceDatabase.saveLocation(new KnownLocation(cell, wifi, "00:11:22:33:44:55", "HomeWifi")));
		// The locations are flushed before init runs again, as the next start would do; a count of
		// 1 shows the saved location came back.
		PreferenceDatabase.saveLocations();
		PreferenceDatabase.init((App) RuntimeEnvironment.getApplication());
		assertEquals(1, PreferenceDatabase.getLocations().size());
	}

	@Test
	public void statEventsGoOnBeingRecordedWhenTheStatsFileCannotBeWritten() throws Exception {
		// the stats file fails: here it is closed under the store
		Field stats = PreferenceDatabase.class.getDeclaredField("statsAccess");
		// statsAccess is private and static, so reflection reaches it. A closed RandomAccessFile
		// throws IOException on any later write, so the test passes only if recordStatEdge keeps
		// that failure to itself over 20 alternating edges 1 s apart.
		stats.setAccessible(true);
		((RandomAccessFile) stats.get(null)).close();
		for (int i = 0; i < 20; i++)
			PreferenceDatabase.recordStatEdge(PreferenceDatabase.statScreen, i % 2 == 0, 1000L * i);
	}

	@Test
	public void rowTagsReadKindLevelConditionsAndMethod() {
		// Each RowTag takes this Main, whose methods its tag names, and reads showHelp from it.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		PreferenceDatabase.putInt("datalen", 0);
		PreferenceDatabase.putBoolean("dataenabled", true);
		CheckBox box = new CheckBox(main);
		// The sections are: kind 'c' with level 2, then dataenabled=1 deciding whether the box is
		// checked, then datalen>0 deciding whether it is allowed, then an empty section, then the
		// handler. The checks below show the stored true reads as 1 for the first condition.
		RowTag check = new RowTag(main, "c2;dataenabled,=,1;datalen,>,0;;setScreenSync", box);
		assertEquals('c', check.kind);
		assertEquals(2, check.minLevel);
		assertEquals("setScreenSync", check.handler.getName());
		assertTrue(check.shouldBeChecked());
		assertFalse("enabled only with a data interface", check.isAllowed());
		PreferenceDatabase.putInt("datalen", 1);
		assertTrue(check.isAllowed());
		assertEquals(View.VISIBLE, check.visibility());

		// For a 'v' row the method name becomes the formatter and no handler is set.
		RowTag value = new RowTag(main, "v;;;;formatVersionString", new TextView(main));
		assertEquals("formatVersionString", value.formatter.getName());
		assertNull(value.handler);
		// An 'r' row with no conditions never reports checked.
		RowTag bare = new RowTag(main, "r;;;;sendLog", new CheckBox(main));
		assertFalse("a bare action is never checked", bare.shouldBeChecked());

		RowTag help = new RowTag(main, "h;;;", new TextView(main));
		// A help row follows main.showHelp: GONE when it is false, VISIBLE when it is true.
		main.showHelp = false;
		assertEquals(View.GONE, help.visibility());
		main.showHelp = true;
		assertEquals(View.VISIBLE, help.visibility());
		// chosenlocation was never stored, so it reads 0 and the panel's condition fails, making
		// it GONE. An empty LinearLayout gives a panel with no children.
		RowTag panel = new RowTag(main, "g;;;chosenlocation,=,2", new android.widget.LinearLayout(main));
		assertEquals(View.GONE, panel.visibility());
		assertEquals(0, panel.children.length);
	}
}
