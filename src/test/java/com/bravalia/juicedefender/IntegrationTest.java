/*
 * Drives the broadcast interface that other apps use: enabling, querying and switching the
 * profile, and forcing mobile data on or off, each request naming its caller by a tag. Each
 * request goes through send, which lets the receivers run and then picks up any reply.
 */
package com.bravalia.juicedefender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IntegrationTest {
	/**
	 * Prefix shared by every action sent and answered.
	 */
	private static final String ACTION = "com.bravalia.juicedefender.action.";
	private Application app;

	@Before
	public void setUp() {
		app = Host.prepare();
	}

	/** Sends a broadcast and returns the last one sent in answer, or null */
	private Intent send(Intent intent) {
		// The request itself adds one broadcast to the list, so only a count above before + 1
		// means something answered. With before at 3, the request makes 4 and a reply makes 5, so
		// sent.get(4) is returned.
		int before = Shadows.shadowOf(app).getBroadcastIntents().size();
		app.sendBroadcast(intent);
		// Receivers run on the main looper, so the broadcast is delivered only when the looper
		// idles.
		ShadowLooper.idleMainLooper();
		List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
		return sent.size() > before + 1 ? sent.get(sent.size() - 1) : null;
	}

	@Test
	public void otherAppsEnableQueryAndSwitchTheProfile() {
		PreferenceDatabase.putBoolean("masterenabled", false);
		Intent reply = send(new Intent(ACTION + "TOGGLE_ENABLED").putExtra("tag", "com.example.car").putExtra("enabled", true).putExtra("reply", true));
		assertTrue(PreferenceDatabase.getBoolean("masterenabled"));
		// Enabling must also start the service with the SERVICE_USER action.
		assertEquals(ACTION + "SERVICE_USER", Shadows.shadowOf(app).getNextStartedService().getAction());
		assertEquals(ACTION + "REPLY_ENABLED", reply.getAction());
		assertEquals("com.example.car", reply.getStringExtra("tag"));

		reply = send(new Intent(ACTION + "QUERY_ENABLED").putExtra("tag", "com.example.car"));
		assertTrue(reply.getBooleanExtra("enabled", false));

		// Starts from profile 1, so that the switch to "aggressive" must change the stored number
		// to 3.
		PreferenceDatabase.putInt("profile", 1);
		reply = send(new Intent(ACTION + "SWITCH_PROFILE").putExtra("tag", "com.example.car").putExtra("profile", "aggressive").putExtra("reply", true));
		assertEquals(3, PreferenceDatabase.getInt("profile"));
		assertEquals(ACTION + "REPLY_PROFILE", reply.getAction());
		reply = send(new Intent(ACTION + "QUERY_PROFILE").putExtra("tag", "com.example.car"));
		assertEquals("aggressive", reply.getStringExtra("profile"));
		// Sent without the reply extra, so only the stored profile is checked.
		send(new Intent(ACTION + "SWITCH_PROFILE").putExtra("tag", "com.example.car").putExtra("profile", "custom"));
		assertEquals("custom, with no backup to restore", 5, PreferenceDatabase.getInt("profile"));

		// An empty tag gets no answer, only a log line.
		assertNull("an empty tag is ignored", send(new Intent(ACTION + "QUERY_PROFILE").putExtra("tag", "")));
		assertTrue(PreferenceDatabase.getRecentLog(5, true).toString().contains("empty tag, ignored"));
	}

	@Test
	public void otherAppsForceMobileDataAndQueryIt() {
		// Both lists are emptied first, so their lengths count only this tag.
		PreferenceDatabase.putStringArray("3rdpartydisableapps", new String[0]);
		PreferenceDatabase.putStringArray("3rdpartyenableapps", new String[0]);
		Intent reply = send(new Intent(ACTION + "TOGGLE_MOBILE_DATA").putExtra("tag", "com.example.car").putExtra("mobiledata", "disabled").putExtra("reply", true));
		assertEquals(1, PreferenceDatabase.getStringArray("3rdpartydisableapps").length);
		assertEquals("disabled", reply.getStringExtra("mobiledata"));

		// "enabled" must move the tag from the disable list to the enable list.
		send(new Intent(ACTION + "TOGGLE_MOBILE_DATA").putExtra("tag", "com.example.car").putExtra("mobiledata", "enabled"));
		assertEquals(0, PreferenceDatabase.getStringArray("3rdpartydisableapps").length);
		assertEquals("com.example.car", PreferenceDatabase.getStringArray("3rdpartyenableapps")[0]);

		reply = send(new Intent(ACTION + "QUERY_MOBILE_DATA_STATUS").putExtra("tag", "com.example.car"));
		assertEquals(ACTION + "REPLY_MOBILE_DATA_STATUS", reply.getAction());
		assertEquals("enabled", reply.getStringExtra("mobiledata"));
	}
}
