/*
 * Dialog click listener that dismisses the dialog whichever button was pressed.
 */
package com.bravalia.juicedefender;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
	DismissDialogListener() {
	}

	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
