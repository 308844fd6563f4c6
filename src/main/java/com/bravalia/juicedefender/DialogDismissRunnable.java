package com.bravalia.juicedefender;

import android.app.ProgressDialog;

/**
 * Closes the progress dialog once the new profile is applied and lays out its screen
 */
final class DialogDismissRunnable implements Runnable {
	private Main main;
	private ProgressDialog dialog;

	DialogDismissRunnable(Main main, ProgressDialog dialog) {
		this.main = main;
		this.dialog = dialog;
	}

	public final void run() {
		dialog.dismiss();
		main.setupContentView();
		main.refreshState();
	}
}
