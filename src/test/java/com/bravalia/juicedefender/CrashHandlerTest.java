/*
 * Checks that after Host.prepare the default uncaught-exception handler is a CrashHandler. It then
 * checks that passing it an exception logs the trace and a fatal notice, clears masterenabled, and
 * starts a chooser that wraps a send intent whose subject and text carry the report.
 */
package com.bravalia.juicedefender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	@Test
	public void anUncaughtExceptionIsLoggedAndReported() {
		Application app = Host.prepare();
		// Set to true first, so that the handler turning it off can be seen.
		PreferenceDatabase.putBoolean("masterenabled", true);
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof CrashHandler);
		handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

		String log = PreferenceDatabase.getRecentLog(40, true).toString();
		assertTrue(log.contains("java.lang.IllegalStateException: boom"));
		assertTrue(log.contains("Fatal error - JuiceDefender disabled!"));
		assertFalse(PreferenceDatabase.getBoolean("masterenabled"));
		Intent chooser = Shadows.shadowOf(app).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("[EXCEPTION] JuiceDefender"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
	}
}
