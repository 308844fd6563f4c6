package com.bravalia.juicedefender;

/**
 * Detects the CPU governors and frequencies, then shows them on the UI thread
 */
final class CpuSetupRunnable implements Runnable {
	private Main main;
	private boolean detected = false;

	CpuSetupRunnable(Main main) {
		this.main = main;
	}

	public final void run() {
		if (!detected) {
			SystemSetup.setupCpuGovernors();
			detected = true;
			main.runOnUiThread(this);
		} else {
			main.updateCpuControls();
			main.refreshState();
		}
	}
}
