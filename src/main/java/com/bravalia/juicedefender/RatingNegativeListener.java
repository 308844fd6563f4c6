/*
 * A click stores the rating flag as true and closes the dialog, opening nothing else.
 */
package com.bravalia.juicedefender;

import android.content.DialogInterface;

final class RatingNegativeListener implements DialogInterface.OnClickListener {
	RatingNegativeListener() {
	}

	public final void onClick(DialogInterface dialog, int which) {
		PreferenceDatabase.putBoolean("rating", true);
		dialog.dismiss();
	}
}
