/*
 * Dismisses the setup dialog and refreshes the main form's state without running the system setup.
 */
package com.bravalia.juicedefender;

import android.content.DialogInterface;

final class SetupNeutralListener implements DialogInterface.OnClickListener {
	private Main main;

	SetupNeutralListener(Main main) {
		this.main = main;
	}

	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		main.refreshState();
	}
}
