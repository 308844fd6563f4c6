package com.google.android.apps.analytics;

/**
 * Stand-in for the Google Analytics v1 SDK (served by no registry): one tracked
 * page view or event.
 */
final class Event {
	/** id in the tracker's store */
	final long id;
	/** account id */
	final String accountId;
	/** random request number */
	final int requestNumber;
	/** visitor id and the time it was tracked, in seconds */
	final int visitorId;
	final long timestamp;
	/** category ("__##GOOGLEPAGEVIEW##__" for a page view), action or page, label, value */
	final String category;
	final String action;
	final String label;
	final int value;
	/** screen size */
	final int screenWidth;
	final int screenHeight;

	Event(long id, String account, int visitor, String category, String action, String label, int value, int width, int height) {
		this.id = id;
		accountId = account;
		requestNumber = (int) (Math.random() * 0x7fffffff);
		visitorId = visitor;
		timestamp = System.currentTimeMillis() / 1000;
		this.category = category;
		this.action = action;
		this.label = label;
		this.value = value;
		screenWidth = width;
		screenHeight = height;
	}
}
