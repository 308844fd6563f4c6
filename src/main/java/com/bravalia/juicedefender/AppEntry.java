package com.bravalia.juicedefender;

import android.graphics.drawable.Drawable;

/**
 * A launchable app in the apps list
 */
final class AppEntry {
	final CharSequence label;
	final String packageName;
	final Drawable icon;

	AppEntry(CharSequence label, String packageName, Drawable icon) {
		this.label = label;
		this.packageName = packageName;
		this.icon = icon;
	}
}
