/*
 * Talks to the pcloud HTTP API for listing, transfer, copy, move, rename, delete, folder creation,
 * public links, thumbnails and account quota, turning JSON metadata into PCloudFile and
 * PCloudUserInfo objects. Most calls build a request with newRequest, send it through
 * executeAuthorized with 3 as the second argument, check it with throwIfFailed and then read the
 * JSON body. Sign-in runs in order: getAuthToken gives the authorize URL, isCached recognises the
 * redirect that carries a code, and authenticate trades that code for an access token kept in
 * authCredentials. Calls that change stored data set the inherited account field to null.
 */
package com.fenbemex.h.pcloud;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.PathUtils;
import app.util.UriUtils;

import android.net.Uri;
import android.text.TextUtils;

import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.fileio.Thumbnail;
import com.fenbemex.http.AccountProvider;
import com.fenbemex.http.Credentials;
import com.fenbemex.http.HttpBase;
import com.fenbemex.http.HttpResponse2;
import com.fenbemex.http.RequestBodies;
import com.fenbemex.resources.Theme;

import errors.AuthException2;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PCloudFileSystem extends HttpBase {

    /**
     * Walks the array depth-first and adds each entry whose name contains filter,
     * case-sensitively, so an empty filter matches all. A folder's children are added before the
     * folder itself: for a folder "a" holding "ab.txt" and filter "a" the list becomes [ab.txt,
     * a]. The same list is filled and returned.
     */
    private List<FileInfoBase> collectFiles(List<FileInfoBase> resultList, JSONArray array,
            String filter) {

        final int length = array.length();
        for (int ii = 0; ii < length; ii++) {

            final JSONObject meta = array.optJSONObject(ii);

            final JSONArray contents = meta.optJSONArray("contents");
            if (contents != null) {
                collectFiles(resultList, contents, filter);
            }

            final PCloudFile info = new PCloudFile(meta);
            if (info.name.contains(filter)) {
                resultList.add(info);
            }
        }

        return resultList;
    }

    public PCloudFileSystem(final String clientKey, final String clientSecret, Charset charset,
            boolean isProxyEnabled, String proxyHost, boolean ssl, String portTxt) {
        super(charset, isProxyEnabled, proxyHost, ssl, portTxt);
        // The root path gets an empty PCloudFile so it is present in entries before any listing.
        entries.put("/", new PCloudFile());
        // credentials holds the app's client key and secret, which authenticate and getAuthToken
        // send; the user's token is kept in authCredentials instead.
        credentials = new Credentials(clientKey, clientSecret);
    }

    @Override
    public final AccountProvider loadAccount() {
        final Request.Builder req = newRequest("https://api.pcloud.com/userinfo");
        req.header("Accept", jsonContentType);

        HttpResponse2 res = executeAuthorized(req, 3);
        throwIfFailed(res);

        // The quota and used quota in the userinfo reply become the account's Quota.
        return new PCloudUserInfo(res.getJson());
    }

    @Override
    public final HttpResponse2 download(String path, long pos) throws JSONException {

        // 1- discover file url
        {
            // getfilelink returns no file bytes, only a path and a list of hosts; the content is
            // then fetched from the first host.
            final Request.Builder req = newRequest(String.format(
                    "https://api.pcloud.com/getfilelink?path=%s", encodeUriAlways(path)));
            req.header("Accept", jsonContentType);

            HttpResponse2 res = executeWithFlag(req, 3);
            throwIfFailed(res);

            JSONObject data = res.getJson();

            String srv = data.optString("path");
            String host = data.getJSONArray("hosts").optString(0);

            // 2- Download file
            Request.Builder downloadReq = newRequest(safeUri("https://" + host + srv));
            downloadReq.header("Accept", anyContentType);

            // pos is passed as the range start so a resumed transfer can continue from that byte.
            setRange(downloadReq, pos, 0L);

            HttpResponse2 downloadRes = executeWithFlag(downloadReq, 3);
            throwIfFailed(downloadRes);

            return downloadRes;
        }
    }

    @Override
    public final Credentials authenticate(String cached, String refreshToken)
            throws JSONException {
        {

            // Parse the authorization code from the redirect URL.
            final Uri uri = UriUtils.parse(cached);
            // cached is the full redirect URL accepted by isCached; its code query parameter is
            // the one-time authorization code.
            final String code = uri.getQueryParameter("code");

            // The code is sent as a form body together with the client key, the secret and the
            // same callbackUrl that getAuthToken puts in the authorize URL.
            final byte[] body = String
                    .format("grant_type=authorization_code&code=%s&client_id=%s&client_secret=%s&redirect_uri=%s",
                            code, credentials.key, credentials.secret, callbackUrl)
                    .getBytes();

            final Request.Builder req = newRequest("https://api.pcloud.com/oauth2_token");

            req.header("Content-Type", formContentType);
            req.header("Accept", jsonContentType);

            req.method("POST", RequestBody.create(formMediaType, body, 0, body.length));

            final HttpResponse2 res = executeRequest(req);
            throwIfFailed(res);

            final JSONObject tokenJson = res.getJson();

            // getString throws JSONException if access_token, userid or token_type is absent, so
            // no partial credentials are stored; the last argument is 0L.
            authCredentials = new Credentials(tokenJson.getString("access_token"),
                    tokenJson.getString("userid"), tokenJson.getString("token_type"), 0L);

            return authCredentials;
        }
    }

    @Override
    @SneakyThrows
    public final FileInfoBase upload(String path, String name, long size, long offset, InputStream in,
            boolean overwrite, ProgressListener listener) {
        // The target folder and file name travel as query parameters, while the raw bytes stream
        // as the body through RequestBodies, which reports progress to listener.
        final Request.Builder req = newRequest(String.format(
                "https://api.pcloud.com/uploadfile?path=%s&filename=%s&nopartial=1&renameifexists=1",
                encodeUriAlways(path), encodeUriAlways(name)));

        req.header("Content-Type", binaryContentType);
        req.method("POST", RequestBodies.createBody(binaryMediaType, in, size, listener));

        HttpResponse2 res = executeAuthorized(req, 3);
        throwIfFailed(res);

        // account is cleared after this change, as in copy and delete, since stored usage is now
        // different.
        account = null;
        // uploadfile returns metadata as an array; its first element describes the stored file.
        final JSONArray meta = res.getJson().getJSONArray("metadata");
        return new PCloudFile(meta.optJSONObject(0));
    }

    @Override
    @SneakyThrows
    public final FileInfoBase copy(String path, String targetPath, boolean overwrite) {
        // Overwriting is not supported
        if (overwrite) {
            throw new Exception();
        }

        // The copy keeps the source file name inside targetPath, and noover=1 is sent so an
        // existing file there is not replaced.
        final String fileName = PathUtils.getFileName(path);
        final String toPath = AppUtils.joinPath(targetPath, fileName);

        final Request.Builder req = newRequest(String.format(
                "https://api.pcloud.com/copyfile?path=%s&topath=%s&noover=1", encodeUriAlways(path),
                encodeUriAlways(toPath)));

        req.header("Accept", jsonContentType);

        HttpResponse2 res = executeAuthorized(req, 3);
        throwIfFailed(res);

        account = null;
        return new PCloudFile(res.getJsonObject("metadata"));
    }

    @Override
    public final void refresh(String path, boolean isDirectory, boolean clear) {
        // Deletes the file, or the folder with all its contents
        Request.Builder req = newRequest(String.format(
                isDirectory ? "https://api.pcloud.com/deletefolderrecursive?path=%s"
                        : "https://api.pcloud.com/deletefile?path=%s",
                encodeUriAlways(path)));

        req.header("Accept", jsonContentType);

        HttpResponse2 res = executeAuthorized(req, 3);
        throwIfFailed(res);

        account = null;
        // The delete reply body is never read, so its stream is closed here to release the
        // connection.
        CommonUtils.closeQuietly(res.bodyStream);
    }

    @Override
    public final FileInfoBase getItem(String path, String name) throws JSONException {
        // Creates a folder
        Request.Builder req = newRequest(String.format(
                "https://api.pcloud.com/createfolder?path=%s&name=%s",
                encodeUriAlways(AppUtils.joinPath(path, name)), encodeUriAlways(name)));
        req.header("Accept", jsonContentType);

        HttpResponse2 res = executeAuthorized(req, 3);
        throwIfFailed(res);

        // The reply's metadata object describes the newly created folder.
        return new PCloudFile(res.getJsonObject("metadata"));
    }

    @Override
    public final FileInfoBase getItemChecked(String path, String name, boolean isDirectory)
            throws JSONException {
        // Move the item into the target folder
        String fileName = PathUtils.getFileName(path);
        // name is the destination folder here, not a new name: the item keeps its own file name,
        // so moving /a/x.txt into /b targets the join of /b and x.txt.
        String toPath = AppUtils.joinPath(name, fileName);

        // Files and folders use separate endpoints that take the same path and topath parameters.
        Request.Builder req = newRequest(String.format(isDirectory ? "https://api.pcloud.com/renamefolder?path=%s&topath=%s"
                : "https://api.pcloud.com/renamefile?path=%s&topath=%s",
                encodeUriAlways(path), encodeUriAlways(toPath)));
        req.header("Accept", jsonContentType);

        HttpResponse2 res = executeAuthorized(req, 3);
        throwIfFailed(res);

        return new PCloudFile(res.getJsonObject("metadata"));
        

    }

    @Override
    public final String readText(String path, boolean clear, boolean isDirectory) {
        // Get public link
        Request.Builder req = newRequest(String.format(isDirectory ? "https://api.pcloud.com/getfolderpublink?path=%s"
                : "https://api.pcloud.com/getfilepublink?path=%s", encodeUriAlways(path)));

        req.header("Accept", jsonContentType);

        HttpResponse2 res = executeAuthorized(req, 3);
        throwIfFailed(res);

        // optString gives an empty string if the reply has no link field.
        return res.getJson().optString("link");
    }

    @Override
    public final void login(final String path, final String clientKey, final String clientSecret)
            throws AuthException2 {
        // An empty key or secret is rejected first; when already logged in, the call returns
        // without touching authCredentials.
        if (TextUtils.isEmpty(clientKey) || TextUtils.isEmpty(clientSecret)) {
            throw new AuthException2();
        } else if (!isLoggedIn()) {
            authCredentials = new Credentials(clientKey, clientSecret);
            createFileItem(path, authCredentials.key, authCredentials.secret);
        }
    }

    @Override
    public final FileInfoBase getAttributes(String path, String name, boolean isDirectory)
            throws JSONException {
        // Rename within the same parent folder
        String toPath = AppUtils.joinPath(AppUtils.getParentPath(path), name);

        // Only the last path segment changes: the parent of path is joined with name, so the item
        // stays in its folder.
        Request.Builder req = newRequest(String.format(
                isDirectory ? "https://api.pcloud.com/renamefolder?path=%s&topath=%s"
                        : "https://api.pcloud.com/renamefile?path=%s&topath=%s",
                encodeUriAlways(path), encodeUriAlways(toPath)));

        req.header("Accept", jsonContentType);

        HttpResponse2 res = executeAuthorized(req, 3);
        throwIfFailed(res);

        return new PCloudFile(res.getJsonObject("metadata"));

    }

    @Override
    public final List<FileInfoBase> listEntries(String path, String name) throws JSONException {
        // Recursive listing, filtered by name
        Request.Builder req = newRequest(String.format(
                "https://api.pcloud.com/listfolder?path=%s&recursive=%s&showdeleted=0&nofiles=0&noshares=0",
                encodeUriAlways(path), "1"));

        req.header("Accept", jsonContentType);

        HttpResponse2 res = executeAuthorized(req, 3);
        throwIfFailed(res);

        // The queried folder itself is left out; only its contents, fetched at every depth with
        // recursive=1, are filtered by name. A reply with no contents key yields an empty list.
        final JSONArray meta = res.getJsonObject("metadata").optJSONArray("contents");
        if (meta == null) {
            return new ArrayList<FileInfoBase>();
        }

        return collectFiles(new ArrayList<FileInfoBase>(), meta, name);
    }

    @Override
    public final boolean isCached(final String url) {
        // Accepts the redirect URL carrying an authorization code
        return !TextUtils.isEmpty(url)
                && url.startsWith(callbackUrl) && url.contains("code=");
    }

    @Override
    public final List<FileInfoBase> listFolder(String path) throws JSONException {
        // recursive=0 returns only direct children, so no collectFiles pass is needed.
        Request.Builder req = newRequest(String.format(
                "https://api.pcloud.com/listfolder?path=%s&recursive=%s&showdeleted=0&nofiles=0&noshares=0",
                encodeUriAlways(path), "0"));
        req.header("Accept", jsonContentType);

        HttpResponse2 res = executeAuthorized(req, 3);
        throwIfFailed(res);

        JSONArray meta = res.getJsonObject("metadata").optJSONArray("contents");
        if (meta == null)
            return new ArrayList<FileInfoBase>();

        List<FileInfoBase> list = new ArrayList<FileInfoBase>();

        int size = meta.length();
        // Iterate through the collection.
        Thread thread = Thread.currentThread();
        // An interrupt ends the loop early and the entries built so far are returned, still
        // followed by initAccount.
        for (int ii = 0; ii < size; ii++) {
            if (thread.isInterrupted())
                break;
            list.add(new PCloudFile(meta.optJSONObject(ii)));
        }
        initAccount();
        return list;
    }

    @Override
    public final Thumbnail getMetadata(String path) {
        try {
            // The thumbnail edge is rounded down to a multiple of 5; for example a thumbSize of
            // 128 gives 125, requested as 125x125.
            int size = (Theme.thumbSize / 5) * 5;
            Request.Builder req = newRequest(String.format(
                    "https://api.pcloud.com/getthumblink?path=%s&size=%sx%s&crop=1&type=png",
                    encodeUriAlways(path), size, size));
            req.header("Accept", jsonContentType);

            HttpResponse2 res = executeAuthorized(req, 3);
            throwIfFailed(res);

            JSONObject data = res.getJson();

            String srv = data.optString("path");
            String host = data.getJSONArray("hosts").optString(0);

            // 2- Download thumbnail
            Request.Builder thumbReq = newRequest(safeUri("https://" + host + srv));
            thumbReq.header("Accept", anyContentType);

            HttpResponse2 thumbRes = executeAuthorized(thumbReq, 3);
            throwIfFailed(thumbRes);

            return thumbRes.getStream();
        } catch (Exception e2) {
            return null;
        }
    }

    @Override
    public final String getAccountName() {
        return "pCloud";
    }

    @Override
    public final String getRefreshToken() {
        // authenticate keeps no refresh token, so there is none to return.
        return null;
    }

    @Override
    public final String getAuthToken() {
        // Builds the authorize URL for the code flow; its redirect_uri must match the callbackUrl
        // that isCached checks and authenticate sends.
        return String.format(
                "https://my.pcloud.com/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=%s",
                credentials.key, safeUri(callbackUrl));
    }
}
