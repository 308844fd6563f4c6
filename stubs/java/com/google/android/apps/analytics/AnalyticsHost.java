package com.google.android.apps.analytics;

import org.apache.http.HttpHost;

/**
 * Stand-in for the Google Analytics v1 SDK (served by no registry): the host the
 * events are sent to. It comes from the system property "analytics.host"
 * (host[:port]), this machine when unset.
 */
final class AnalyticsHost {
	static HttpHost host = HttpHost.create(System.getProperty("analytics.host", "localhost"));
}
