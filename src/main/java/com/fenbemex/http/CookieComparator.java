package com.fenbemex.http;

import java.util.Comparator;

import okhttp3.Cookie;

/**
 * Orders the cookies of HttpBase's jar so that two cookies with the same name, domain and path
 * count as the same one: a newer one replaces the older.
 */
final class CookieComparator implements Comparator<Cookie> {

	@Override
	public int compare(Cookie a, Cookie b) {
		int c = a.name().compareTo(b.name());
		if (c == 0) {
			c = a.domain().compareToIgnoreCase(b.domain());
		}
		if (c == 0) {
			c = a.path().compareTo(b.path());
		}
		return c;
	}
}
