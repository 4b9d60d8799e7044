/*
 * Calls the 4Sync REST API over OAuth to list, search, download, upload, move, copy, rename, share
 * and delete items, turning JSON replies into FourSyncFile or UserInfo objects. authenticate or
 * login must run first, since both set rootFolderId and the OAuth credentials. authenticate saves
 * the token as "token#rootFolderId", which login splits back apart. The names "main", "shared" and
 * "trash" stand for virtual folders that most write operations reject. Uploads resume: the
 * server's Range header becomes a RangeList, and nextRange picks each block to send, at most
 * chunkSize bytes.
 */
package com.fenbemex.h.foursync;

import android.text.TextUtils;

import app.util.CommonUtils;

import errors.AuthException2;

import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.fileio.Thumbnail;
import com.fenbemex.http.AccountProvider;
import com.fenbemex.http.Credentials;
import com.fenbemex.http.HttpBase;
import com.fenbemex.http.HttpResponse2;
import com.fenbemex.http.RequestBodies;
import com.fenbemex.http.oauth.core.ConnectionOptions;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import lombok.SneakyThrows;

public final class FourSyncService extends HttpBase {
    /**
     * Filled by authenticate or login; listFolder uses it as the id of the files entry, and
     * listEntries uses it as the default parent.
     */
    private String rootFolderId = "";
    /**
     * 4 × 8 × 1024 × 1024 = 33554432 bytes (32 MiB), the largest block a single upload request
     * sends.
     */
    private final int chunkSize = 4 * 8 * 1024 * 1024;

    public FourSyncService(String key, String secret, Charset charset, boolean bindHeader, String ns, boolean bindParams, String agent) {
        super(charset, bindHeader, ns, bindParams, agent);
        entries.put("/", new FourSyncFile());
        credentials = new Credentials(key, secret);
    }

    /**
     * Byte ranges the server already holds, kept in the order the Range header lists them.
     */
    final class RangeList extends ArrayList<ByteRange> {
    }

    /**
     * A span covering bytes start through start + length − 1.
     */
    final class ByteRange {
        public long start;
        public long length;

        private ByteRange(long s, long l) {
            start = s;
            length = l;
        }
    }

    /**
     * Returns the next block to send at or after offset and before end, or null when nothing is
     * left. A stored range that contains offset moves offset to that range's end. The first stored
     * range starting after offset cuts the block so it stops there. Ranges are walked in list
     * order, so they must be sorted by start. Example with end 100 and one stored range (10, 10):
     * offset 0 gives (0, 10), and offset 10 jumps to 20 and gives (20, 80).
     */
    private ByteRange nextRange(long offset, RangeList rangeList, long end) {
        long max = end - offset;
        int size = (int) Math.min(max, chunkSize);
        boolean cut = false;
        if (rangeList != null) {
            for (ByteRange r : rangeList) {
                if (offset < r.start) {
                    cut = true;
                    size = (int) Math.min(r.start - offset, chunkSize);
                    break;
                }

                if (offset < r.start + r.length) {
                    offset = r.start + r.length;
                }
            }
        }
        if (offset >= end) {
            return null;
        } else if (!cut) {
            long avail = end - offset;
            if (avail < size) {
                size = (int) avail;
            }
        }
        return new ByteRange(offset, size);

    }

    /**
     * Appends the children of parent to list. With folder true, one request returns all
     * subfolders. With folder false, files are fetched 100 at a time, advancing offset by each
     * page's size until a page holds fewer than 100; a full last page costs one extra request. A
     * reply without the expected array ends the listing. An interrupted thread stops adding
     * entries from the current page.
     */
    private void listChildren(List<FileInfoBase> list, String parent, boolean folder) {
        Request.Builder request;
        int offset = 0;
        while (true) {
            if (folder) {
                request = newRequest(String.format("https://api.4sync.com/v1_2/folders/%s/children", parent));
            } else {
                request = newRequest(safeUri(String.format(Locale.US, "https://api.4sync.com/v1_2/folders/%s/files?offset=%d&limit=100", parent, offset)));
            }

            request.header("Accept", jsonContentType);
            HttpResponse2 response = executeAuthorized(request, 7);
            assertSuccess(response);
            JSONArray entries = response.getJson().optJSONArray(folder ? "folders" : "files");
            if (entries == null) {
                return;
            }
            Thread t = Thread.currentThread();
            int entriesCount = entries.length();

            for (int i = 0; i < entriesCount && !t.isInterrupted(); i++) {
                list.add(new FourSyncFile(entries.optJSONObject(i), folder));
            }
            if (folder || entriesCount < 100) {
                return;
            }
            offset += entriesCount;
        }
    }

    /**
     * Appends trashed folders and files to list, paging 100 at a time. Folders from every page are
     * added, but only the files array decides whether another page is fetched. A page without a
     * files array ends the listing.
     */
    private void listTrash(List<FileInfoBase> list) {
        int offset = 0;
        while (true) {
            Request.Builder request = newRequest(String.format(Locale.US, "https://api.4sync.com/v1_2/user/trash?offset=%d&limit=100", offset));
            request.header("Accept", jsonContentType);
            HttpResponse2 response = executeAuthorized(request, 7);
            assertSuccess(response);
            Thread t = Thread.currentThread();
            JSONObject object = response.getJson();
            JSONArray entries;
            int entriesCount;
            entries = object.optJSONArray("folders");
            if (entries != null) {
                entriesCount = entries.length();

                for (int i = 0; i < entriesCount && !t.isInterrupted(); i++) {
                    list.add(new FourSyncFile(entries.optJSONObject(i), true));
                }
            }
            entries = object.optJSONArray("files");
            if (entries == null) {
                return;
            }
            entriesCount = entries.length();
            for (int i = 0; i < entriesCount && !t.isInterrupted(); i++) {
                list.add(new FourSyncFile(entries.optJSONObject(i), false));
            }
            if (entriesCount < 100) {
                break;
            }
            offset += entriesCount;
        }
    }

    // Parses a Range header such as "bytes=0-99,200-299" into the ranges already stored on the server.
    private RangeList loadChildren(String header) {
        // An empty or null header returns null, which nextRange treats as nothing stored yet.
        if (TextUtils.isEmpty(header)) {
            return null;
        }
        String[] parts = header.split("=");
        // Without exactly one "=", the whole header is parsed as the range list.
        String value = parts.length == 2 ? parts[1] : header;
        RangeList rangeList = new RangeList();
        String[] items = TextUtils.split(value, ",");
        for (String item : items) {
            String[] bounds = TextUtils.split(item, "-");
            if (bounds != null && bounds.length == 2) {
                try {
                    long start = Long.valueOf(bounds[0]);
                    // Range ends are inclusive, so "0-99" becomes start 0, length 100.
                    long length = Long.valueOf(bounds[1]) - start + 1L;
                    rangeList.add(new ByteRange(start, length));
                } catch (NumberFormatException e) {
                    // malformed ranges are skipped
                }
            }
        }
        return rangeList;
    }

    @Override
    public final HttpResponse2 download(String path, long offset) {
        // path is the file id placed in the URL; offset goes to setRange with an end of 0.
        Request.Builder request = newRequest(String.format("https://api.4sync.com/v1_2/files/%s/download", path));
        request.header("Accept", anyContentType);
        setRange(request, offset, 0L);
        HttpResponse2 response = executeWithFlag(request, 7);
        assertSuccess(response);
        return response;
    }

    /**
     * Fetches the small ("s") thumbnail of file id path; any exception from the request or from
     * assertSuccess returns null instead of propagating.
     */
    @Override
    public final Thumbnail getMetadata(String path) {
        try {
            Request.Builder req = newGetRequest(String.format("https://api.4sync.com/v1_2/files/%s/thumbnails/%s", path, "s"));
            req.header("Accept", anyContentType);
            HttpResponse2 response = executeRequest(req);
            assertSuccess(response);
            return response.getStream();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public final String getCallbackUrl() {
        // isCached matches URLs against this same address, and getAuthToken passes it as the OAuth
        // callback.
        return "http://www.app-callback.example";
    }

    /**
     * Exchanges the OAuth verifier for an access token, then loads the account to learn the root
     * folder id. authCredentials holds the bare token before loadAccount sends its authorized
     * request, then is replaced by "token#rootFolderId", the form login splits. An empty token, or
     * an account without rootFolderId, throws a plain Exception.
     */
    @Override
    public final Credentials authenticate(String key, String pass) throws Exception {
        String uri = "https://api.4sync.com/v1_2/oauth/token";
        fetchOAuthToken(uri, (ConnectionOptions) null);

        // oauthSession.token must have been filled by the token exchange; otherwise login fails.
        if (TextUtils.isEmpty(oauthSession.token)) {
            throw new Exception();
        }
        authCredentials = new Credentials(oauthSession.token, oauthSession.tokenSecret.value);
        UserInfo userInfo = (UserInfo) loadAccount();
        rootFolderId = userInfo.rootFolderId;
        if (TextUtils.isEmpty(rootFolderId)) {
            throw new Exception();
        }
        authCredentials = new Credentials(oauthSession.token + "#" + rootFolderId, oauthSession.tokenSecret.value, -1L);
        return authCredentials;
    }

    @Override
    public final String getAccountName() {
        return "4Sync";
    }

    @Override
    public final boolean isReadOnly() {
        return true;
    }

    @Override
    @SneakyThrows
    public final FileInfoBase upload(String folderId, String filename, final StreamChunker input, boolean replace, ProgressListener progress) {
        if ("main".equals(folderId) || "shared".equals(folderId) || "trash".equals(folderId)) {
            throw notSupported();
        }
        Request.Builder request;
        HttpResponse2 response;
        // The total size is taken from the start field of the chunk returned for position 0.
        long size = input.nextChunk(0L).start;
        request = newRequest("https://upload.4sync.com/v1_2/upload");
        request.header("Content-Type", formContentType);
        request.header("Accept", jsonContentType);
        String formParameters = String.format(Locale.ENGLISH, "name=%s&folderId=%s&size=%d", encodeUrl(filename), encodeUrl(folderId), size);
        byte[] formBytes = formParameters.getBytes(charsetName);
        request.method("POST", RequestBody.create(formMediaType, formBytes, 0, formBytes.length));
        response = executeAuthorized(request, 7);
        assertSuccess(response);
        FourSyncFile file = new FourSyncFile(response.getJson(), false);
        String id = file.id;
        request = newGetRequest(String.format("https://upload.4sync.com/v1_2/upload/%s/status", id));
        response = executeRequest(request);
        // A 308 status skips assertSuccess, while any other status must pass it; the Range header
        // of this reply feeds loadChildren.
        if (response.statusCode != 308) {
            assertSuccess(response);
        }
        // chunks already stored on the server are skipped
        RangeList ranges = loadChildren(response.getHeader("Range"));

        ByteRange range;
        long pos = 0;
        if ((range = nextRange(pos, ranges, size)) != null) {
            pos = range.start;
            // A single stream chunk is opened at the first block and read in order for every
            // block; the finally clause closes it even when a request fails.
            StreamChunker.StreamChunk chunk = input.nextChunk(pos);

            try {
                while (range != null) {
                    Thread tr = Thread.currentThread();
                    if (tr.isInterrupted()) {
                        throw new InterruptedException();
                    }

                    // The stream only moves forward from pos, so a block starting past pos, as
                    // after skipping a stored range in the middle, cannot be served and ends the
                    // upload with an exception.
                    if (range.start > pos) {
                        throw new NullPointerException();
                    }
                    ByteRange block = range;
                    InputStream in = chunk.stream;
                    long offset = block.start;
                    long limit = block.length;
                    request = newRequest(String.format("https://upload.4sync.com/v1_2/upload/%s", id));
                    request.header("Content-Type", binaryContentType);
                    // The range end is inclusive: for a 104857600-byte file the first block is
                    // "bytes 0-33554431/104857600".
                    String ex = String.format(Locale.ENGLISH, "bytes %d-%d/%d", offset, offset + limit - 1, size);
                    request.header("Content-Range", ex);

                    RequestBody body = RequestBodies.createBody(binaryMediaType, in, limit, progress);
                    request.method("POST", body);
                    response = executeAuthorized(request, 7);
                    assertSuccess(response);
                    // pos tracks how far the stream has been read, so it advances by the block
                    // just sent before the next block is chosen from that block's end.
                    pos += range.length;

                    range = nextRange(range.start + range.length, ranges, size);
                }
            } finally {
                chunk.close();
            }

        }

        account = null;
        return file;
    }

    /**
     * With delete true, the item is moved to trash by a POST with an empty form; with delete
     * false, it is removed by a DELETE on its own URL. The reply body is closed unread.
     */
    @Override
    public final void refresh(String path, boolean folder, boolean delete) {
        if ("main".equals(path) || "shared".equals(path) || "trash".equals(path)) {
            throw notSupported();
        }
        Request.Builder request;
        HttpResponse2 response;
        RequestBody body;
        String type;
        if (delete) {
            request = newRequest(String.format(folder ? "https://api.4sync.com/v1_2/folders/%s/trash" : "https://api.4sync.com/v1_2/files/%s/trash", path));
            FormBody.Builder fb = new FormBody.Builder();
            body = fb.build();
            type = "POST";
        } else {
            request = newRequest(String.format(folder ? "https://api.4sync.com/v1_2/folders/%s" : "https://api.4sync.com/v1_2/files/%s", path));
            body = Util.EMPTY_REQUEST;
            type = "DELETE";

        }
        request.method(type, body);
        response = executeAuthorized(request, 7);
        assertSuccess(response);

        account = null;
        CommonUtils.closeQuietly(response.bodyStream);
    }

    /**
     * Sets the shared flag of a file or folder to copy with a PUT and returns the downloadPage of
     * the updated record, or "" when the reply lacks it.
     */
    @Override
    public final String readText(String path, boolean copy, boolean folder) {
        if ("root".equals(path) || "shared".equals(path) || "trash".equals(path)) {
            throw notSupported();
        }
        FormBody.Builder fb = new FormBody.Builder();
        fb.add("shared", String.valueOf(copy));
        Request.Builder request = newRequest(String.format(folder ? "https://api.4sync.com/v1_2/folders/%s" : "https://api.4sync.com/v1_2/files/%s", path));
        request.header("Content-Type", formContentType);
        request.header("Accept", jsonContentType);
        request.method("PUT", fb.build());
        HttpResponse2 response = executeAuthorized(request, 7);
        assertSuccess(response);
        FourSyncFile file = new FourSyncFile(response.getJson(), folder);
        return file.downloadPage;
    }

    /**
     * Renames the item at path to the value of targetFolder with a PUT of name; it always returns
     * null and closes the reply body unread.
     */
    @Override
    public final FileInfoBase getAttributes(String path, String targetFolder, boolean folder) {
        if ("root".equals(path) || "shared".equals(path) || "trash".equals(path)) {
            throw notSupported();
        }
        FormBody.Builder fb = new FormBody.Builder();
        fb.add("name", targetFolder);
        Request.Builder request = newRequest(String.format(folder ? "https://api.4sync.com/v1_2/folders/%s" : "https://api.4sync.com/v1_2/files/%s", path));
        request.header("Content-Type", formContentType);
        request.header("Accept", jsonContentType);
        request.method("PUT", fb.build());
        HttpResponse2 response = executeAuthorized(request, 7);
        assertSuccess(response);
        CommonUtils.closeQuietly(response.bodyStream);
        return null;
    }

    /**
     * Moves the item into targetFolder by posting folderId to its /move URL and returns the record
     * from the reply; the source and the target must both be real ids, not the virtual names.
     */
    @Override
    public final FileInfoBase getItemChecked(String path, String targetFolder, boolean folder) {
        if ("root".equals(path) || "shared".equals(path) || "trash".equals(path)) {
            throw notSupported();
        }
        if ("main".equals(targetFolder) || "shared".equals(targetFolder) || "trash".equals(targetFolder)) {
            throw notSupported();
        }
        FormBody.Builder fb = new FormBody.Builder();
        fb.add("folderId", targetFolder);
        Request.Builder request = newRequest(new StringBuilder().append(
                String.format(folder ? "https://api.4sync.com/v1_2/folders/%s" : "https://api.4sync.com/v1_2/files/%s", path)).append("/move").toString());
        request.header("Content-Type", formContentType);
        request.header("Accept", jsonContentType);
        request.method("POST", fb.build());
        HttpResponse2 response = executeAuthorized(request, 7);
        assertSuccess(response);
        return new FourSyncFile(response.getJson(), folder);
    }

    /**
     * Same request shape as getItemChecked but sent to /copy, returning the record parsed from the
     * reply.
     */
    @Override
    public final FileInfoBase copy(String path, String targetFolder, boolean folder) {
        if ("root".equals(path) || "shared".equals(path) || "trash".equals(path)) {
            throw notSupported();
        }
        if ("main".equals(targetFolder) || "shared".equals(targetFolder) || "trash".equals(targetFolder)) {
            throw notSupported();
        }
        FormBody.Builder fb = new FormBody.Builder();
        fb.add("folderId", targetFolder);
        Request.Builder request = newRequest(new StringBuilder().append(
                String.format(folder ? "https://api.4sync.com/v1_2/folders/%s" : "https://api.4sync.com/v1_2/files/%s", path)).append("/copy").toString());
        request.header("Content-Type", formContentType);
        request.header("Accept", jsonContentType);
        request.method("POST", fb.build());
        HttpResponse2 response = executeAuthorized(request, 7);
        assertSuccess(response);
        return new FourSyncFile(response.getJson(), folder);
    }

    /**
     * An empty path means "main", the virtual top level. It is built locally from two synthetic
     * folder records, one with rootFolderId and one with id "trash", and returns before
     * initAccount. Other paths list subfolders before files, so folders come first in the result.
     */
    @Override
    public final List<FileInfoBase> listFolder(String path) throws JSONException {
        if (TextUtils.isEmpty(path)) {
            path = "main";
        }
        List<FileInfoBase> list = new ArrayList<>();
        if ("main".equals(path)) {// virtual root: files and trash
            list.add(new FourSyncFile(new JSONObject(String.format("{\"id\":\"%s\",\"name\":\"%s\"}", rootFolderId, ResourceHelper.getText(R.string.files))), true));
            list.add(new FourSyncFile(new JSONObject(String.format("{\"id\":\"%s\",\"name\":\"%s\"}", "trash", ResourceHelper.getText(R.string.trash))),
                    true));
            return list;
        } else if ("trash".equals(path)) {
            listTrash(list);
        } else {
            listChildren(list, path, true);
            listChildren(list, path, false);
        }
        initAccount();
        return list;
    }

    /**
     * Creates a folder named path under parent with a fixed description and returns the new folder
     * record.
     */
    @Override
    public final FileInfoBase getItem(String parent, String path) {
        if ("main".equals(parent) || "shared".equals(parent) || "trash".equals(parent)) {
            throw notSupported();
        }
        FormBody.Builder fb = new FormBody.Builder();
        fb.add("parentId", parent);
        fb.add("name", path);
        fb.add("description", "I'm a folder!");
        Request.Builder request = newRequest("https://api.4sync.com/v1_2/folders");
        request.header("Accept", jsonContentType);
        request.method("POST", fb.build());
        HttpResponse2 response = executeAuthorized(request, 7);
        assertSuccess(response);
        return new FourSyncFile(response.getJson(), true);
    }

    /**
     * Searches files by query; an empty parent falls back to rootFolderId, and the parent value is
     * sent as the oauth_consumer_key parameter. Only one response is read, with no paging, and a
     * reply without a files array gives an empty list.
     */
    @Override
    public final List<FileInfoBase> listEntries(String parent, String query) {
        if (TextUtils.isEmpty(parent)) {
            parent = rootFolderId;
        }
        Request.Builder request = newRequest(String
                .format("http://www.4sync.com/v1_2/files.json?oauth_consumer_key=%s&query=%s", encodeUrl(parent), encodeUrl(query)));
        request.header("Accept", jsonContentType);
        HttpResponse2 response = executeAuthorized(request, 7);
        assertSuccess(response);
        JSONArray entries = response.getJson().optJSONArray("files");
        if (entries == null) {
            return new ArrayList<>();
        }
        int entriesCount = entries.length();
        List<FileInfoBase> list = new ArrayList<>();

        for (int i = 0; i < entriesCount; i++) {
            list.add(new FourSyncFile(entries.optJSONObject(i), false));
        }
        return list;
    }

    @Override
    public final boolean isCached(String url) {
        return !TextUtils.isEmpty(url) && url.contains("http://www.app-callback.example");
    }

    /**
     * Fetches the current user with an authorized request; authenticate casts the result to
     * UserInfo to read rootFolderId.
     */
    @Override
    public final AccountProvider loadAccount() {
        Request.Builder request = newRequest("https://api.4sync.com/v1_2/user");
        request.header("Accept", jsonContentType);
        HttpResponse2 response = executeAuthorized(request, 7);
        assertSuccess(response);
        return new UserInfo(response.getJson());
    }

    /**
     * Builds the authorization URL from the initiate and authorize endpoints and the callback
     * address, then appends the current UI language as the locale parameter.
     */
    @Override
    public final String getAuthToken() throws IOException {
        return requestOAuthToken("https://api.4sync.com/v1_2/oauth/initiate", "https://api.4sync.com/v1_2/oauth/authorize", "http://www.app-callback.example") + "&locale=" + ResourceHelper.currentLocale.getLanguage();
    }

    @Override
    public final String getRefreshToken() {
        return null;
    }

    /**
     * Restores a saved session: file holds "token#rootFolderId" from authenticate, and v holds the
     * token secret. Either being empty throws AuthException2, and a service that is already logged
     * in returns without parsing.
     */
    @Override
    public final void login(String k, String file, String v) throws AuthException2 {
        if (TextUtils.isEmpty(file) || TextUtils.isEmpty(v)) {
            throw new AuthException2();
        }
        if (isLoggedIn()) return;

        // stored token has the form "<token>#<rootFolderId>"
        String kompoundKey[] = file.split("#");
        // The value must contain "#", otherwise reading element 1 throws
        // ArrayIndexOutOfBoundsException; any text after a second "#" is dropped.
        file = kompoundKey[0];
        rootFolderId = kompoundKey[1];

        authCredentials = new Credentials(file, v, 0L);
        initOAuth();
    }
}
