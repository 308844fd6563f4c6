/*
 * A click marks Main for restart and closes the dialog before starting the settings activity.
 */
package com.bravalia.juicedefender;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Opens the location source settings so that wireless networks can be enabled
 */
final class LocationSettingsListener implements DialogInterface.OnClickListener {
	private Main main;

	LocationSettingsListener(Main main) {
		this.main = main;
	}

	public final void onClick(DialogInterface dialog, int which) {
		main.pendingRestart = true;
		dialog.dismiss();
		// If no activity handles the settings intent, the error is only printed; pendingRestart
		// stays true and the dialog is already gone.
		try {
			main.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
