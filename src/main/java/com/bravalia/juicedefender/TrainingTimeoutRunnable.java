package com.bravalia.juicedefender;

/**
 * Closes the training dialog when nobody answers it
 */
final class TrainingTimeoutRunnable implements Runnable {
	private AppTraining activity;

	TrainingTimeoutRunnable(AppTraining activity) {
		this.activity = activity;
	}

	public final void run() {
		// Finishing is all the timeout does; no mode is chosen here.
		activity.finish();
	}
}
