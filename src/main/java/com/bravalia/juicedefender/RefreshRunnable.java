package com.bravalia.juicedefender;

/**
 * Scrolls the view that was just changed into sight
 */
final class RefreshRunnable implements Runnable {
	private Main main;

	RefreshRunnable(Main main) {
		this.main = main;
	}

	public final void run() {
		main.tabHost.scrollTabToView(main.pendingTab, main.pendingView);
	}
}
