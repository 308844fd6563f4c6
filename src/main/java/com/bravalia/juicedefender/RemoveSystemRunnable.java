package com.bravalia.juicedefender;

/**
 * Removes the system package once the service has stopped
 */
final class RemoveSystemRunnable implements Runnable {
	private Main main;

	RemoveSystemRunnable(Main main) {
		this.main = main;
	}

	public final void run() {
		SystemSetup.removeSystemPackage();
		// Main finishes only after the removal call returns.
		main.finish();
	}
}
