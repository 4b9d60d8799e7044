/*
 * Holds the English-locale date pattern that MeoFileItem uses to parse modified timestamps.
 */
package com.fenbemex.h.a.meocloud;

import java.text.SimpleDateFormat;
import java.util.Locale;

abstract class DateFormats {

	protected final static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss ZZZZZ", Locale.ENGLISH);

}
