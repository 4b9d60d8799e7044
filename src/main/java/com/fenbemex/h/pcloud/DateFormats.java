/*
 * Holds one shared English-locale date pattern that the pcloud classes pass to RestUtil.parseDate
 * when reading metadata timestamps.
 */
package com.fenbemex.h.pcloud;

import java.text.SimpleDateFormat;
import java.util.Locale;

abstract class DateFormats {

    protected static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            "EEE, dd MMM yyyy kk:mm:ss ZZZZZ", Locale.ENGLISH);
}
