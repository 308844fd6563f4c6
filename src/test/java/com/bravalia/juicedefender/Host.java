package com.bravalia.juicedefender;

import android.app.Application;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The device state Robolectric's host lacks, set before a test or a run.
 */
final class Host {
	private Host() {
	}

	static Application prepare() {
		Application app = RuntimeEnvironment.getApplication();
		// what a new process starts with
		App.edition = 1;
		App.clearServiceActive();
		// a device always has a sticky battery broadcast
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
		return app;
	}

	/** Lets the main looper and the controller thread work for a while, the clock going on as it would */
	static void run(long millis) throws InterruptedException {
		// Real sleeps in 50 ms steps let the controller thread run alongside the looper.
		for (long t = 0; t < millis; t += 50) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		// Runs whatever is still due.
		ShadowLooper.idleMainLooper();
	}
}
