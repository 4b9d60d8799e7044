/*
 * Wraps one HTTP response: its status, headers, cookies, media type and a body stream that can be
 * read only once. Body readers (readBody, getJson, getJsonArray, getXmlRoot) each go through
 * getStream to check that a body is there and then drain bodyStream, so only the first of them
 * sees the content. isError reads a failed body into responseBody and calls the failure listener.
 * toException later logs that text and turns the status code into an exception.
 */
package com.fenbemex.http;

import android.text.TextUtils;

import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.StreamUtils;
import app.util.UriUtils;
import app.util.XmlUtils;

import com.fenbemex.fileio.Thumbnail;
import com.fenbemex.webdav.DavFileEntry;
import com.fenbemex.stream.server.web.engine.http.core.content.ContentDispositionPatterns;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import errors.AuthException2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import okhttp3.Cookie;
import okhttp3.Headers;
import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class HttpResponse2 {
    public InputStream bodyStream;
    protected List<Cookie> cookies;
    protected Headers headers;
    MediaType mediaType;
    HttpBase.Task failureListener;
    /**
     * Stays -1 until set. -1/100 is 0, so isError treats an unset status as a failure.
     */
    public int statusCode = -1;
    /**
     * Filled by isError for non-2xx responses and logged by toException.
     */
    public String responseBody = "";

    public final JSONObject getJsonObject(String key) throws JSONException {
        return getJson().getJSONObject(key);
    }

    public final boolean isError() {
        // Integer division: 204/100 = 2 is success, while 199/100 = 1 and 304/100 = 3 are errors.
        boolean isError = statusCode / 100 != 2;
        if (isError) {
            try {
                // Drains bodyStream. A read failure is ignored and leaves responseBody at its last
                // value.
                responseBody = readBody();
            } catch (Exception e) {
            }
            if (failureListener != null) {
                failureListener.run();
            }
        }
        return isError;
    }

    /**
     * Builds a new Thumbnail around the same bodyStream on each call and fills in media type,
     * charset, length, modification time and file name from the headers. It returns null when
     * there is no body. On any failure it closes bodyStream and returns null.
     */
    public final Thumbnail getStream() {
        if (bodyStream == null) {
            return null;
        }
        try {
            Thumbnail s = new Thumbnail(bodyStream);
            s.failureListener = failureListener != null ? failureListener::run : null;
            if (mediaType != null) {
                s.mediaType = mediaType.toString();
                // Passing null as the default makes charset null when the Content-Type has no
                // charset parameter.
                Charset charset = mediaType.charset((Charset) null);
                s.charsetName = charset != null ? charset.displayName() : null;
            }
            String contentLen = getHeader("Content-Length");
            // Only digit strings are parsed; a missing header gives "" and is skipped. A digit
            // string too long for a long throws, and the outer catch then returns null.
            if (!TextUtils.isEmpty(contentLen) && TextUtils.isDigitsOnly(contentLen)) {
                s.contentLength = Long.parseLong(contentLen);
            }
            // Last-Modified takes priority. Date is used only when Last-Modified is missing. A
            // parse failure is logged and leaves lastModified unset.
            String modified = getHeader("Last-Modified");
            if (!TextUtils.isEmpty(modified)) {
                try {
                    s.lastModified = DavFileEntry.parseDate(modified);
                } catch (Throwable e2) {
                    DebugLog.logError("Response", "MODIFIED", (modified + " > " + PathUtils.getErrorMessage(e2)));
                }
            } else {
                modified = getHeader("Date");
                if (!TextUtils.isEmpty(modified)) {
                    try {
                        s.lastModified = DavFileEntry.parseDate(modified);
                    } catch (Throwable e3) {
                        DebugLog.logError("Response", "DATE", (modified + " > " + PathUtils.getErrorMessage(e3)));
                    }
                }
            }
            // The variable modified is reused to hold the Content-Disposition value. OkHttp
            // Headers.get matches names case-insensitively.
            modified = getHeader("content-disposition");
            if (!TextUtils.isEmpty(modified)) {
                Matcher headerMatcher = ContentDispositionPatterns.HEADER_PATTERN.matcher(modified);
                if (headerMatcher.matches()) {
                    // Only the first parameter found in HEADER_PATTERN group 2 is checked, and it
                    // becomes the file name only when it is name or filename.
                    Matcher matcher = ContentDispositionPatterns.PARAMETER_PATTERN.matcher(headerMatcher.group(2));
                    if (matcher.find()) {
                        String parameter = matcher.group(1);
                        if ("name".equalsIgnoreCase(parameter) || "filename".equalsIgnoreCase(parameter)) {
                            s.fileName = matcher.group(2);
                        }
                    }
                } else if (modified.contains("=")) {
                    try {
                        s.fileName = modified.split("=")[1];
                        if (s.fileName.startsWith("\"")) {
                            s.fileName = s.fileName.substring(1);
                        }
                        if (s.fileName.endsWith("\"")) {
                            s.fileName = s.fileName.substring(0, s.fileName.length() - 1);
                        }
                    } catch (Throwable e4) {
                        s.fileName = null;
                    }
                }
            }
            return s;
        } catch (Throwable e5) {
            CommonUtils.closeQuietly(bodyStream);
            DebugLog.logError("Response", "Body stream closed!");
            return null;
        }
    }

    public final Thumbnail getThumbnail() {
        return getStream();
    }

    public final JSONObject asJson() {
        return getJson();
    }

    public final String asString() throws IOException {
        return readBody();
    }

    /**
     * Returns "" rather than null for a missing header or an empty name, so callers test the
     * result with TextUtils.isEmpty.
     */
    public final String getHeader(String name) {
        if (headers != null && !TextUtils.isEmpty(name)) {
            String value = headers.get(name);
            return value == null ? "" : value;
        }
        return "";
    }

    /**
     * Checked IOException and JSONException escape unchecked, so this signature declares none.
     */
    public final JSONObject getJson() {
        try {
            return new JSONObject(readBody());
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    public final Cookie getCookie(String name) {
        if (cookies != null && !TextUtils.isEmpty(name)) {
            for (Cookie c : cookies) {
                // The name is compared case-insensitively and the first matching cookie wins.
                if (name.equalsIgnoreCase(c.name())) {
                    return c;
                }
            }
        }
        return null;
    }

    public final JSONArray getJsonArray() throws IOException, JSONException {
        return new JSONArray(readBody());
    }

    public final String readBody() throws IOException {
        // getStream is called only to test for a body; its Thumbnail is discarded. The text is
        // read from bodyStream with an 8192-char buffer and trimmed. No body gives "".
        return getStream() != null ? StreamUtils.readTextBuffered(bodyStream, 8192).trim() : "";
    }

    /**
     * Returns the root element of the parsed body. On a parse failure bodyStream is closed and
     * null is returned.
     */
    public final Element getXmlRoot() {
        if (getStream() != null) {
            try {
                Document d = XmlUtils.parseXml(bodyStream);
                if (d != null) {
                    return d.getDocumentElement();
                }
            } catch (Throwable e) {
                CommonUtils.closeQuietly(bodyStream);
            }
        }
        return null;
    }

    /**
     * Builds the exception to raise for this status after logging the code with an abbreviated
     * responseBody. 401 and 403 become AuthException2, and every other code becomes a plain
     * Exception.
     */
    public final Exception toException() {
        String msg;
        try {
            DebugLog.logError("Response", this.statusCode + ": " + UriUtils.abbreviate(responseBody));
        } catch (Exception e) {
        }
        switch (this.statusCode) {
            case 204:
                msg = this.statusCode + ": No content.";
                break;
            case 301:
            case 302:
            case 303:
            case 307:
                msg = this.statusCode + ": Not following redirect.";
                break;
            case 308:
                msg = this.statusCode + ": Resume incomplete.";
                break;
            case 400:
                msg = this.statusCode + ": Bad request. You can't do that.";
                break;
            case 401:
                return new AuthException2(this.statusCode + ": Unauthorized. Please log in again.");
            case 403:
                return new AuthException2(this.statusCode + ": Forbidden. Please log in again.");
            case 404:
                msg = this.statusCode + ": Resource not found.";
                break;
            case 406:
                msg = this.statusCode + ": No acceptable.";
                break;
            case 408:
                msg = this.statusCode + ": Request timeout.";
                break;
            case 500:
                msg = this.statusCode + ": Problem on the server.";
                break;
            case 503:
                msg = this.statusCode + ": " + ResourceHelper.getText(R.string.try_again);
                break;
            default:
                // Unlisted codes get a generic text, for example 418 gives "Response failure
                // (418).". Locale.US keeps the number's digits ASCII.
                msg = String.format(Locale.US, "Response failure (%d).", new Object[]{Integer.valueOf(this.statusCode)});
                break;
        }
        return new Exception(msg);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        // The cast to T is erased at run time, so a checked throwable is thrown without being
        // declared. The RuntimeException return type lets callers write throw
        // rethrowUnchecked(...).
        throw (T) th;
    }
}
