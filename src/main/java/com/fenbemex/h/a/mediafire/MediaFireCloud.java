/*
 * Talks to the MediaFire REST API for the HttpBase framework: each operation builds a URL carrying
 * a session token, sends it, and passes the JSON reply through checkResponse, which returns the
 * inner response object only when its result is Success. login exchanges an email and password for
 * a session token. getSessionToken renews that token whenever isLoggedIn reports false, so it
 * relies on authCredentials already holding a token. Folder listings page through chunks
 * recursively into FileEntry and FolderEntry objects, search results become SearchResult and
 * account data UserInfo. Checked exceptions leave unchecked through sneakyThrow.
 */
package com.fenbemex.h.a.mediafire;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import static java.lang.String.format;

import app.util.DebugLog;
import app.util.PathUtils;
import app.util.HashUtils;

import android.text.TextUtils;

import com.fenbemex.ProgressListener;
import com.fenbemex.http.AccountProvider;
import com.fenbemex.http.Credentials;
import com.fenbemex.http.HttpBase;
import com.fenbemex.http.HttpResponse2;
import com.fenbemex.http.RequestBodies;
import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.fileio.Thumbnail;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import errors.AuthException2;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediaFireCloud extends HttpBase {

    private String applicationId;
    private String secretKey;

    /**
     * The root path "/" is seeded with an empty FolderEntry in the inherited entries map; the
     * application id and secret key are used only for the login signature.
     */
    public MediaFireCloud(final String applicationId, final String secretKey,
            final Charset charset, boolean proxy, String proxyHost, boolean selfSigned, String proxyCredentials) {
        super(charset, proxy, proxyHost, selfSigned, proxyCredentials);
        entries.put("/", new FolderEntry());
        this.applicationId = applicationId;
        this.secretKey = secretKey;
    }

    /**
     * Appends the entries of one content type, "folders" or "files", to result, one chunk per
     * request, and recurses with the next chunk number while the reply says more_chunks is yes; a
     * reply for chunk 1 with more_chunks yes leads to a request for chunk 2. An empty key means
     * the root, requested without folder_key and with a chunk size of 1000. The list is filled in
     * place, so callers can ignore the return value.
     */
    private List<FileInfoBase> loadFolderContent(List<FileInfoBase> result, String ky, int page, String type) throws JSONException {
        boolean isRoot = TextUtils.isEmpty(ky);
        Request.Builder request = newRequest(isRoot ? format(
                "https://www.mediafire.com/api/1.5/folder/get_content.php?session_token=%s&content_type=%s&chunk=%s&chunk_size=1000&response_format=json",
                getSessionToken(), type, page) : format(
                "https://www.mediafire.com/api/1.5/folder/get_content.php?session_token=%s&folder_key=%s&content_type=%s&chunk=%s&response_format=json",
                getSessionToken(), ky, type, page));
        request.header("Accept", jsonContentType);
        JSONObject object = checkResponse(executeRequest(request));
        object = object.getJSONObject("folder_content");
        boolean hasNextPage = "yes".equalsIgnoreCase(object.optString("more_chunks"));
        JSONArray json = object.getJSONArray(type);
        if (json == null) {
            return new ArrayList<FileInfoBase>();
        }
        int count = json.length(), i = 0;
        Thread curThread = Thread.currentThread();
        // An interrupted thread stops adding entries from the current chunk.
        while (i < count && !curThread.isInterrupted()) {
            result.add(type.equalsIgnoreCase("files") ? new FileEntry(json.optJSONObject(i)) : new FolderEntry(json.optJSONObject(i)));
            i++;
        }
        if (hasNextPage) {
            page = page + 1;
            loadFolderContent(result, ky, page, type);
        }
        return result;
    }

    /**
     * Turns an HTTP reply into its inner "response" object. Transport failures surface from
     * throwIfFailed; a parsed reply whose result is not Success, compared ignoring case, is logged
     * and thrown with its message, and a reply that cannot be parsed is thrown with a description
     * of the parse error. Every throwable leaves through sneakyThrow unchanged, so callers see no
     * checked exception.
     */
    private static JSONObject checkResponse(HttpResponse2 response) {
        try {
            throwIfFailed(response);
            String msg = null;
            try {
                JSONObject object = response.getJsonObject("response");
                if ("Success".equalsIgnoreCase(object.optString("result"))) {
                    return object;
                }
                msg = object.optString("message");
                DebugLog.logErrorTag("HttpClient", object.toString());
            } catch (Throwable e) {
                msg = PathUtils.describeError(e);
            }
            throw new Exception(msg);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the current session token, first renewing it through renew_session_token with the
     * existing token when isLoggedIn reports false; the renewed token replaces authCredentials, so
     * later calls reuse it. An HTTP error on renewal becomes an AuthException2.
     */
    private String getSessionToken() {
        try {
            if (!isLoggedIn()) {
                Request.Builder request = newRequest(format(
                        "https://www.mediafire.com/api/1.5/user/renew_session_token.php?session_token=%s&response_format=json",
                        authCredentials.secret));
                request.header("Accept", jsonContentType);
                final HttpResponse2 response = executeRequest(request);
                if (response.isError()) {
                    throw new AuthException2(response.toException());
                }

                final JSONObject object = response.getJsonObject("response");
                authCredentials = new Credentials(object.getString("session_token"),
                        120L);
            }
            return authCredentials.secret;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Downloads in two requests: get_links resolves the quick key to a direct download URL, taken
     * from the first entry of links, and that URL is then fetched with a range built from offset.
     */
    @Override
    public HttpResponse2 download(String ky, long offset) {
        Request.Builder request = newRequest(format(
                "https://www.mediafire.com/api/1.5/file/get_links.php?link_type=direct_download&session_token=%s&quick_key=%s&response_format=json",
                getSessionToken(), ky));
        JSONObject json = checkResponse(executeChecked(request, false));
        request = newRequest(json.optJSONArray("links").optJSONObject(0).optString("direct_download"));
        request.header("Accept", anyContentType);
        setRange(request, offset, 0L);
        final HttpResponse2 response = executeChecked(request, false);
        throwIfFailed(response);
        return response;
    }

    /**
     * Only wraps the pair in Credentials; no request is sent.
     */
    @Override
    public Credentials authenticate(String account, String password) {
        return new Credentials(account, password);
    }

    /**
     * Sends the stream as a multipart form POST with the declared size and the file name,
     * reporting progress through listener. overwrite chooses replace or keep as the action on a
     * duplicate, and uploadkey is added only when tempUid is non-empty. A nonzero doupload result
     * code is thrown as a failure message containing the code; on success the inherited account
     * field is cleared.
     */
    @Override
    public FileInfoBase upload(String tempUid, String name, long size, long modified,
            InputStream in, boolean overwrite, ProgressListener listener) {
        try {
            Request.Builder request = newRequest(format(
                    "https://www.mediafire.com/api/1.5/upload/simple.php?session_token=%s&action_on_duplicate=%s&response_format=json%s",
                    getSessionToken(), overwrite ? "replace" : "keep",
                    TextUtils.isEmpty(tempUid) ? "" : "&uploadkey=" + tempUid));
            final MultipartBody.Builder b = new MultipartBody.Builder();
            b.setType(MultipartBody.FORM).addFormDataPart("x-filesize", String.valueOf(size))
                    .addFormDataPart("filename", name, RequestBodies.createBody(binaryMediaType, in, size, listener));
            request.method("POST", b.build());
            JSONObject json = checkResponse(executeRequest(request));
            json = json.getJSONObject("doupload");
            // A result other than 0 is the code of a failed upload.
            if (json.getInt("result") != 0) {
                throw new Exception(ResourceHelper.getString(R.string.failed) + " (" + json.getString("result") + ")");
            }
            json.optString("key");
            account = null;
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Copies files only; folders are rejected with a not-supported error. An empty toKy omits
     * folder_key from the copy request. The first key in new_quickkeys names the copy, and a
     * second get_info request fetches its details to build the returned FileEntry.
     */
    @Override
    public FileInfoBase copy(String ky, String toKy, boolean isFolder) {
        try {
            if (isFolder) {
                throw new Exception(ResourceHelper.getString(R.string.not_supported));
            }

            Request.Builder request = newRequest(TextUtils.isEmpty(toKy) ? format(
                    "https://www.mediafire.com/api/1.5/file/copy.php?session_token=%s&quick_key=%s&response_format=json",
                    getSessionToken(), ky) : format(
                    "https://www.mediafire.com/api/1.5/file/copy.php?session_token=%s&quick_key=%s&folder_key=%s&response_format=json",
                    getSessionToken(), ky, toKy));
            request.header("Accept", jsonContentType);
            JSONObject json = checkResponse(executeRequest(request));
            JSONArray newKeys = json.optJSONArray("new_quickkeys");
            final String newKy = newKeys.optString(0);

            request = newRequest(format(
                    "https://www.mediafire.com/api/1.5/file/get_info.php?session_token=%s&quick_key=%s&response_format=json",
                    getSessionToken(), newKy));
            json = checkResponse(executeRequest(request));
            account = null;
            return new FileEntry(json.optJSONObject("file_info"));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Deletes the file or folder named by ky through the matching delete endpoint, folder_key for
     * folders and quick_key for files, then clears the inherited account field; addIfAbsolute is
     * not read.
     */
    @Override
    public void refresh(String ky, boolean isFolder, boolean addIfAbsolute) {
        String url = isFolder ? "https://www.mediafire.com/api/1.5/folder/delete.php?session_token=%s&folder_key=%s&response_format=json"
                : "https://www.mediafire.com/api/1.5/file/delete.php?session_token=%s&quick_key=%s&response_format=json";
        Request.Builder req = newRequest(format(url, getSessionToken(), ky));
        checkResponse(executeRequest(req));
        account = null;
    }

    /**
     * Creates a folder with the URL-encoded name under the folder ky, or at the root when ky is
     * empty, and builds a FolderEntry from the checked reply object.
     */
    @Override
    public FileInfoBase getItem(String ky, String name) {
        Request.Builder request = newRequest(TextUtils.isEmpty(ky) ? format(
                "https://www.mediafire.com/api/1.5/folder/create.php?session_token=%s&foldername=%s&response_format=json",
                getSessionToken(), encodeUriAlways(name)) : format(
                "https://www.mediafire.com/api/1.5/folder/create.php?session_token=%s&parent_key=%s&foldername=%s&response_format=json",
                getSessionToken(), ky, encodeUriAlways(name)));
        request.header("Accept", jsonContentType);
        return new FolderEntry(checkResponse(executeRequest(request)));
    }

    /**
     * Moves the file or folder ky into the folder toKy, with parameter names chosen by isFolder;
     * the reply is only checked and null is returned.
     */
    @Override
    public FileInfoBase getItemChecked(String ky, String toKy, boolean isFolder) {
        Request.Builder request = newRequest(format(
                isFolder ? "https://www.mediafire.com/api/1.5/folder/move.php?session_token=%s&folder_key_src=%s&folder_key_dst=%s&response_format=json"
                        : "https://www.mediafire.com/api/1.5/file/move.php?session_token=%s&quick_key=%s&folder_key=%s&response_format=json",
                getSessionToken(), ky, toKy));
        request.header("Accept", jsonContentType);
        checkResponse(executeRequest(request));
        return null;
    }

    /**
     * Sets privacy to public or private, recursively for folders, and returns a view address built
     * from ky when sharing, so ky abc gives one ending in /view/abc; unsharing returns null.
     */
    @Override
    public String readText(String ky, boolean share, boolean isFolder) {
        Request.Builder request = newRequest(format(
                isFolder ? "https://www.mediafire.com/api/1.5/folder/update.php?session_token=%s&folder_key=%s&privacy=%s&privacy_recursive='yes'&response_format=json"
                        : "https://www.mediafire.com/api/1.5/file/update.php?session_token=%s&quick_key=%s&privacy=%s&response_format=json",
                getSessionToken(), ky, share ? "public" : "private"));
        checkResponse(executeRequest(request));
        return share ? format("http://www.mediafire.com/view/%s", ky) : null;
    }

    /**
     * Rejects an empty username or password first, then returns early if already logged in. The
     * signature is the SHA-1 of username, password, application id and secret key concatenated in
     * that order, while the posted email and password are URL-encoded. Provisional credentials are
     * set before the request and cleared if it fails; success replaces them with the returned
     * session token.
     */
    @Override
    public void login(String id, String username, String password) throws AuthException2, JSONException {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            throw new AuthException2();
        }
        if (isLoggedIn()) {
            return;
        }
        authCredentials = new Credentials(username, password, -1L);
        String signature = username + password + applicationId + secretKey;
        signature = format(
                "email=%s&password=%s&application_id=%s&signature=%s&response_format=json",
                encodeUriAlways(username), encodeUriAlways(password), applicationId, HashUtils.sha1(signature.getBytes()));
        final byte[] data = signature.getBytes();
        Request.Builder request = newRequest("https://www.mediafire.com/api/user/get_session_token.php");
        request.header("Content-Type", formContentType);
        request.header("Accept", jsonContentType);
        request.method("POST", RequestBody.create(formMediaType, data, 0, data.length));
        final HttpResponse2 response = executeRequest(request);
        if (response.isError()) {
            authCredentials = null;
            throw new AuthException2(response.toException());
        }

        final JSONObject object = response.getJsonObject("response");
        authCredentials = new Credentials("mediafire",
                object.getString("session_token"), 120L);
    }

    /**
     * Renames the file or folder ky to the URL-encoded name through the matching update endpoint;
     * the reply is only checked and null is returned.
     */
    @Override
    public FileInfoBase getAttributes(String ky, String name, boolean isFolder) {
        Request.Builder request = newRequest(format(
                isFolder ? "https://www.mediafire.com/api/1.5/folder/update.php?session_token=%s&folder_key=%s&foldername=%s&response_format=json"
                        : "https://www.mediafire.com/api/1.5/file/update.php?session_token=%s&quick_key=%s&filename=%s&response_format=json",
                getSessionToken(), ky, encodeUriAlways(name)));
        request.header("Accept", jsonContentType);
        checkResponse(executeRequest(request));
        return null;
    }

    /**
     * Runs a text search and maps each element of results to a SearchResult; ky is not read. Since
     * SearchResult reads its fields with getString, a result missing any field throws
     * JSONException out of this method.
     */
    @Override
    public List<FileInfoBase> listEntries(String ky, String query) throws JSONException {
        Request.Builder request = newRequest(format(
                "https://www.mediafire.com/api/1.5/folder/search.php?session_token=%s&search_text=%s&response_format=json",
                getSessionToken(), encodeUriAlways(query)));
        request.header("Accept", jsonContentType);
        JSONObject json = checkResponse(executeRequest(request));
        List<FileInfoBase> children = new ArrayList<FileInfoBase>();
        JSONArray results = json.getJSONArray("results");
        if (results != null) {
            int len = results.length(), i = 0;
            while (i < len) {
                children.add(new SearchResult((JSONObject) results.get(i)));
                i++;
            }
        }
        return children;
    }

    @Override
    public boolean isCached(String query) {
        return false;
    }

    /**
     * Folders are listed before files, each paged from chunk 1 into the same list, and initAccount
     * runs only after both loads succeed.
     */
    @Override
    public List<FileInfoBase> listFolder(String ky) throws JSONException {
        List<FileInfoBase> children = new ArrayList<FileInfoBase>();
        loadFolderContent(children, ky, 1, "folders");
        loadFolderContent(children, ky, 1, "files");
        initAccount();
        return children;
    }

    /**
     * Loads a preview image: fetches the view page for q, finds the og:image meta tag, and
     * requests that image URL with size_id=2 appended, returning its stream. Any Exception, and a
     * page without the tag, leads to null.
     */
    @Override
    public Thumbnail getMetadata(String q) {
        try {
            getSessionToken();
            final Request.Builder request = newRequest(
                    format("https://www.mediafire.com/view/?%s&session_token=%s", q,
                            getSessionToken()));
            final HttpResponse2 response = executeRequest(request);
            throwIfFailed(response);
            final String body = response.readBody();

            final String key = "<meta property=\"og:image\" content=\"";
            int i = body.indexOf(key);
            // The image URL runs from the end of the marker to the next double quote.
            if (i > 0) {
                int len = i + key.length();
                String url = body.substring(len, body.indexOf("\"", len));
                final HttpResponse2 imageResponse = executeRequest(newRequest(safeUri(url + "?size_id=2")));
                throwIfFailed(imageResponse);
                return imageResponse.getStream();
            }

        } catch (Exception e) {
        }

        return null;
    }

    @Override
    public String getAccountName() {
        return "MediaFire";
    }

    @Override
    public String getRefreshToken() {
        return "https://www.mediafire.com/upgrade/registration.php?pid=66";
    }

    @Override
    public String getAuthToken() throws Exception {
        throw new Exception();
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * Reads user_info from the get_info reply and wraps it in a UserInfo.
     */
    @Override
    public AccountProvider loadAccount() throws JSONException {
        Request.Builder request = newRequest(format(
                "https://www.mediafire.com/api/1.5/user/get_info.php?session_token=%s&response_format=json",
                getSessionToken()));
        request.header("Accept", jsonContentType);
        JSONObject json = checkResponse(executeRequest(request));
        json = json.getJSONObject("user_info");
        return new UserInfo(json);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
