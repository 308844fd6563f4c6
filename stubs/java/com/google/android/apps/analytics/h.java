package com.google.android.apps.analytics;

/**
 * Stand-in for the Google Analytics v1 SDK (served by no registry): one tracked
 * page view or event.
 */
final class h {
	/** id in the tracker's store */
	final long a;
	/** account id */
	final String c;
	/** random request number */
	final int d;
	/** visitor id and the time it was tracked, in seconds */
	final int e;
	final long f;
	/** category ("__##GOOGLEPAGEVIEW##__" for a page view), action or page, label, value */
	final String i;
	final String j;
	final String k;
	final int l;
	/** screen size */
	final int m;
	final int n;

	h(long id, String account, int visitor, String category, String action, String label, int value, int width, int height) {
		a = id;
		c = account;
		d = (int) (Math.random() * 0x7fffffff);
		e = visitor;
		f = System.currentTimeMillis() / 1000;
		i = category;
		j = action;
		k = label;
		l = value;
		m = width;
		n = height;
	}
}
