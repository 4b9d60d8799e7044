package com.fenbemex.fourshared;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class FourSharedFormats {
	/**
	 * The "modified" time of 4shared's JSON (also served to 4Sync), with milliseconds and a zone
	 * offset, such as "2000-01-01T00:00:00.000+02:00". SimpleDateFormat is not thread-safe, and
	 * this instance is shared by every parse.
	 */
	public static final SimpleDateFormat MODIFIED_DATE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH);
}
