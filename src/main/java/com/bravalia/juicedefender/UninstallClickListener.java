package com.bravalia.juicedefender;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * Starts uninstalling a package and closes the activity
 */
final class UninstallClickListener implements OnClickListener {
	
	/** Main activity reference */
	private Main main;
	/** Package for app to uninstall */
	private final String packageName;
	
	UninstallClickListener(Main main, String packageName) {
		super();
		this.main = main;
		this.packageName = packageName;
	}
	
	@Override
	public final void onClick(View v) {
		main.startActivity(new Intent("android.intent.action.DELETE", Uri.parse("package:"+packageName)));
		main.finish();
	}

}
