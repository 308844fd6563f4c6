/*
 * Opens Main and then finishes at once, so this activity only forwards the launch; a failure to
 * start Main is reported through App.
 */
package com.bravalia.juicedefender;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts the main application as an activity.
 *
 */
public class LauncherUltimate extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			startActivity(new Intent(this, Main.class));
		} catch (Exception e) {
			App.reportException(this, e);
		}
		finish();
    }
}
