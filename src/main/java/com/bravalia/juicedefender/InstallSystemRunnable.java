package com.bravalia.juicedefender;

/**
 * Brings the system copy of the app up to date
 */
final class InstallSystemRunnable implements Runnable {
	private Main main;

	InstallSystemRunnable(Main main) {
		this.main = main;
	}

	public final void run() {
		// The true argument is passed through unchanged.
		SystemSetup.updateSystemPackage(main, true);
	}
}
