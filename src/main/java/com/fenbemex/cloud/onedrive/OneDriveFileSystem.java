/*
 * Turns each remote operation into one HTTP request against the Live REST API, using the HttpBase
 * helpers. Each JSON reply becomes a OneDriveFile or a QuotaInfo. Every file and account operation
 * first calls refreshAccessToken, which obtains new credentials whenever isLoggedIn reports false.
 * It then sends its request, mostly through executeAuthorized with the scheme from getAuthType,
 * and calls throwIfFailed before reading the body. Empty folder ids are resolved by loadChildren,
 * which caches the root id. Sign-in runs getAuthToken, then isCached on each redirected URL, then
 * authenticate; login restores a session from stored values instead.
 */
package com.fenbemex.cloud.onedrive;

import android.net.Uri;
import android.text.TextUtils;

import app.util.CommonUtils;
import app.util.UriUtils;

import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.fileio.Thumbnail;
import com.fenbemex.http.AccountProvider;
import com.fenbemex.http.Credentials;
import com.fenbemex.http.HttpBase;
import com.fenbemex.http.HttpResponse2;
import com.fenbemex.http.RequestBodies;
import com.fenbemex.resources.ResourceHelper;

import errors.AuthException2;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OneDriveFileSystem extends HttpBase {

    /**
     * Holds the root folder id. loadChildren fetches it the first time it is needed and reuses it
     * for the life of this object; it is null until then.
     */
    private String rootFolderId;

    public OneDriveFileSystem(String key, Charset charset, boolean isProxyCapable, String proxyUrl, boolean useProxy, String appVersion) {
        super(charset, isProxyCapable, proxyUrl, useProxy, appVersion);
        // Seeds the entries map at the root path with a placeholder built by the no-argument
        // constructor, so all of its fields hold defaults.
        entries.put("/", new OneDriveFile());
        // The key becomes credentials.key, which every OAuth request sends as client_id. The
        // secret stays empty.
        credentials = new Credentials(key, "");
    }

    // An empty id stands for the root folder, whose id is fetched once and cached.
    private String loadChildren(String id) {
        // A non-empty id is returned unchanged, without any request.
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        // Only the first call with an empty id makes a network round trip. Later calls return the
        // stored id.
        if (TextUtils.isEmpty(rootFolderId)) {
            Request.Builder request = newRequest("https://apis.live.net/v5.0/me/skydrive");
            request.header("Accept", jsonContentType);
            HttpResponse2 response = executeAuthorized(request, getAuthType());
            throwIfFailed(response);
            // The reply is parsed as an item, and only its id is kept.
            rootFolderId = new OneDriveFile(response.getJson()).itemId;
        }
        return rootFolderId;
    }

    // Maps the token type to the authorization scheme used by the base class.
    private int getAuthType() {
        // Compares the token field of authCredentials with case ignored: bearer gives 3, basic
        // gives 1, and anything else gives 0. The number is passed on as the auth type.
        if ("bearer".equalsIgnoreCase(authCredentials.token)) {
            return 3;
        }
        if ("basic".equalsIgnoreCase(authCredentials.token)) {
            return 1;
        }
        return 0;
    }

    @Override
    public final String getAuthToken() {
        // Builds the authorize URL that the user is sent to. Scopes are joined with single spaces,
        // and response_type code asks for an authorization code. The redirect target is the
        // desktop URI, which getCallbackUrl returns and authenticate checks.
        return OAuthConfig.authorizeUri
                .buildUpon()
                .appendQueryParameter("client_id",
                        credentials.key)
                .appendQueryParameter("scope", TextUtils.join(" ", OAuthConfig.scopes))
                .appendQueryParameter("display", "host")
                .appendQueryParameter("response_type",
                        "code").appendQueryParameter("locale", ResourceHelper.systemLocale.toString()).appendQueryParameter("theme",
                        "android").appendQueryParameter("redirect_uri", OAuthConfig.desktopUri.toString()).build().toString();
    }

    @Override
    public final AccountProvider loadAccount() {
        refreshAccessToken();
        // Reads the quota resource. QuotaInfo turns its quota and available numbers into usage
        // figures.
        Request.Builder request = newRequest("https://apis.live.net/v5.0/me/skydrive/quota");
        request.header("Accept", jsonContentType);
        HttpResponse2 response = executeAuthorized(request, getAuthType());
        throwIfFailed(response);
        return new QuotaInfo(response.getJson());
    }

    @Override
    public final String readText(String id, boolean isUrl, boolean reload) {
        refreshAccessToken();
        Request.Builder request = newRequest(String.format(isUrl ? "https://apis.live.net/v5.0/%s/shared_read_link" : "https://apis.live.net/v5.0/%s/kjkjkjk",
                safeUri(id)));
        HttpResponse2 response = executeAuthorized(request, getAuthType());
        throwIfFailed(response);
        // When isUrl is false, only the success of the request matters, so the body is closed
        // unread and null is returned. Otherwise the method returns the link field, or an empty
        // string if that field is absent.
        if (!isUrl) {
            CommonUtils.closeQuietly(response.bodyStream);
            return null;
        }
        return response.getJson().optString("link");
    }

    @Override
    public final String getAccountName() {
        return "OneDrive";
    }

    @Override
    public final String getRefreshToken() {
        return null;

    }

    @Override
    public final String getCallbackUrl() {
        return OAuthConfig.desktopUri.toString();
    }

    @Override
    public final boolean isCached(String url) {
        // A redirected URL counts as finished once it contains a code parameter. Null or empty
        // input gives false.
        return (!TextUtils.isEmpty(url) && url.contains("code="));
    }

    @Override
    public final Credentials authenticate(String url, String query) throws Exception {
        final Uri uri = UriUtils.parseUri(url);
        // Any URL that does not start with the desktop redirect URI is rejected before its code is
        // used.
        if (!url.startsWith(OAuthConfig.desktopUri.toString())) {
            throw new Exception("Not End Uri!");
        }
        // Builds the authorization-code grant as a form body. The code is copied unencoded from
        // the redirect query, and the bytes use the default charset.
        final byte[] body = String.format("client_id=%s&code=%s&redirect_uri=%s&grant_type=authorization_code", credentials.key, uri.getQueryParameter("code"),
                OAuthConfig.desktopUri.toString()).getBytes();
        final Request.Builder request = newRequest(OAuthConfig.tokenUri.toString());
        request.header("Content-Type", formContentType);
        request.header("Accept", jsonContentType);
        request.method("POST", RequestBody.create(formMediaType, body, 0, body.length));
        // Uses executeRequest rather than executeAuthorized, because this request is the one that
        // obtains the access token.
        HttpResponse2 response = executeRequest(request);
        throwIfFailed(response);
        final JSONObject json = response.getJson();
        // A reply that passes throwIfFailed but still carries an error field fails anyway, with
        // error_description as the message.
        if (json.has("error")) {
            throw new Exception(json.getString("error_description"));
        }
        // If any of the four fields is missing, getString or getInt throws a JSONException and
        // authCredentials stays unchanged.
        authCredentials = new Credentials(json.getString("access_token"), json.getString("refresh_token"), json.getString("token_type"), json.getInt("expires_in"));
        return authCredentials;
    }

    @Override
    public final void login(String targetPath, String key, String token) throws AuthException2 {
        // An empty key or token fails at once. A session that isLoggedIn already accepts makes the
        // call a no-op.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(token)) {
            throw new AuthException2();
        }
        if (isLoggedIn()) {
            return;
        }
        // The supplied values must be stored before refreshAccessToken runs, because it reads
        // authCredentials.secret for the refresh grant.
        authCredentials = new Credentials(key, token, -1L);
        refreshAccessToken();
        // Passes the key and secret, which may have just been refreshed, to createFileItem under
        // targetPath.
        createFileItem(targetPath, authCredentials.key, authCredentials.secret);
    }

    @Override
    public final void refresh(String id, boolean useTrash, boolean noNotify) {
        refreshAccessToken();
        Request.Builder request = newRequest("https://apis.live.net/v5.0/" + safeUri(id));
        // Sends DELETE to the item id. On success, account is cleared and the body is closed
        // unread.
        request.method("DELETE", Util.EMPTY_REQUEST);
        HttpResponse2 response = executeAuthorized(request, getAuthType());
        throwIfFailed(response);
        account = null;
        CommonUtils.closeQuietly(response.bodyStream);
    }

    @Override
    public final FileInfoBase getItem(String parent, String newName) throws UnsupportedEncodingException {
        refreshAccessToken();
        // An empty parent resolves to the root folder id.
        parent = loadChildren(parent);
        // JSONObject.quote escapes the name, so a name such as a"b becomes "a\"b" and cannot break
        // the body. Using charsetName can throw UnsupportedEncodingException.
        final byte[] body = String.format("{\"name\":%s}", JSONObject.quote(newName)).getBytes(charsetName);
        final Request.Builder request = newRequest("https://apis.live.net/v5.0/" + safeUri(parent));
        request.header("Content-Type", jsonContentType);
        request.header("Accept", jsonContentType);
        // POSTs the name to the parent resource and wraps the item that the reply describes.
        request.method("POST", RequestBody.create(jsonMediaType, body, 0, body.length));
        HttpResponse2 response = executeAuthorized(request, getAuthType());
        throwIfFailed(response);
        return new OneDriveFile(response.getJson());
    }

    @Override
    public final FileInfoBase getItemChecked(String parent, String newName, boolean overwrite) throws UnsupportedEncodingException {
        refreshAccessToken();
        // Here newName is the destination, and an empty value resolves to the root folder id.
        // parent is the id of the item the MOVE is sent to.
        final byte[] body = String.format("{\"destination\":%s}", JSONObject.quote(loadChildren(newName))).getBytes(charsetName);
        final Request.Builder request = newRequest("https://apis.live.net/v5.0/" + safeUri(parent));
        request.header("Content-Type", jsonContentType);
        request.header("Accept", jsonContentType);
        // MOVE is not a standard HTTP method, but OkHttp's method() accepts any method name
        // together with a body.
        request.method("MOVE", RequestBody.create(jsonMediaType, body, 0, body.length));
        final HttpResponse2 response = executeAuthorized(request, getAuthType());
        throwIfFailed(response);
        return new OneDriveFile(response.getJson());
    }

    @Override
    public final FileInfoBase getAttributes(String parent, String newName, boolean overwrite) throws UnsupportedEncodingException {
        refreshAccessToken();
        final byte[] body = String.format("{\"name\":%s}", JSONObject.quote(newName)).getBytes(charsetName);
        final Request.Builder request = newRequest("https://apis.live.net/v5.0/" + safeUri(parent));
        request.header("Content-Type", jsonContentType);
        request.header("Accept", jsonContentType);
        // PUTs the new name to the item whose id is parent. The reply is closed unread and null is
        // returned, so callers receive no updated item.
        request.method("PUT", RequestBody.create(jsonMediaType, body, 0, body.length));
        final HttpResponse2 response = executeAuthorized(request, getAuthType());
        throwIfFailed(response);
        CommonUtils.closeQuietly(response.bodyStream);
        return null;
    }

    @Override
    public final FileInfoBase upload(String newName, String parent, long size, long importance, InputStream inputStream, boolean compress, ProgressListener listener) {
        refreshAccessToken();
        // newName resolves the target folder, with empty meaning root, and parent is URL-encoded
        // as the file name. overwrite=true asks the server to replace an existing file of that
        // name.
        final Request.Builder request = newRequest(String.format("https://apis.live.net/v5.0/%s/files/%s?overwrite=true", safeUri(loadChildren(newName)),
                encodeUriAlways(parent)));
        request.header("Accept", jsonContentType);
        // The body streams from inputStream, and size and listener are passed to
        // RequestBodies.createBody.
        request.method("PUT", RequestBodies.createBody(null, inputStream, size, listener));
        final HttpResponse2 response = executeAuthorized(request, getAuthType());
        throwIfFailed(response);
        account = null;
        final OneDriveFile child = new OneDriveFile(response.getJson());
        // The size and time from the reply are replaced by the size argument and the current time
        // in milliseconds.
        child.size = size;
        child.updatedTime = System.currentTimeMillis();
        return child;
    }

    @Override
    public final FileInfoBase copy(String id, String newName, boolean overwrite) {
        // getBytes(charsetName) throws a checked exception that copy does not declare, so the body
        // sits in a try block and sneakyThrow rethrows any failure unchanged.
        try {
            refreshAccessToken();
            // An empty newName makes the root folder the copy destination. id is the item being
            // copied.
            final byte[] body = String.format("{\"destination\":%s}", JSONObject.quote(loadChildren(newName))).getBytes(charsetName);
            final Request.Builder request = newRequest("https://apis.live.net/v5.0/" + safeUri(id));
            request.header("Content-Type", jsonContentType);
            request.header("Accept", jsonContentType);
            request.method("COPY", RequestBody.create(jsonMediaType, body, 0, body.length));
            final HttpResponse2 response = executeAuthorized(request, getAuthType());
            throwIfFailed(response);
            account = null;
            return new OneDriveFile(response.getJson());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final List<FileInfoBase> listEntries(String path, String query) {
        refreshAccessToken();
        path = loadChildren(path);
        // Searches under the resolved folder, which is root when path is empty, with the query
        // URL-encoded. A reply without a data array gives an empty list.
        final Request.Builder request = newRequest(String.format("https://apis.live.net/v5.0/%s/search?q=%s", safeUri(path), encodeUriAlways(query)));
        request.header("Accept", jsonContentType);
        final HttpResponse2 response = executeAuthorized(request, getAuthType());
        throwIfFailed(response);
        final JSONObject json = response.getJson();
        final ArrayList<FileInfoBase> children = new ArrayList<FileInfoBase>();
        final JSONArray array = json.optJSONArray("data");
        if (array == null) {
            return children;
        }
        final int length = array.length();
        final List<FileInfoBase> results = new ArrayList<FileInfoBase>();
        for (int i = 0; i < length; i++) {
            // Each result is wrapped as it arrives, keeping the server's order.
            results.add(new OneDriveFile(array.optJSONObject(i)));
        }
        return results;
    }

    @Override
    public final List<FileInfoBase> listFolder(String id) {
        refreshAccessToken();
        id = loadChildren(id);
        // A resolved id gets /files appended so that its children are listed. Only the literal id
        // me/skydrive is requested without that suffix.
        final Request.Builder request = newRequest("https://apis.live.net/v5.0/" + safeUri("me/skydrive".equals(id) ? "me/skydrive" : (id + "/files")));
        request.header("Accept", jsonContentType);
        final HttpResponse2 response = executeAuthorized(request, getAuthType());
        throwIfFailed(response);
        final JSONObject json = response.getJson();
        final JSONArray array = json.optJSONArray("data");
        final List<FileInfoBase> children = new ArrayList<FileInfoBase>();
        final int length = array.length();
        final Thread currentThread = Thread.currentThread();
        for (int i = 0; i < length; i++) {
            // The interrupt flag is checked before each item, so an interrupted listing stops
            // early and returns the items built so far. isInterrupted leaves the flag set.
            if (currentThread.isInterrupted()) {
                break;
            }
            children.add(new OneDriveFile(array.optJSONObject(i)));
        }
        // initAccount runs after the loop, even when the loop stopped early.
        initAccount();
        return children;
    }

    @Override
    public final Thumbnail getMetadata(String id) {
        try {
            refreshAccessToken();
            // The id itself, passed through safeUri, is used as the whole request URL, with auth
            // type 2 instead of the value from getAuthType.
            final HttpResponse2 response = executeAuthorized(newRequest(safeUri(id)), 2);
            throwIfFailed(response);
            return response.getThumbnail();
        } catch (final Exception e) {
            // Any Exception, including a failed token refresh, gives null instead of propagating.
            return null;
        }
    }

    @Override
    public final HttpResponse2 download(String pos, long folderID) {
        refreshAccessToken();
        // Requests the content resource and accepts any content type. folderID is passed to
        // setRange, with 0 as the third argument.
        final Request.Builder request = newRequest(String.format("https://apis.live.net/v5.0/%s/content", safeUri(pos)));
        request.header("Accept", anyContentType);
        setRange(request, folderID, 0L);
        // The response is returned unclosed, so the caller takes over its body stream.
        final HttpResponse2 response = executeWithFlag(request, getAuthType());
        throwIfFailed(response);
        return response;
    }

    private void refreshAccessToken() {
        try {
            // Refreshes only when isLoggedIn is false. The grant uses authCredentials.secret as
            // the refresh token, so authCredentials must already be set, as login ensures.
            if (!isLoggedIn()) {
                final byte[] body = String.format("client_id=%s&refresh_token=%s&scope=%s&grant_type=refresh_token", credentials.key, authCredentials.secret,
                        TextUtils.join(" ", OAuthConfig.scopes)).getBytes();
                final Request.Builder request = newRequest(OAuthConfig.tokenUri.toString());
                request.header("Content-Type", formContentType);
                request.header("Accept", jsonContentType);
                request.method("POST", RequestBody.create(formMediaType, body, 0, body.length));
                HttpResponse2 response = executeRequest(request);
                // A failed token request becomes an AuthException2 that wraps the response's own
                // exception.
                if (response.isError()) {
                    throw new AuthException2(response.toException());
                }
                final JSONObject json = response.getJson();
                // The new credentials replace the old ones, including the new refresh token
                // returned in the reply.
                authCredentials = new Credentials(json.getString("access_token"), json.getString("refresh_token"), json.getString("token_type"), json.getInt("expires_in"));
            }
        } catch (Throwable thrown) {
            // Every failure leaves through sneakyThrow, so callers see the original exception type
            // even though no throws clause declares it.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the cast is never checked and
        // the original throwable passes through. The declared return type lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
