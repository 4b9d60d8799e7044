package com.fenbemex.cloud.gdrive;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class DriveDates {
	/**
	 * Drive's RFC 3339 times in UTC with milliseconds, such as "2000-01-01T00:00:00.000Z", read
	 * from listings and written into uploads. SimpleDateFormat is not thread-safe, and this
	 * instance is shared.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);

	static {
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
}
