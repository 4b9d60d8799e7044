package com.fenbemex.h.a.dropbox;

import java.text.SimpleDateFormat;
import java.util.Locale;

final class DropboxDateFormats {
	/**
	 * Dropbox writes times in UTC, such as "2000-01-01T00:00:00Z", sometimes with milliseconds.
	 * SimpleDateFormat is not thread-safe, and these instances are shared by every parse.
	 */
	static final SimpleDateFormat DATE_FORMAT_NO_FRACTION = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
	static final SimpleDateFormat DATE_FORMAT_FRACTION = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
}
