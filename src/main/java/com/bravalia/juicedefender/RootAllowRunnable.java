package com.bravalia.juicedefender;

/**
 * Asks for root: allowed when a root command runs
 */
final class RootAllowRunnable implements Runnable {
	private Main main;

	RootAllowRunnable(Main main) {
		this.main = main;
	}

	public final void run() {
		PreferenceDatabase.putBoolean("allowroot", DeviceUtil.execAsRoot("id") == 0);
		PreferenceDatabase.putBoolean("rootagain", false);
		main.updateViewsThread();
	}
}
