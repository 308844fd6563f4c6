package com.bravalia.juicedefender;

import android.content.Context;

/**
 * Stand-in for the Android Market licensing library's checker: the licence
 * server cannot be had, so every check is refused (never the licensed code 5).
 */
final class LicenseWorker {
	/** The code LicenseChecker itself gives an unlicensed copy */
	static final int NOT_LICENSED = 3;

	LicenseWorker(Context context, String publicKey, LicensePolicy policy, String deviceId) {
	}

	final void checkAccess(ValueCallback callback) {
		callback.onValueChanged(NOT_LICENSED);
	}

	final void onDestroy() {
	}
}
