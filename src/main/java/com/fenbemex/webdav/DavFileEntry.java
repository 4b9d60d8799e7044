/*
 * Builds a file-list entry from one parsed WebDAV response, reading its href, modified date,
 * content type, resource type and content length. Each property is read in its own try block, so a
 * bad value falls back to a default instead of dropping the entry; only a failure while deriving
 * the name is rethrown. parseDate and parseContentLength turn the raw strings into numbers, and
 * isRemote decides directory status from the content type or the resource type.
 */
package com.fenbemex.webdav;

import app.util.DebugLog;
import app.util.PathUtils;
import app.util.UriUtils;

import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.http.RestUtil;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DavFileEntry extends FileInfoBase {

    /**
     * Used when the server gives no content type for a name without a trailing slash, and when
     * reading the type fails.
     */
    private final String defaultMime = "application/octet-stream";
    /**
     * Content type treated as a directory marker, both when it is assigned from a trailing-slash
     * name and when isRemote tests it.
     */
    private final String dirMime = "httpd/unix-directory";
    private String name, mimeType, resourceType;
    private long lastModified, length;

    public DavFileEntry(DavResponse response) {
        super();
        try {
            // A missing href becomes empty so that name extraction runs on a string instead of
            // null.
            if (response.href == null) {
                response.href = "";
            }
            name = UriUtils.getNameFromHref(response.href);
        } catch (Throwable e) {
            DebugLog.logErrorTag("WEBDAV", "2> " + e.toString());
            // Rethrown rather than defaulted because getName dereferences name.
            throw e;
        }
        try {
            long t = 0;
            DavPropStat propStat = response.getPropStat();
            // An empty last-modified value is passed as the string "0" rather than skipped, so it
            // still goes through parseDate and its fallback.
            t = parseDate(propStat == null ? null : (TextUtils.isEmpty(propStat.props.lastModified) ? "0" : propStat.props.lastModified));
            lastModified = t;
        } catch (Throwable e) {
            DebugLog.logErrorTag("WEBDAV", "3> " + e.toString());
            lastModified = 0;
        }
        try {
            String mime = null;
            DavPropStat propStat = response.getPropStat();
            mime = propStat == null ? null : propStat.props.contentType;
            if (mime == null) {
                // Without a server content type, a name ending in "/" gets the directory type and
                // any other name gets the binary default.
                mime = name.endsWith("/") ? dirMime : defaultMime;
            }
            mimeType = mime;
        } catch (Throwable e) {
            DebugLog.logErrorTag("WEBDAV", "4> " + e.toString());
            mimeType = defaultMime;
        }
        try {
            String type = null;
            DavPropStat propStat = response.getPropStat();
            type = propStat == null ? null : propStat.props.resourceType;
            resourceType = type;
        } catch (Throwable e) {
            // resourceType stays null here, so isRemote then relies on the content type alone.
            DebugLog.logErrorTag("WEBDAV", "5> " + e.toString());
        }
        try {
            long result = 0;
            // parseContentLength already returns -1 when the length is absent or not a number;
            // only an exception thrown outside it lands on 0.
            result = parseContentLength(response);
            length = result;
        } catch (Throwable e) {
            DebugLog.logErrorTag("WEBDAV", "6> " + e.toString());
            length = 0;
        }
    }

    /**
     * Returns -1 when there are no properties, when the length is missing (Long.parseLong rejects
     * null with NumberFormatException) or when the text is not numeric. For example, "1024" gives
     * 1024 and "abc" gives -1.
     */
    private static long parseContentLength(DavResponse response) {
        DavPropStat propStat = response.getPropStat();
        if (propStat != null && propStat.props != null) {
            try {
                return Long.parseLong(propStat.props.contentLength);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Tries each thread-local format in EditorView.dateFormats in order and keeps the first result
     * other than -1. A null input, an unparsed value or a result of zero or less is logged and
     * replaced by the current time, so the method never returns zero or a negative value.
     */
    public static long parseDate(final String dateValue) {
        long result = 0;
        if (dateValue != null) {
            for (ThreadLocal<SimpleDateFormat> dateLocal : EditorView.dateFormats) {
                // ThreadLocal gives each thread its own SimpleDateFormat, because that class is
                // not safe to share across threads.
                SimpleDateFormat dateFormat = dateLocal.get();
                result = RestUtil.parseDate(dateValue, dateFormat, false);
                if (result != -1) {
                    break;
                }
            }
        }
        if (result <= 0) {
            DebugLog.logErrorTag("ParseDate", "Unparseable date: \"" + dateValue + "\"");
            result = System.currentTimeMillis();
        }
        return result;
    }

    @Override
    public AtomicBoolean getBusy() {
        return null;
    }

    @Override
    public long getSize() {
        return lastModified;
    }

    @Override
    public long getExtraSize() {
        // Directories report zero here regardless of any length the server sent.
        if (isRemote()) {
            return 0;
        }
        return length;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getQuery() {
        return "";
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public String getName() {
        // Directory names end in "/", which is cut before PathUtils.getFileName takes the final
        // segment.
        String nm = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
        return PathUtils.getFileName(nm);
    }

    @Override
    public boolean isRemote() {
        // An entry counts as a directory when its content type equals the directory marker,
        // ignoring case, or when its resource type text contains "collection".
        if (dirMime.equalsIgnoreCase(mimeType)) {
            return true;
        }
        return resourceType != null && resourceType.contains("collection");
    }

    @Override
    public String getDetail() {
        return "";
    }
}
