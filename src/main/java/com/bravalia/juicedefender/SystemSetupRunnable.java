package com.bravalia.juicedefender;

/**
 * Installs the app as a system package
 */
final class SystemSetupRunnable implements Runnable {
	private Main main;

	SystemSetupRunnable(Main main) {
		this.main = main;
	}

	public final void run() {
		SystemSetup.installSystemPackage(main);
		main.updateViewsThread();
	}
}
