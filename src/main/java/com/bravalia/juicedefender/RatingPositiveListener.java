/*
 * A click stores the rating flag, closes the dialog and opens the app's market page from Main.
 */
package com.bravalia.juicedefender;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class RatingPositiveListener implements DialogInterface.OnClickListener {
	private Main main;

	RatingPositiveListener(Main main) {
		this.main = main;
	}

	public final void onClick(DialogInterface dialog, int which) {
		PreferenceDatabase.putBoolean("rating", true);
		dialog.dismiss();
		try {
			main.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bravalia.juicedefender")));
			// Tracking runs only after startActivity returns; when no market handler exists, the
			// exception skips it, but the flag stays set.
			App.trackPage("rating");
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
