package com.fenbemex.http.lordalor.v;

import java.text.SimpleDateFormat;
import java.util.Locale;

abstract class HttpDates {

  /**
   * Shared formatter for the "modified" field; SimpleDateFormat is not thread-safe, so
   * RestUtil.parseDate parses with one formatter at a time.
   */
  protected static final SimpleDateFormat HTTP_DATE_FORMAT = new SimpleDateFormat(
      "EEE, dd MMM yyyy kk:mm:ss ZZZZZ", Locale.ENGLISH);

}
