/*
 * Holds the shared English-locale pattern used to parse item modification timestamps.
 */
package com.fenbemex.h.idrive;

import java.text.SimpleDateFormat;
import java.util.Locale;

abstract class DateFormats {

	protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);

}
