/*
 * Checks the lock activity. While lockvisible is set it stays open and swallows key presses. A
 * click on the lock view clears lockvisible, broadcasts the keyguard-dismissed action and
 * finishes, and a lock opened after that finishes at once.
 */
package com.bravalia.juicedefender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

	@Test
	public void theLockShowsWhileVisibleAndItsClickDismissesTheKeyguard() {
		Application app = Host.prepare();
		PreferenceDatabase.putBoolean("lockvisible", true);
		ActivityController<Lock> lock = Robolectric.buildActivity(Lock.class).setup();
		assertFalse(lock.get().isFinishing());
		// Key code 4 is KEYCODE_BACK.
		assertTrue("keys are swallowed", lock.get().onKeyDown(4, null));

		lock.get().findViewById(R.id.Lock).performClick();
		assertFalse(PreferenceDatabase.getBoolean("lockvisible"));
		List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
		assertEquals("com.bravalia.action.KEYGUARD_DISMISSED", sent.get(sent.size() - 1).getAction());
		assertTrue(lock.get().isFinishing());

		// lockvisible is now false, so this new lock must finish straight away.
		ActivityController<Lock> cleared = Robolectric.buildActivity(Lock.class).setup();
		assertTrue(cleared.get().isFinishing());
	}
}
