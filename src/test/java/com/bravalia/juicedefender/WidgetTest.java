/*
 * Drives the widget code under Robolectric through the broadcasts and activities the app
 * registers. One test seeds PreferenceDatabase, sends the update action and reads back the views
 * drawn into a shadow widget. One sends the toggle action and checks the stored switch and the
 * service it started. One runs both confirm activities, with and without a widget id. Each
 * broadcast is followed by idling the main looper, where the receiver runs.
 */
package com.bravalia.juicedefender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private Application app;

	@Before
	public void setUp() {
		app = Host.prepare();
	}

	@Test
	public void anUpdateDrawsTheStateTheServiceLeft() {
		ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(Widget.class, R.layout.widget);
		PreferenceDatabase.putBoolean("masterenabled", true);
		// A stored stats value of 245 is expected to show as "x2.45": the value divided by 100,
		// behind an "x".
		PreferenceDatabase.putInt("stats", 245);
		PreferenceDatabase.putString("wcause", "Screen");
		// With Wi-Fi off, the whole Wi-Fi row is expected to be GONE, not just left blank.
		PreferenceDatabase.putBoolean("wifienabled", false);
		app.sendBroadcast(new Intent("com.bravalia.juicedefender.action.WIDGET_UPDATE"));
		// Robolectric delivers the broadcast on the main looper, so without idling the receiver
		// would not have run before the widget view is read.
		ShadowLooper.idleMainLooper();
		View view = widgets.getViewFor(id);
		assertEquals("x2.45", ((TextView) view.findViewById(R.id.RemainingTime)).getText().toString());
		assertEquals("Screen", ((TextView) view.findViewById(R.id.Cause)).getText().toString());
		assertEquals(View.GONE, view.findViewById(R.id.LayoutWiFi).getVisibility());
	}

	@Test
	public void theToggleFlipsTheMasterSwitchAndStartsTheService() {
		// Starting from false lets the expected true after one toggle be told apart from a value
		// the toggle left alone.
		PreferenceDatabase.putBoolean("masterenabled", false);
		app.sendBroadcast(new Intent("com.bravalia.juicedefender.action.WIDGET_TOGGLE_SERVICE"));
		ShadowLooper.idleMainLooper();
		assertTrue(PreferenceDatabase.getBoolean("masterenabled"));
		// getNextStartedService takes the earliest service intent the shadow recorded, which here
		// is the one the toggle started.
		Intent started = Shadows.shadowOf(app).getNextStartedService();
		assertEquals("com.bravalia.juicedefender.action.SERVICE_USER", started.getAction());
		assertEquals(Service.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void theConfirmActivitiesAnswerWithTheWidgetId() {
		ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
		// Each confirm activity is paired with its own provider and layout, and below with its own
		// button id.
		for (Class<? extends Activity> confirm : new Class[] {WidgetConfirm.class, Widget2x1Confirm.class}) {
			int id = widgets.createWidget(confirm == WidgetConfirm.class ? Widget.class : Widget2x1.class,
					confirm == WidgetConfirm.class ? R.layout.widget : R.layout.widget2x1);
			Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
			Activity activity = Robolectric.buildActivity(confirm, configure).setup().get();
			// Before the click the result is RESULT_CANCELED, so leaving the activity without
			// confirming makes the launcher drop the widget, as the app-widget configure contract
			// has it.
			assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());
			activity.findViewById(confirm == WidgetConfirm.class ? R.id.WidgetConfirm : R.id.Widget2x1Confirm).performClick();
			assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
			// The reply must carry the widget id the activity was started with; 0 is only the
			// default for a missing extra.
			assertEquals(id, Shadows.shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
			assertTrue(activity.isFinishing());
		}
		// Without an EXTRA_APPWIDGET_ID the activity is expected to finish during setup and never
		// report RESULT_OK.
		Activity noId = Robolectric.buildActivity(WidgetConfirm.class).setup().get();
		assertTrue(noId.isFinishing());
		assertFalse(Activity.RESULT_OK == Shadows.shadowOf(noId).getResultCode());
	}
}
