/*
 * Cancelling the dialog only asks Main to refresh its state; no preference or pendingRestart is
 * changed.
 */
package com.bravalia.juicedefender;

import android.content.DialogInterface;

final class HomeNetworkCancelListener implements DialogInterface.OnCancelListener {
	private Main main;

	HomeNetworkCancelListener(Main main) {
		this.main = main;
	}

	public final void onCancel(DialogInterface dialog) {
		main.refreshState();
	}
}
