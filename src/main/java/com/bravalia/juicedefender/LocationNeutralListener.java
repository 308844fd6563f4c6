/*
 * A click restores Main.pendingRestart to the value captured at construction and closes the dialog
 * without opening any settings.
 */
package com.bravalia.juicedefender;

import android.content.DialogInterface;

final class LocationNeutralListener implements DialogInterface.OnClickListener {
	private Main main;
	private final boolean oldRestart;

	LocationNeutralListener(Main main, boolean oldRestart) {
		this.main = main;
		this.oldRestart = oldRestart;
	}

	public final void onClick(DialogInterface dialog, int which) {
		main.pendingRestart = oldRestart;
		dialog.dismiss();
	}
}
