/*
 * Holds the one shared date pattern used to parse entry timestamps to the millisecond.
 */
package com.fenbemex.hubic;

import java.text.SimpleDateFormat;
import java.util.Locale;

final class HubicDateFormats {
	protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
}
