/*
 * Holds the single shared formatter used to parse item timestamps ending in a literal Z.
 */
package com.fenbemex.h.onedrive;

import java.text.SimpleDateFormat;
import java.util.Locale;

abstract class DateFormats {
	static final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
}
