package com.bravalia.juicedefender;

import android.content.Context;

/**
 * Stand-in for the Android Market licensing library's policy, which the worker
 * would consult; the stand-in worker refuses without it.
 */
final class LicensePolicy {
	LicensePolicy(Context context, Semicolon obfuscator) {
	}
}
