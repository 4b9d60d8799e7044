package com.fenbemex.webdav;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The date forms WebDAV servers send in getlastmodified and creationdate: RFC 1123 first, then
 * ISO 8601 with and without milliseconds or zone, RFC 850 and asctime. One SimpleDateFormat per
 * thread each, since the class is not thread-safe.
 */
final class EditorView {
    static final List<ThreadLocal<SimpleDateFormat>> dateFormats = new ArrayList<ThreadLocal<SimpleDateFormat>>();

    static {
        for (final String pattern : new String[]{"EEE, dd MMM yyyy HH:mm:ss zzz", "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy"}) {
            dateFormats.add(ThreadLocal.withInitial(() -> new SimpleDateFormat(pattern, Locale.US)));
        }
    }
}
