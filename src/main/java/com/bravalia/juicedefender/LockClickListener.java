package com.bravalia.juicedefender;

import android.content.Intent;
import android.view.View;

/**
 * Dismisses the lock screen: the service takes it as the screen coming on
 */
final class LockClickListener implements View.OnClickListener {
	private Lock lock;

	LockClickListener(Lock lock) {
		this.lock = lock;
	}

	public final void onClick(View v) {
		PreferenceDatabase.putBoolean("lockvisible", false);
		lock.sendBroadcast(new Intent("com.bravalia.action.KEYGUARD_DISMISSED"));
		lock.finish();
	}
}
