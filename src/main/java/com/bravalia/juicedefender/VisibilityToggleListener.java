/*
 * Click listener that flips the clicked view between VISIBLE and GONE, ignoring clicks while the
 * shared Main activity's showHelp flag is set.
 */
package com.bravalia.juicedefender;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * Toggles visibility of views
 * 
 */
final class VisibilityToggleListener implements OnClickListener {
	
	/** parent activity */
	private Main main;
	
	VisibilityToggleListener(Main main) {
		super();
		this.main = main;
	}

	@Override
	public final void onClick(View v) {
		if (main.showHelp) return;
		// GONE, not INVISIBLE, so a hidden view frees its layout space.
		v.setVisibility(v.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE);
	}

}
