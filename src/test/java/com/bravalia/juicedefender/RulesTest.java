package com.bravalia.juicedefender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Before
	public void setUp() {
		Host.prepare();
	}

	@Test
	public void conditionOperatorsCompareTheStoredValue() {
		PreferenceDatabase.putInt("level", 5);
		assertTrue(new Condition("level,=,5").isSatisfied());
		assertFalse(new Condition("level,=,4").isSatisfied());
		assertTrue(new Condition("level,!,4").isSatisfied());
		assertFalse(new Condition("level,!,5").isSatisfied());
		assertTrue(new Condition("level,<,6").isSatisfied());
		assertFalse(new Condition("level,<,5").isSatisfied());
		assertTrue(new Condition("level,>,4").isSatisfied());
		assertFalse(new Condition("level,>,5").isSatisfied());
		assertTrue("@ always holds", new Condition("level,@,0").isSatisfied());
		assertFalse("an unknown operator never holds", new Condition("level,?,5").isSatisfied());
		assertTrue("a missing key reads 0", new Condition("nokey,=,0").isSatisfied());
		new Condition("level,=,9").setValue(7);
		assertEquals(7, PreferenceDatabase.getInt("level"));
	}

	@Test
	public void theStoreKeepsEachTypeThroughItsCacheAndItsFiles() {
		PreferenceDatabase.put("anint", Integer.valueOf(42));
		PreferenceDatabase.put("along", Long.valueOf(1L << 40));
		PreferenceDatabase.put("aboolean", true);
		PreferenceDatabase.put("astring", "WiFi");
		PreferenceDatabase.put("alist", Arrays.asList(3, 1, 2));
		PreferenceDatabase.putStringArray("anarray", new String[] {"a;A", "b;B"});
		for (int pass = 0; pass < 2; pass++) {
			assertEquals(42, PreferenceDatabase.getInt("anint"));
			assertEquals(1L << 40, PreferenceDatabase.getLong("along"));
			assertTrue(PreferenceDatabase.getBoolean("aboolean"));
			assertEquals("WiFi", PreferenceDatabase.getString("astring"));
			assertArrayEquals(new int[] {3, 1, 2}, PreferenceDatabase.getIntArray("alist"));
			assertEquals(Arrays.asList("a;A", "b;B"), PreferenceDatabase.getStringList("anarray"));
			// the second pass reads the files
			PreferenceDatabase.clearCache();
		}
		assertEquals(0, PreferenceDatabase.getInt("missing"));
		assertEquals(0L, PreferenceDatabase.getLong("missing"));
		assertEquals("", PreferenceDatabase.getString("missing"));
		assertEquals(0, PreferenceDatabase.getStringArray("missing").length);
		assertArrayEquals("empty middle fields stay, a trailing one goes", new String[] {"c", "", "x"}, PreferenceDatabase.split("c;;x;", ';'));
		assertEquals(0, PreferenceDatabase.split("", ';').length);
	}

	@Test
	public void rowTagsReadKindLevelConditionsAndMethod() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		PreferenceDatabase.putInt("datalen", 0);
		PreferenceDatabase.putBoolean("dataenabled", true);
		CheckBox box = new CheckBox(main);
		RowTag check = new RowTag(main, "c2;dataenabled,=,1;datalen,>,0;;setScreenSync", box);
		assertEquals('c', check.kind);
		assertEquals(2, check.minLevel);
		assertEquals("setScreenSync", check.handler.getName());
		assertTrue(check.shouldBeChecked());
		assertFalse("enabled only with a data interface", check.isAllowed());
		PreferenceDatabase.putInt("datalen", 1);
		assertTrue(check.isAllowed());
		assertEquals(View.VISIBLE, check.visibility());

		RowTag value = new RowTag(main, "v;;;;formatVersionString", new TextView(main));
		assertEquals("formatVersionString", value.formatter.getName());
		assertNull(value.handler);
		RowTag bare = new RowTag(main, "r;;;;sendLog", new CheckBox(main));
		assertFalse("a bare action is never checked", bare.shouldBeChecked());

		RowTag help = new RowTag(main, "h;;;", new TextView(main));
		main.showHelp = false;
		assertEquals(View.GONE, help.visibility());
		main.showHelp = true;
		assertEquals(View.VISIBLE, help.visibility());
		RowTag panel = new RowTag(main, "g;;;chosenlocation,=,2", new android.widget.LinearLayout(main));
		assertEquals(View.GONE, panel.visibility());
		assertEquals(0, panel.children.length);
	}
}
