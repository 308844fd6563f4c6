/*
 * Drives the apps list end to end. Two fake launchable apps are registered, and the list must show
 * them sorted by label. A click must start AppTraining with the app's package, and a mode chosen
 * there must land in the preference list that Apps.modeName reads.
 */
package com.bravalia.juicedefender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {
	private Application app;

	@Before
	public void setUp() {
		app = Host.prepare();
		// Registered with "Zither" ahead of "Reader", so that "Reader" coming out first shows the
		// list really is sorted.
		for (String[] launchable : new String[][] {{"com.example.zither", "Zither"}, {"com.example.reader", "Reader"}}) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = launchable[0];
			info.activityInfo.name = launchable[0] + ".Start";
			info.nonLocalizedLabel = launchable[1];
			// Both apps answer the same launcher intent that Apps queries.
			Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
		}
	}

	@Test
	public void theChosenModeOfAListedAppLandsInItsList() {
		Apps apps = Robolectric.buildActivity(Apps.class).setup().get();
		ListView list = apps.getListView();
		assertEquals("sorted by label", "Reader", ((AppEntry) list.getAdapter().getItem(0)).label.toString());
		assertEquals(2, list.getAdapter().getCount());
		// After sorting, item 0 is Reader.
		Shadows.shadowOf(list).performItemClick(0);

		Intent training = Shadows.shadowOf(apps).getNextStartedActivity();
		assertEquals("com.example.reader", training.getStringExtra("pname"));
		// Apps sets RESULT_OK on each item click.
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(apps).getResultCode());

		ActivityController<AppTraining> dialog = Robolectric.buildActivity(AppTraining.class, training).setup();
		assertEquals("Reader", ((TextView) dialog.get().findViewById(R.id.apptitle)).getText().toString());
		((CheckBox) dialog.get().findViewById(R.id.button3)).performClick();
		dialog.pause().stop();
		assertTrue(Arrays.asList(PreferenceDatabase.getStringArray("appsdis")).contains("com.example.reader;Reader"));
		assertEquals("Disable", Apps.modeName("com.example.reader"));

		// leaving the dialog without a choice keeps the old one; a new choice replaces it
		Shadows.shadowOf(list).performItemClick(0);
		training = Shadows.shadowOf(apps).getNextStartedActivity();
		// This dialog closes without a choice, so the mode must still be Disable.
		Robolectric.buildActivity(AppTraining.class, training).setup().pause().stop();
		assertEquals("Disable", Apps.modeName("com.example.reader"));
		dialog = Robolectric.buildActivity(AppTraining.class, training).setup();
		((CheckBox) dialog.get().findViewById(R.id.button1)).performClick();
		dialog.pause().stop();
		assertTrue(PreferenceDatabase.getStringList("appsdis").isEmpty());
		assertEquals("Enable", Apps.modeName("com.example.reader"));
	}
}
