/*
 * Dialog button handler that logs the action, opens a feedback email to the support address with
 * the subject "[LOG] JuiceDefender", closes the dialog and records a "log" page view.
 */
package com.bravalia.juicedefender;

import android.content.DialogInterface;

final class DebugLogDialogListener implements DialogInterface.OnClickListener {
	private Main main;

	DebugLogDialogListener(Main main) {
		this.main = main;
	}

	public final void onClick(DialogInterface dialog, int which) {
		PreferenceDatabase.logInfo("JuiceDefender.Main", "Debug log sent to the developer");
		App.sendFeedbackEmail(main, main.getString(R.string.support_mail), "[LOG] JuiceDefender", "", "", false);
		dialog.dismiss();
		App.trackPage("log");
	}
}
