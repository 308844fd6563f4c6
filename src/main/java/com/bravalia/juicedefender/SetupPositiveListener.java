/*
 * Dismisses the setup dialog first, then starts the system setup through the main form's
 * runSystemSetup.
 */
package com.bravalia.juicedefender;

import android.content.DialogInterface;

final class SetupPositiveListener implements DialogInterface.OnClickListener {
	private Main main;

	SetupPositiveListener(Main main) {
		this.main = main;
	}

	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		main.runSystemSetup();
	}
}
