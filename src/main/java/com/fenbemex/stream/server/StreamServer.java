/*
 * Serves registered files over HTTP from one local server on port 8682. getStreamUrl registers a
 * FileInfo under its hashKey and builds a "/hashKey/name" URL. serve parses the key back from the
 * request path and looks the file up. For subtitle names that are not registered yet, it searches
 * the stream's directory for a matching file. The streams map is always accessed while
 * synchronized on itself.
 */
package com.fenbemex.stream.server;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.UriUtils;

import android.net.Uri;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.stream.server.web.engine.http.core.BaseHttpServer;
import com.fenbemex.stream.server.web.engine.http.core.response.Response;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StreamServer extends BaseHttpServer {
    /**
     * Placeholder until the constructor sets it to the host plus ":8682".
     */
    public static String baseUrl = "STREAM_URL_NULL";
    private static StreamServer instance;
    public static List<String> subtitleExtensions = Arrays.asList("srt", "sub", "aqt", "ass", "ssa", "scc", "idx", "", "vtt", "psb", "smi", "sami", "smil", "pjs", "ttml", "zeg", "txt");
    private final Map<Integer, FileInfo> streams = new LinkedHashMap<>();

    /**
     * The instance is assigned before start, so if start throws, the error is only logged and the
     * same instance is returned on later calls.
     */
    public static StreamServer getInstance() {
        if (instance == null) {
            try {
                instance = new StreamServer("http://127.0.0.1");
                instance.start(10000);
            } catch (IOException e) {
                DebugLog.logError(e);
            }
        }
        return instance;
    }

    private StreamServer(String host) {
        super(Uri.parse(host).getHost(), 8682);
        baseUrl = host + ":8682";
    }

    public final Uri getUri(FileInfo fi) {
        return UriUtils.toUri(getStreamUrl(fi));
    }

    @Override
    public final Response serve(BaseHttpServer.Session session) {
        Map<String, String> headers = session.getHeaders();
        String url = UriUtils.decodeUri(session.getUri());
        String mainPath = AppUtils.getParentPath(url);
        String fileName = PathUtils.getFileName(url);
        String fileExt = PathUtils.getExtension(fileName);
        DebugLog.logDebugTag("StreamServer", "Uri path >> " + url);
        FileInfo fi = null;
        // For "/12345/movie.mkv", the parent path "/12345" loses its leading slash and "12345" is
        // parsed as the key.
        int hashKey = CommonUtils.parseInt(mainPath.substring(1));
        synchronized (this.streams) {
            fi = this.streams.get(hashKey);
        }
        // A subtitle request under a registered key, such as "movie.srt" where the key maps to
        // "movie.mkv", must not be served the video, so the match is dropped.
        if (fi != null && fileExt.length() > 0 && subtitleExtensions.contains(fileExt.toLowerCase())
                && !fi.getName().equals(fileName)) {
            fi = null;
        }
        FileInfo tmpFi;
        // Unknown subtitle request: look for it next to the registered stream, then for its ".en" variant
        if (fi == null && isPlainFileName(fileName) && subtitleExtensions.contains(fileExt.toLowerCase())) {
            synchronized (this.streams) {
                Iterator it = this.streams.values().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    FileInfo srcFi = (FileInfo) it.next();
                    if (srcFi.hashKey != hashKey) {
                    } else {
                        // With parent "/videos" and "movie.srt", this tries "/videos/movie.srt",
                        // then "/videos/movie.en.srt".
                        tmpFi = srcFi.provider.getFile(srcFi.getParentPath() + "/" + fileName);
                        if (tmpFi == null) {
                            tmpFi = srcFi.provider.getFile(srcFi.getParentPath() + "/" + AppUtils.stripExtension(fileName) + ".en." + fileExt);
                        }
                        if (tmpFi != null) {
                            // Registering the found file under its own hashKey lets later requests
                            // for its own URL resolve directly.
                            this.streams.put(tmpFi.hashKey, tmpFi);
                            fi = tmpFi;
                        }
                        break;
                    }
                }
            }
        }
        if (fi == null) {
            DebugLog.logWarnTag("StreamServer", "Unknown uri >> " + url);
        }
        // fi is null for unknown URIs; serveFile also gets the range and if-none-match headers for
        // partial and conditional responses.
        return HttpServer.serveFile(fi, headers.get("range"), headers.get("if-none-match"));
    }

    /**
     * Rejects names that could reach outside the stream's directory once appended to its parent
     * path.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && name.length() > 0 && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    public final FileInfo getStream(int uid) {
        FileInfo fileInfo;
        synchronized (this.streams) {
            fileInfo = this.streams.get(uid);
        }
        return fileInfo;
    }

    public final String getStreamUrl(FileInfo fi) {
        // Building a URL also registers the file, so any URL handed out can be resolved by serve.
        String path = "/" + fi.hashKey + "/" + fi.getName();
        synchronized (this.streams) {
            this.streams.put(fi.hashKey, fi);
        }
        return UriUtils.encodeUri(baseUrl + path);
    }
}
