/*
 * Checks that each of the three launcher activities starts Main and finishes. It then checks that
 * Main opens on the status tab, index 1, showing the service as disabled and showing the version
 * text.
 */
package com.bravalia.juicedefender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.bravalia.widgets.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Before
	public void setUp() {
		Host.prepare();
	}

	@Test
	public void everyLauncherOpensMainWithItsTabsAndStatus() {
		for (Class<? extends Activity> launcher : new Class[] {Launcher.class, LauncherPlus.class, LauncherUltimate.class}) {
			Activity activity = Robolectric.buildActivity(launcher).setup().get();
			Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
			assertEquals(Main.class.getName(), next.getComponent().getClassName());
			assertTrue(activity.isFinishing());
		}
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		assertEquals("the status tab is home", 1, tabs.getCurrentTab());
		assertEquals("Status", statusTabText(main));
		assertEquals("Disabled", ((TextView) Rows.find(tabs, "formatStatusService")).getText().toString());
		assertEquals("Version 3.9.4", ((TextView) Rows.find(tabs, "formatVersionString")).getText().toString());
	}

	private static String statusTabText(Main main) {
		// Reads the label of the status tab as the second child of the tab host's first child, the
		// strip.
		android.view.ViewGroup strip = (android.view.ViewGroup) main.tabHost.getChildAt(0);
		return ((TextView) strip.getChildAt(1)).getText().toString();
	}
}
