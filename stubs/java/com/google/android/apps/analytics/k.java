package com.google.android.apps.analytics;

import java.util.Locale;

/**
 * Stand-in for the Google Analytics v1 SDK (served by no registry): builds the
 * page-view request and the cookie string.
 */
final class k {
	static String a(h event, String accountId) {
		Locale locale = Locale.getDefault();
		return new StringBuilder("/__utm.gif?utmwv=4.3&utmn=").append(event.d)
				.append("&utmcs=UTF-8")
				.append(String.format("&utmsr=%dx%d", event.m, event.n))
				.append(String.format("&utmul=%s-%s", locale.getLanguage(), locale.getCountry()))
				.append("&utmp=").append(event.j)
				.append("&utmac=").append(accountId)
				.append("&utmcc=").append(b(event, accountId)).toString();
	}

	static String b(h event, String accountId) {
		return "__utma%3D1." + event.e + "." + event.f + "." + event.f + "." + event.f + ".1%3B";
	}
}
