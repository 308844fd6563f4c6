/*
 * Runs SystemSetup.installAospHelper for the main form, then has the form update its views.
 */
package com.bravalia.juicedefender;

/**
 * Installs the 3G helper
 */
final class Setup3gRunnable implements Runnable {
	private Main main;

	Setup3gRunnable(Main main) {
		this.main = main;
	}

	public final void run() {
		SystemSetup.installAospHelper(main);
		main.updateViewsThread();
	}
}
