/*
 * When clicked, this sends a view intent for the app's market URI through Main and then finishes
 * Main.
 */
package com.bravalia.juicedefender;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * Opens JuiceDefender's market page and closes the activity
 */
final class CrackClickListener implements OnClickListener {
	private Main main;

	CrackClickListener(Main main) {
		this.main = main;
	}

	@Override
	public final void onClick(View v) {
		// If no activity handles the market URI, the error is only printed, so finish still runs
		// and Main closes either way.
		try {
			main.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bravalia.juicedefender")));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		main.finish();
	}
}
