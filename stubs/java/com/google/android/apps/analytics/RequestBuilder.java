package com.google.android.apps.analytics;

import java.util.Locale;

/**
 * Stand-in for the Google Analytics v1 SDK (served by no registry): builds the
 * page-view request and the cookie string.
 */
final class RequestBuilder {
	static String pageViewPath(Event event, String accountId) {
		Locale locale = Locale.getDefault();
		return new StringBuilder("/__utm.gif?utmwv=4.3&utmn=").append(event.requestNumber)
				.append("&utmcs=UTF-8")
				.append(String.format("&utmsr=%dx%d", event.screenWidth, event.screenHeight))
				.append(String.format("&utmul=%s-%s", locale.getLanguage(), locale.getCountry()))
				.append("&utmp=").append(event.action)
				.append("&utmac=").append(accountId)
				.append("&utmcc=").append(cookie(event, accountId)).toString();
	}

	static String cookie(Event event, String accountId) {
		return "__utma%3D1." + event.visitorId + "." + event.timestamp + "." + event.timestamp + "." + event.timestamp + ".1%3B";
	}
}
