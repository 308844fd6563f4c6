/*
 * Cancelling the dialog restores Main.pendingRestart to the value captured at construction, so the
 * dialog leaves no pending restart behind.
 */
package com.bravalia.juicedefender;

import android.content.DialogInterface;

final class LocationCancelListener implements DialogInterface.OnCancelListener {
	private Main main;
	private final boolean oldRestart;

	LocationCancelListener(Main main, boolean oldRestart) {
		this.main = main;
		this.oldRestart = oldRestart;
	}

	public final void onCancel(DialogInterface dialog) {
		main.pendingRestart = oldRestart;
	}
}
