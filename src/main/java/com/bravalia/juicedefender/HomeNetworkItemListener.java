/*
 * Each pick marks Main for a restart, closes the dialog and refreshes Main, so the stored choice
 * shows at once.
 */
package com.bravalia.juicedefender;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Stores the home network picked from the list, the first item being "anywhere"
 */
final class HomeNetworkItemListener implements DialogInterface.OnClickListener {
	private Main main;
	private ArrayList<String> networks;

	HomeNetworkItemListener(Main main, ArrayList<String> networks) {
		this.main = main;
		this.networks = networks;
	}

	public final void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			PreferenceDatabase.putBoolean("timeouthomeenabled", false);
		} else {
			// The index matches the dialog's item, so picking item 2 stores networks.get(2); entry
			// 0 is never read.
			PreferenceDatabase.putString("timeouthomenetwork", networks.get(which));
			PreferenceDatabase.putBoolean("timeouthomeenabled", true);
		}
		main.pendingRestart = true;
		dialog.dismiss();
		main.refreshState();
	}
}
