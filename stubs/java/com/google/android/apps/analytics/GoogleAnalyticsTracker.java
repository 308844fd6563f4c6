package com.google.android.apps.analytics;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Analytics v1 SDK's tracker (served by no registry):
 * keeps the tracked page views and events until the project's DispatcherThread
 * has sent them.
 */
public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	/**
	 * Events are kept only in this list and are lost with the process; the SDK keeps them in a
	 * database.
	 */
	private final List<Event> events = new ArrayList<Event>();
	private String accountId;
	private DispatcherThread dispatcher;
	private boolean dispatching;
	private long lastId;
	private int visitor;
	private int width;
	private int height;

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public synchronized void start(String accountId, Context context) {
		stop();
		this.accountId = accountId;
		visitor = (int) (Math.random() * 0x7fffffff);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		dispatcher = new DispatcherThread(new TrackerHandler(this, context.getMainLooper()), accountId,
				"GoogleAnalytics/1.0 (Linux; U; Android " + Build.VERSION.RELEASE + ")");
		dispatcher.start();
	}

	public synchronized void trackPageView(String page) {
		events.add(new Event(++lastId, accountId, visitor, "__##GOOGLEPAGEVIEW##__", page, null, -1, width, height));
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		events.add(new Event(++lastId, accountId, visitor, category, action, label, value, width, height));
	}

	/** Dispatches the kept events */
	public synchronized void dispatch() {
		if (dispatcher == null || dispatching || events.isEmpty())
			return;
		dispatching = true;
		final DispatcherThread target = dispatcher;
		final Event[] pending = events.toArray(new Event[events.size()]);
		// runs on the dispatcher's looper, once it is prepared
		new Handler(target.getLooper()).post(new Runnable() {
			public void run() {
				target.dispatch(pending);
			}
		});
	}

	/** A dispatch has finished */
	synchronized void dispatchFinished() {
		dispatching = false;
	}

	/** The event with this id was sent */
	synchronized void eventSent(long id) {
		for (int i = 0; i < events.size(); i++) {
			if (events.get(i).id == id) {
				events.remove(i);
				break;
			}
		}
	}

	/** Stops dispatching, letting a dispatch under way finish */
	public synchronized void stop() {
		if (dispatcher != null) {
			dispatcher.quitSafely();
			try {
				dispatcher.join(2000);
			} catch (InterruptedException e) {
			}
		}
		dispatcher = null;
		dispatching = false;
	}
}
