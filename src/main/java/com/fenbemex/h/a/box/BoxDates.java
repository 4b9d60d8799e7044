/*
 * Holds the one timestamp pattern that BoxItem and BoxUser use to parse Box dates.
 */
package com.fenbemex.h.a.box;

import java.text.SimpleDateFormat;
import java.util.Locale;

final class BoxDates
{
  protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH);
}
