/*
 * Serves device storage over HTTP. Each request enters serve, which checks a fixed Authorization
 * header value. POST and PUT bodies then go either to the JSON action dispatcher or to upload
 * handling. Other requests try the /mix/ API, then themed static assets, then the file system,
 * where a directory yields an HTML listing and a file yields a full or ranged byte stream. The
 * HTML page template is loaded by the constructor into a static field shared by all instances.
 * listFiles registers pending thumbnail sources that a later /mix/thumb request consumes, so a
 * thumbnail can only be fetched after a listing and only once.
 */
package com.fenbemex.stream.server;

import app.util.AppUtils;
import app.util.Architecture;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.FileItemComparator;
import app.util.HashUtils;
import app.util.ImageUtils;
import app.util.MimeTypes;
import app.util.PathUtils;
import app.util.StreamUtils;
import app.util.UriUtils;

import android.text.TextUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.MediaNotifier;
import com.fenbemex.NavigationHub;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileio.Thumbnail;
import com.fenbemex.stream.server.web.engine.http.core.BaseHttpServer;
import com.fenbemex.stream.server.web.engine.http.core.response.Response;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Storages;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.SSLServerSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import security.tls.TlsSockets;

final public class HttpServer extends BaseHttpServer {
    private static final String TAG = "WebServer";
    /**
     * Static, so every constructor call overwrites it for all instances. serveDirectory passes it
     * to String.format with three arguments (HTML-encoded URI, footer, listing HTML), so after
     * label substitution it must still hold matching format specifiers.
     */
    private static String pageTemplate;

    /**
     * Always set to true by the constructor, so the header and parameter dump in serve never runs.
     */
    private final boolean quiet;
    /**
     * Prefix joined with the request URI to form both the upload target and the file-system lookup
     * path.
     */
    private final String rootPath;
    /**
     * Compared verbatim with the request's Authorization header; when null or empty, serve skips
     * the check entirely.
     */
    private String authorization;
    /**
     * Static and unsynchronized. listFiles clears and refills it, and the thumb API case removes
     * entries by id. Entries therefore live only from one listing until either the next listing or
     * their first fetch.
     */
    private static Map<Long, ThumbSource> pendingThumbs = new LinkedHashMap<Long, ThumbSource>();

    /**
     * Holds the path and key needed to render one thumbnail later; listFiles fills thumbKey with
     * the item's extension.
     */
    final class ThumbSource {
        String path, thumbKey;

        ThumbSource(String path, String thumbKey) {
            this.path = path;
            this.thumbKey = thumbKey;
        }
    }

    /**
     * When secure is set, the default socket factory is replaced by an SSL one built from the
     * TlsSockets key store and key managers; any failure there aborts construction with
     * IllegalStateException. A failure while loading the template is only logged, leaving
     * pageTemplate at whatever it held when the exception occurred.
     */
    public HttpServer(final String hoName, int port, String rootDir, String authorization, boolean secure) {
        super(hoName, port);
        this.rootPath = rootDir;
        this.quiet = true;
        this.authorization = authorization;
        if (secure) {
            try {
                SSLServerSocketFactory sslFactory = CommonUtils.createSslServerSocketFactory(TlsSockets.getKeyStore(),
                        TlsSockets.getKeyManagers());
                this.serverSocketFactory = new SecureFactory(sslFactory);
            } catch (Exception e) {
                DebugLog.logErrorException(TAG, e);
                throw new IllegalStateException(e);
            }
        }
        try {
            pageTemplate = StreamUtils.readTextBuffered(Theme.openThemeStream("server/index.htm"), 8192);
            // replaceFirst treats its pattern as a regex and its replacement as a replacement
            // string, so only the first occurrence of each label is filled, and a label text
            // containing '$' or '\' would be read as a group reference or escape.
            pageTemplate = pageTemplate.replaceFirst("\\$l:device", Architecture.getName());
            pageTemplate = pageTemplate.replaceFirst("\\$l:files", ResourceHelper.getText(R.string.media_all));
            pageTemplate = pageTemplate.replaceFirst("\\$l:audio", ResourceHelper.getText(R.string.media_audio));
            pageTemplate = pageTemplate.replaceFirst("\\$l:image", ResourceHelper.getText(R.string.media_image));
            pageTemplate = pageTemplate.replaceFirst("\\$l:video", ResourceHelper.getText(R.string.media_video));
            pageTemplate = pageTemplate.replaceFirst("\\$l:archive", ResourceHelper.getText(R.string.media_archive));
            pageTemplate = pageTemplate.replaceFirst("\\$l:document", ResourceHelper.getText(R.string.media_document));
            pageTemplate = pageTemplate.replaceFirst("\\$l:app", ResourceHelper.getText(R.string.media_app));
            pageTemplate = pageTemplate.replaceFirst("\\$l:settings", ResourceHelper.getText(R.string.settings));
            pageTemplate = pageTemplate.replaceFirst("\\$l:upload", ResourceHelper.getText(R.string.upload));
        } catch (Exception e) {
            DebugLog.logErrorException(TAG, e);
        }
    }

    /**
     * Both response helpers add Accept-Ranges so clients know they may send Range requests, which
     * serveFile honours for non-zero starts.
     */
    private static Response newStreamResponse(int code, String mimeType, InputStream bytes, long size) {
        Response res = Response.create(code, mimeType, bytes, size);
        res.addHeader("Accept-Ranges", "bytes"); // Announce that the file server accepts partial content requests
        return res;
    }

    private static Response newTextResponse(int code, String mimeType, String text) {
        Response res = Response.create(code, mimeType, text);
        res.addHeader("Accept-Ranges", "bytes"); // Announce that the file server accepts partial content requests
        return res;
    }

    /**
     * Returns 404 for a null file. Otherwise the ETag is the hex hash of resolved path plus size
     * plus extraSize, so it changes whenever either size field changes. The length comes from
     * extraSize, and the response is either a 206 slice, a 416, a 304 or a full 200 stream. Any
     * exception while opening or building the response yields 403.
     */
    static Response serveFile(FileInfo file, String headerRange, String headerIfNoneMatch) {
        if (file == null) {
            return Response.create(404, "text/plain", null, 0);
        }

        // Defaults describe the whole file: start 0, and end -1 meaning "to the last byte".
        long start = 0, end = -1, pendingSize = -1;

        String eTag = Integer.toHexString(HashUtils.javaHash(file.getResolvedPath() + file.size + file.extraSize));
        int maxPar = file.provider.getMaxParallelUploads();

        // extraSize is treated as the content length; zero or negative means unknown and becomes
        // -1.
        pendingSize = file.extraSize <= 0 ? -1 : file.extraSize;

        try {
            // Only a single "start-end" range is parsed. "bytes=100-199" gives start 100 and end
            // 199, and "bytes=100-" leaves end at -1. A suffix form like "bytes=-500" has the dash
            // at index 0, so it is not parsed and the full file is served. A non-numeric start
            // resets start to 0.
            if (null != headerRange && headerRange.startsWith("bytes=")) {
                headerRange = headerRange.substring("bytes=".length());
                int minus = headerRange.indexOf('-');
                if (minus > 0) {
                    try {
                        start = Long.parseLong(headerRange.substring(0, minus));
                        try {
                            end = Long.parseLong(headerRange.substring(minus + 1));
                        } catch (NumberFormatException ignored) {
                            // open-ended range: end stays -1
                        }
                    } catch (NumberFormatException ignore) {
                        start = 0;
                    }
                }
            }

            long newLen = pendingSize;
            // Only a start above zero produces partial content. "bytes=0-99" falls through to a
            // full 200 response, as does any header not beginning with "bytes=".
            if (null != headerRange && start > 0) {
                // A start at or past the length gets 416 with "bytes 0-0/length". When the length
                // is unknown (-1), every positive start lands here.
                if (start >= newLen) {
                    Response res = newStreamResponse(416, "text/plain", null, 0);
                    res.addHeader("Content-Range", "bytes 0-0/" + newLen);
                    res.addHeader("Content-disposition", "attachment; filename="
                            + UriUtils.encodeFileName(file.getName()));
                    res.addHeader("ETag", eTag);
                    return res;
                } else {
                    // Clamps the end to the last byte. With length 1000, "bytes=500-" or
                    // "bytes=500-2000" both give end 999, dataLen 500 and Content-Range "bytes
                    // 500-999/1000".
                    if (end < 0 || end >= newLen) {
                        end = newLen - 1;
                    }
                    long dataLen = end - start + 1;
                    // An end below the start, such as "bytes=500-100", gives a negative length
                    // that is clamped to 0, while Content-Range still reports "500-100".
                    if (dataLen < 0) {
                        dataLen = 0;
                    }
                    Response res = newStreamResponse(206, "application/octet-stream",
                            file.openStream(start), dataLen);
                    res.addHeader("Content-Length", String.valueOf(dataLen));
                    res.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + newLen);
                    res.addHeader("Content-disposition", "attachment; filename="
                            + UriUtils.encodeFileName(file.getName()));
                    res.addHeader("ETag", eTag);
                    res.setMaxParallel(maxPar);
                    return res;
                }
            } else {
                // The If-None-Match comparison only happens on the non-range path, and it requires
                // an exact string match with the bare hex ETag.
                if (eTag.equals(headerIfNoneMatch)) {
                    return newTextResponse(304, "application/octet-stream", "");
                }

                InputStream inputStream = file.openStream(0);
                if (inputStream == null) {
                    DebugLog.logDebugTag(TAG, "Stream null!");
                    return Response.create(404, "text/plain", null, 0);
                }

                // When the length is unknown and the stream is a Thumbnail reporting a positive
                // contentLength, that length is stored on file.extraSize. This response still uses
                // newLen captured earlier (-1, so no Content-Length), but later calls on the same
                // FileInfo see the new size and a different ETag.
                if (pendingSize <= 0 && inputStream instanceof Thumbnail) {
                    if (((Thumbnail) inputStream).contentLength > 0) {
                        file.extraSize = ((Thumbnail) inputStream).contentLength;
                    }
                }

                Response res = newStreamResponse(200, "application/octet-stream", inputStream, newLen);
                if (newLen > 0) {
                    res.addHeader("Content-Length", String.valueOf(newLen));
                }
                res.addHeader("Content-disposition", "attachment; filename=" + UriUtils.encodeFileName(file.getName()));
                res.addHeader("ETag", eTag);
                res.setMaxParallel(maxPar);
                return res;
            }
        } catch (Exception e) {
            DebugLog.logErrorException(TAG, e);
            return Response.create(403, "text/plain", null, 0);
        }
    }

    /**
     * File names treated as directory index pages. serveDirectory serves them instead of a
     * listing, and serveApi reads them directly as HTML.
     */
    private final static List<String> indexFiles = new ArrayList<String>() {
        {
            add("index.html");
            add("index.htm");
        }
    };

    /**
     * A URI without a trailing slash is first redirected to the slashed form so relative links in
     * the listing resolve inside the directory. The listing filter collects listable entries and
     * accepts only index-named files. A non-null result from listSorted is taken as the index
     * page: the session URI is rewritten to it and serve runs again. Listing errors are logged,
     * and the page is built from whatever entries were collected before the failure.
     */
    private Response serveDirectory(String uri, FileInfo dir, Session session) {
        if (!uri.endsWith("/")) {
            final String dirName = uri + "/";
            Response res = newTextResponse(301, "text/html", "<html><body>Redirected: <a href=\""
                    + TextUtils.htmlEncode(dirName) + "\">" + TextUtils.htmlEncode(dirName) + "</a></body></html>");
            res.addHeader("Location", dirName);
            return res;
        }

        // When the directory itself is registered as a hidden path, visibleOnly is false and
        // hidden, dot-named and bookmarked entries are listed too.
        final boolean visibleOnly = !AppImpl.database.isHiddenPath(dir.path);
        final List<FileInfo> entries = new ArrayList<FileInfo>();

        try {
            final FileInfo index = dir.listSorted(new CloudService.ItemFilter() {

                @Override
                public boolean acceptItem(FileInfo file) {
                    if (!indexFiles.contains(file.getName())) {
                        if (isListable(file, visibleOnly)) {
                            entries.add(file);
                        }
                    } else {
                        return true;
                    }
                    return false;
                }
            });
            if (index != null) {
                session.setUri(AppUtils.joinPath(uri, index.getName()));
                return serve(session);
            }
        } catch (Exception e) {
            DebugLog.logErrorTag(TAG, PathUtils.getErrorMessage(e));
        }

        Collections.sort(entries, new FileItemComparator());

        StringBuilder builder = new StringBuilder();

        // Parent link: "/a/b/" trims to "/a/b", the last slash is at 2, so dirUp is "/a/". "/a/"
        // gives "/", and the root "/" (length 1) gets no parent link.
        String dirUp = null;
        if (uri.length() > 1) {
            String u = uri.substring(0, uri.length() - 1);
            int slash = u.lastIndexOf('/');
            if (slash >= 0 && slash < u.length()) {
                dirUp = uri.substring(0, slash + 1);
            }
        }
        // Entries flagged remote are rendered as directories here, matching serve, which hands
        // remote entries to serveDirectory. Each entry goes into exactly one of the two sections.
        if (dirUp != null || entries.size() > 0) {
            builder.append("<section class=\"directories\">");
            if (dirUp != null) {
                builder.append("<li><a rel=\"directory\" href=\"");
                builder.append(TextUtils.htmlEncode(dirUp));
                builder.append("\">");
                builder.append("<span class=\"dirname\">..").append("</span>");
                builder.append("</a></b></li>");
            }
            // Directories
            for (FileInfo file : entries) {
                if (file.remote) {
                    String dirName = file.getName() + "/";
                    builder.append("<li><a rel=\"directory\" href=\"");
                    // The href goes through encodePath for URL safety, while the visible text goes
                    // through htmlEncode.
                    builder.append(encodePath(uri + dirName));
                    builder.append("\">");
                    builder.append("<span class=\"dirname\">").append(TextUtils.htmlEncode(dirName)).append("</span>");
                    builder.append("</a></b></li>");
                }
            }
            builder.append("</section>");

            if (entries.size() > 0) {
                builder.append("<section class=\"files\">");
                // Files
                for (FileInfo file : entries) {
                    if (!file.remote) {
                        String name = file.getName();
                        builder.append("<li><a href=\"");
                        builder.append(encodePath(uri + name));
                        builder.append("\">");
                        builder.append("<span class=\"filename\">").append(TextUtils.htmlEncode(file.getName()))
                                .append("</span>");
                        builder.append("</a>");
                        // extraSize is what this code treats as a file's byte length, the same
                        // field serveFile uses for Content-Length.
                        long len = file.extraSize;
                        builder.append("&nbsp;<span class=\"filesize\">(");
                        builder.append(SizeUtils.formatSize(len));
                        builder.append(")</span></li>");
                    }
                }
                builder.append("</section>");
            }
        }

        // The footer is the device name, followed by free and total space when the directory lies
        // on a known storage.
        String footer = Architecture.getName();
        String s = "";
        Storages.Storage store = AppImpl.storage.getStorageForPath(dir.path);
        if (store != null) {
            Storages.Storage.SpaceStats stats = store.queryStats();
            s = "<br/>" +
                    SizeUtils.formatSize(stats.freeBytes) + " / " + SizeUtils.formatSize(stats.totalBytes);
        }
        footer += s;
        return newTextResponse(200, "text/html", String.format(pageTemplate, TextUtils.htmlEncode(uri), footer,
                builder.toString()));
    }

    /**
     * Parses the POST body as JSON and dispatches on its "action" field. The handler's result is
     * wrapped as JSONP "callback(json)"; if no callback parameter was sent, string concatenation
     * yields "null(...)". Unknown actions get 403 with a not-supported text. Malformed JSON or any
     * handler exception gives 403 with the exception text.
     */
    private Response handleAction(String postData, String callback) {
        JSONObject json = null;
        Response res;
        try {
            json = new JSONObject(postData);
            switch (json.optString("action")) {
                case "list":
                    json = listFiles(json);
                    break;
                case "addfolder":
                    json = addFolder(json);
                    break;
                case "changepermissions":
                    json = changePermissions(json);
                    break;
                case "compress":
                    json = compress(json);
                    break;
                case "copy":
                    json = copy(json);
                    break;
                case "delete":
                    json = delete(json);
                    break;
                case "editfile":
                    json = editFile(json);
                    break;
                case "savefile":
                    json = saveFile(json);
                    break;
                case "extract":
                    json = extract(json);
                    break;
                case "rename":
                    json = rename(json);
                    break;
                default:
                    return newTextResponse(403, "text/plain", ResourceHelper.getText(R.string.not_supported));
            }
            if (json == null) {
                res = newTextResponse(403, "text/plain", "Json is null!");
            } else {
                res = newTextResponse(200, "text/javascript", callback + "(" + json.toString() + ")");
            }

        } catch (Exception e) {
            DebugLog.logErrorException(TAG, e);
            res = newTextResponse(403, "text/plain", e.toString());
        }
        return res;
    }

    /**
     * Returns null whenever the request is not an API or index request, which lets serve continue
     * to assets and the file system. The root "/" always returns null here.
     */
    private static Response serveApi(String uri, String fullPath, Map<String, String> parms,
                                     Map<String, String> headers) {
        String sUri = AppUtils.normalizePath(uri);

        if (sUri.equals("/")) {
            return null;
        }

        String fileName = PathUtils.getFileName(uri);
        // Any URI whose last segment is index.html or index.htm is read straight from fullPath as
        // HTML; this is also how serveDirectory's index redirect is answered.
        if (indexFiles.contains(fileName)) {
            try {
                String page = StreamUtils.readTextBuffered(FileOperations.openInputStream(fullPath), 8192);
                return newTextResponse(200, "text/html", page);
            } catch (Throwable e) {
                return newTextResponse(500, "text/plain", "Failed to load > " + fullPath);
            }
        } else if (sUri.startsWith("/mix/")) {
            String callback = parms.get("callback");
            try {
                // With a path parameter, the decoded path is served as a file, honouring Range and
                // If-None-Match. Without one, the themed page at server/mix/files/index.htm is
                // returned.
                if (sUri.equalsIgnoreCase("/mix/files")) {
                    if (parms.containsKey("path")) {
                        String path = UriUtils.decodePath(parms.get("path"));
                        FileInfo file = FileOperations.findInfo(path);
                        return serveFile(file, headers.get("range"), headers.get("if-none-match"));
                    } else {
                        InputStream inputStream = Theme
                                .openThemeStream(AppUtils.joinPath("server" + sUri, "index.htm"));
                        return Response.create("text/html", inputStream);
                    }
                } else {
                    // Other /mix/ requests are dispatched on their last segment only, lowercased,
                    // so "/mix/x/Thumb" matches "thumb".
                    sUri = sUri.substring(sUri.lastIndexOf("/") + 1).toLowerCase();
                    switch (sUri) {
                        case "login":
                            long blockTime = (long) Math.floor(360);
                            JSONStringer stt = new JSONStringer();
                            stt.object();
                            stt.key("pass").value(1);
                            stt.key("left_count").value(0);
                            stt.key("left_time").value(blockTime);
                            stt.endObject();
                            return newTextResponse(200, "text/javascript", callback + "(" + stt.toString() + ")");
                        // The id must be one registered by the latest listFiles call. The entry is
                        // removed before rendering, so a repeated or unknown id, or a missing id
                        // parameter, throws and is answered by the 500 below.
                        case "thumb":
                            long id = Long.parseLong(parms.get("id"));
                            ThumbSource thumbSource = pendingThumbs.remove(id);
                            CloudService cloud = ArchiveResolver.resolveNoCreate(thumbSource.path);
                            FileInfo file = FileInfo.create(cloud, thumbSource.path, false);
                            return Response.create(200, "application/octet-stream",
                                    ImageUtils.toJpegStream(AppImpl.iconCache.loadThumbnail(null, thumbSource.path,
                                            file, id, false, thumbSource.thumbKey)), -1);
                        // Unmatched API names answer 204, although a not-found text is passed as
                        // the body.
                        default:
                            return newTextResponse(204, "text/plain", ResourceHelper.getText(R.string.not_found));
                    }
                }
            } catch (Exception e) {
                DebugLog.logErrorThrowable(TAG, "/mix/", e);
                return newTextResponse(500, "text/plain", ResourceHelper.getText(R.string.failed));
            }
        }
        return null;
    }

    /**
     * Clearing pendingThumbs first means only thumbnails from this listing can be fetched
     * afterwards. The response is {"selected": id, "result": [...]}. The id "bookmark" lists
     * bookmarks instead of a directory.
     */
    private JSONObject listFiles(final JSONObject request) {
        try {
            pendingThumbs.clear();

            String id = request.optString("id");
            String path = request.optString("path");
            final JSONArray array = new JSONArray();
            JSONObject data = new JSONObject();
            data.put("selected", id);

            if ("bookmark".equalsIgnoreCase(id)) {
                for (ListItem item : NavigationHub.getBookmarkItems(false, true, true)) {
                    JSONObject json = new JSONObject();
                    json.put("id", Math.abs(HashUtils.hashIgnoreCase(item.getDescription())));
                    json.put("path", item.getData(0));
                    json.put("name", item.getLabel());
                    json.put("dir", true);
                    // The quota data is a long array. With {200, 1000}, quota is 1000 and used is
                    // 1000 - 200 = 800.
                    Object quota = item.getData(3);
                    if (quota != null) {
                        json.put("quota", ((long[]) quota)[1]);
                        json.put("used", ((long[]) quota)[1] - ((long[]) quota)[0]);
                    }
                    array.put(json);
                }
                return data.put("result", array);
            }

            final boolean visibleOnly = !AppImpl.database.isHiddenPath(path);
            try {
                // The filter serves only as a visitor: every item is appended to array and false
                // is always returned. An exception inside it escapes unchecked through rethrow and
                // is swallowed by the empty catch below, so a traversal error returns the entries
                // gathered up to that point.
                FileOperations.traverseDir(path, new CloudService.ItemFilter() {

                    @Override
                    public boolean acceptItem(FileInfo item) {
                        try {
                            if (visibleOnly && item.isHidden()) {
                                return false;
                            }

                            JSONObject json = new JSONObject();
                            json.put("id", Math.abs(item.hashKey));
                            json.put("name", item.getName());
                            json.put("path", item.path);
                            json.put("date", item.size);
                            json.put("date_str", item.getLabel(AppImpl.prefs.getDateFormat() != null, true, false));
                            json.put("dir", item.remote);

                            // Only non-directory items carry a size and a thumbnail; the "thumb"
                            // value is the id a client sends back to /mix/thumb.
                            if (!item.remote) {
                                json.put("size", item.extraSize);
                                pendingThumbs.put(item.getUniqueId(), new ThumbSource(item.path, item.extension));
                                json.put("thumb", item.getUniqueId());
                            }

                            json.put("size_str", item.remote ? ResourceHelper.getText(R.string.dir_sign)
                                    : SizeUtils.formatSize(item.extraSize));
                            // Share flags take precedence; otherwise fixed permission strings are
                            // reported for directories and files.
                            json.put("rights", item.shareInfo != null ? item.shareInfo.flags : item.remote
                                    ? "rwxrwx---"
                                    : "rw-rw----");
                            array.put(json);
                            return false;
                        } catch (Throwable e) {
                            throw rethrow(e);
                        }
                    }

                    // Rethrows the throwable unchanged without declaring it
                    private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                        throw (T) thrown;
                    }
                });
            } catch (Exception ignore) {
            }
            return data.put("result", array);
        } catch (Exception e) {
            DebugLog.logErrorThrowable(TAG, "list", e);
            return errorResult(e.getMessage());
        }
    }

    // Entry filter for directory listings; with visibleOnly hidden and dot-named entries are left out as well
    private static boolean isListable(FileInfo file, boolean visibleOnly) {
        // Because && binds tighter than ||, secure-id entries are always excluded, and the
        // visibility tests apply only when visibleOnly is set. The name must be non-empty, since
        // charAt(0) is read.
        return !AppImpl.storage.hasSecureId(file.hashKey) && (!visibleOnly || !file.isHidden()
                && file.getName().charAt(0) != '.' && !AppImpl.prefs.isBookmarked(file.hashKey));
    }

    /**
     * Directory URIs and anything the theme cannot open return null, so serve falls through to the
     * file system. Because assets are tried first, a theme asset shadows a storage file with the
     * same path.
     */
    private static Response serveAsset(String uri, String mimeType) {
        try {
            if (uri.endsWith("/")) {
                return null;
            }
            InputStream stream = Theme.openThemeStream("server" + uri);
            return Response.create(mimeType, stream);
        } catch (Exception e) {
            DebugLog.logWarnTag(TAG, "Not exists in assets: " + uri);
            return null;
        }
    }

    /**
     * Splits on '/' and ' ' while keeping the delimiters. Slashes are copied as-is, spaces become
     * %20, and each other run is passed to encodeSegment. For example, "/my docs/x" becomes
     * "/my%20docs/" followed by encodeSegment("x").
     */
    private static String encodePath(String path) {
        String encoded = "";
        StringTokenizer st = new StringTokenizer(path, "/ ", true);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals("/")) {
                encoded += "/";
            } else if (token.equals(" ")) {
                encoded += "%20";
            } else {
                encoded += UriUtils.encodeSegment(token);
            }
        }
        return encoded;
    }

    /**
     * In this and the following action handlers, a missing required key makes getString throw
     * JSONException, which is turned into an errorResult carrying that message.
     */
    private static JSONObject rename(JSONObject request) {
        try {
            String path = request.getString("path");
            String newPath = request.getString("newPath");
            DebugLog.logDebugFormat(TAG, "rename from: {} to:\u00a0{}", new Object[]{path, newPath});
            return successResult();
        } catch (Exception e) {
            DebugLog.logErrorThrowable(TAG, "rename", e);
            return errorResult(e.getMessage());
        }
    }

    /**
     * Produces {"result":{"success":false,"error":msg}}. A JSONException here is rethrown as a
     * RuntimeException without its cause.
     */
    private static JSONObject errorResult(String msg) {
        try {
            JSONObject result = new JSONObject();
            result.put("success", false);
            result.put("error", msg);
            return new JSONObject().put("result", result);
        } catch (JSONException e) {
            throw new RuntimeException();
        }
    }

    private static JSONObject copy(JSONObject request) {
        try {
            String path = request.getString("path");
            String newPath = request.getString("newPath");
            DebugLog.logDebugFormat(TAG, "copy from: {} to:\u00a0{}", new Object[]{path, newPath});
            return successResult();
        } catch (Exception e) {
            DebugLog.logErrorThrowable(TAG, "copy", e);
            return errorResult(e.getMessage());
        }
    }

    /**
     * org.json's put with a null value removes the key, so this yields {"result":{"success":true}}
     * with no "error" field.
     */
    private static JSONObject successResult() {
        try {
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("error", null);
            return new JSONObject().put("result", result);
        } catch (JSONException e) {
            throw new RuntimeException();
        }
    }

    private static JSONObject delete(JSONObject request) {
        try {
            String files = request.getString("path");
            DebugLog.logDebugFormat(TAG, "delete {}", new Object[]{files});
            return successResult();
        } catch (Exception e) {
            DebugLog.logErrorThrowable(TAG, "delete", e);
            return errorResult(e.getMessage());
        }
    }

    private static JSONObject saveFile(JSONObject request) {
        try {
            String path = request.getString("path");
            String content = request.getString("content");
            DebugLog.logDebugFormat(TAG, "saveFile path: {} content: isNotBlank {}, size {}",
                    new Object[]{path, TextUtils.isEmpty(content), content != null ? content.length() : 0});
            return successResult();
        } catch (Exception e) {
            DebugLog.logErrorThrowable(TAG, "saveFile", e);
            return errorResult(e.getMessage());
        }
    }

    private static JSONObject editFile(JSONObject request) {
        try {
            String path = request.getString("path");
            DebugLog.logDebugFormat(TAG, "editFile path: {}", new Object[]{path});
            return new JSONObject().put("result", "");
        } catch (Exception e) {
            DebugLog.logErrorThrowable(TAG, "editFile", e);
            return errorResult(e.getMessage());
        }
    }

    /**
     * Succeeds when a FileInfo is obtained for path joined with name. A null result becomes an
     * errorResult reading "Can't create directory: " plus the joined path.
     */
    private static JSONObject addFolder(JSONObject request) {
        try {
            String path = request.getString("path");
            String name = request.getString("name");
            DebugLog.logDebugFormat(TAG, "addFolder path: {} name: {}", new Object[]{path, name});
            String dirPath = AppUtils.joinPath(path, name);
            FileInfo dirFi = FileOperations.getFile(dirPath);
            if (dirFi == null) {
                throw new Exception("Can't create directory: " + dirPath);
            } else {
                return successResult();
            }
        } catch (Exception e) {
            DebugLog.logErrorThrowable(TAG, "addFolder", e);
            return errorResult(e.getMessage());
        }
    }

    private static JSONObject changePermissions(JSONObject request) {
        try {
            String path = request.getString("path");
            String perms = request.getString("perms");
            String permsCode = request.getString("permsCode");
            boolean recursive = request.getBoolean("recursive");
            DebugLog.logDebugFormat(TAG, "changepermissions path: {} perms: {} permsCode: {} recursive: {}",
                    new Object[]{path, perms, permsCode, recursive});
            return successResult();
        } catch (Exception e) {
            DebugLog.logErrorThrowable(TAG, "changepermissions", e);
            return errorResult(e.getMessage());
        }
    }

    private static JSONObject compress(JSONObject request) {
        try {
            String path = request.getString("path");
            String dest = request.getString("destination");
            DebugLog.logDebugFormat(TAG, "compress path: {} destination: {}", new Object[]{path, dest});
            return errorResult("not implemented");
        } catch (Exception e) {
            DebugLog.logErrorThrowable(TAG, "compress", e);
            return errorResult(e.getMessage());
        }
    }

    private static JSONObject extract(JSONObject request) {
        try {
            String path = request.getString("path");
            String dest = request.getString("destination");
            String sourceFile = request.getString("sourceFile");
            DebugLog.logDebugFormat(TAG, "extract path: {} destination: {} sourceFile: {}",
                    new Object[]{path, dest, sourceFile});
            return errorResult("not implemented");
        } catch (Exception e) {
            DebugLog.logErrorThrowable(TAG, "extract", e);
            return errorResult(e.getMessage());
        }
    }

    @Override
    public Response serve(Session session) {
        final String method = session.getMethod();
        final String uri = session.getUri();

        DebugLog.logInfoTag(TAG, "Serve uri " + uri);

        // Header keys are looked up in lower case throughout ("authorization", "range",
        // "if-none-match"), which this code relies on session.getHeaders providing.
        Map<String, String> headers = Collections.unmodifiableMap(session.getHeaders());

        // The whole header value must equal the stored string exactly. A mismatch gets 401 with a
        // Basic challenge so browsers prompt for credentials.
        if (!TextUtils.isEmpty(authorization)) {
            String auth = headers.get("Authorization".toLowerCase());
            if (!authorization.equals(auth)) {
                Response res = newTextResponse(401, "text/html",
                        "<html><body>UNAUTHORIZED</body></html>");
                res.addHeader("WWW-Authenticate", "Basic");
                return res;
            }
        }

        Map files = new HashMap<>();
        if ("PUT".equals(method) || "POST".equals(method)) {
            // The upload path must be set before parseBody so uploaded files are written under
            // rootPath joined with the URI. parseBody fills files, mapping an IOException to 500
            // and a ResponseException to its own status.
            session.setUploadPath(AppUtils.joinPath(rootPath, uri));
            try {
                session.parseBody(files);
            } catch (IOException ioe) {
                DebugLog.logErrorException(TAG, ioe);
                return Response.create(500, "text/plain", "SERVER INTERNAL ERROR: IOException: "
                        + ioe.getMessage());
            } catch (ResponseException re) {
                DebugLog.logErrorException(TAG, re);
                return Response.create(re.status, "text/plain", re.getMessage());
            }
        }

        Map<String, String> parms = session.getParms();

        // A "postData" body is handled as a JSON action. A "content" entry is echoed back in a 301
        // to the same URI. Any remaining entries are treated as uploaded FileInfo objects and
        // announced to the media notifier.
        if ("PUT".equals(method) || "POST".equals(method)) {
            if (files.containsKey("postData")) {
                String postData = (String) files.get("postData");
                String callback = parms.get("callback");
                return handleAction(postData, callback);
            } else if (files.containsKey("content")) {
                Response res = newTextResponse(301, "text/plain",
                        "" + files.get("content"));
                res.addHeader("Location", uri);
                return res;
            }

            for (Object element : files.keySet()) {
                String uploadFile = (String) element;
                FileInfo info = (FileInfo) files.get(uploadFile);
                if (info != null) {
                    MediaNotifier.notifyAdded(info);
                } else {
                    return newTextResponse(500, "text/plain", "ERROR: NULL");
                }
            }

            // A successful upload answers 301 back to the same URI, with the success JSON as the
            // body.
            Response res = newTextResponse(301, "application/json", successResult().toString());
            res.addHeader("Location", uri);
            return res;
        }

        if (!quiet) {
            DebugLog.logDebugTag(TAG, method + " '" + uri + "' ");
            for (String key : headers.keySet()) {
                DebugLog.logDebugTag(TAG, "  HDR: '" + key + "' = '" + headers.get(key.toLowerCase(Locale.US)) + "'");
            }
            for (String key : parms.keySet()) {
                DebugLog.logDebugTag(TAG, "  PRM: '" + key + "' = '" + parms.get(key.toLowerCase(Locale.US)) + "'");
            }
        }

        String fullPath = AppUtils.joinPath(rootPath, uri);
        final Response apiRes = serveApi(uri, fullPath, parms, headers);
        if (apiRes != null) {
            return apiRes;
        }

        // The extension-based MIME type defaults to octet-stream and is used only for theme
        // assets; serveFile always sends octet-stream.
        String mimeType = "application/octet-stream";

        if (!uri.endsWith("/")) {
            String fileName = PathUtils.getFileName(uri);
            String ext = PathUtils.getExtension(fileName);
            if (ext.length() > 0) {
                String aMime = MimeTypes.getMimeType(ext);
                if (!TextUtils.isEmpty(aMime)) {
                    mimeType = aMime;
                }
            }
        }

        Response assetRes = serveAsset(uri, mimeType);
        if (assetRes != null) {
            return assetRes;
        }

        FileInfo file;
        // The external storage root itself is resolved through getFileInfo2; every other path goes
        // through findInfo.
        if (fullPath.equals(Storages.getExternalStoragePath())) {
            file = FileSystemProvider.getFileInfo2(fullPath);
        } else {
            file = FileOperations.findInfo(fullPath);
        }

        // Remote entries are handled as directories and others as files; a null lookup falls
        // through to the 404 below.
        if (file != null) {
            if (file.remote) {
                return serveDirectory(uri, file, session);
            } else {
                Response contentRes = serveFile(file, headers.get("range"), headers.get("if-none-match"));
                if (contentRes != null) {
                    return contentRes;
                }
            }
        }

        return newTextResponse(404, "text/plain",
                "404: " + ResourceHelper.getText(R.string.not_found));
    }
}
