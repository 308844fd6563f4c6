package com.bravalia.juicedefender;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Enabled while brightness control lays its overlay over the screen: the
 * package installer ignores taps on an obscured window, so an APK to install
 * comes here first, the overlay is taken down and the installer gets the APK.
 * When the installer returns, the overlay is brought back.
 */
public class InstallerFix extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sendBroadcast(new Intent("com.bravalia.juicedefender.action.DISABLE_BRIGHTNESS"));
		try {
			startActivityForResult(new Intent(Intent.ACTION_INSTALL_PACKAGE, getIntent().getData())
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), 0);
		} catch (Exception e) {
			App.logError(e);
			onActivityResult(0, RESULT_CANCELED, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		sendBroadcast(new Intent("com.bravalia.juicedefender.action.ENABLE_BRIGHTNESS"));
		finish();
	}
}
