package com.bravalia.juicedefender;

import com.bravalia.widgets.OnTabChangeListener;

/**
 * Remembers the selected tab and refreshes the main form
 */
final class TabChangeListener implements OnTabChangeListener {
	private Main main;

	TabChangeListener(Main main) {
		this.main = main;
	}

	public final void onTabSelected(int tab) {
		// Stored before the form refreshes.
		PreferenceDatabase.putInt("currenttab", tab);
		main.refreshState();
	}
}
