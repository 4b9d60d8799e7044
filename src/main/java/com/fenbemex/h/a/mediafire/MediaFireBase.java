/*
 * Holds the shared date format that the entry and user classes parse API timestamps with.
 */
package com.fenbemex.h.a.mediafire;

import java.text.SimpleDateFormat;
import java.util.Locale;

abstract class MediaFireBase {

    protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

}
