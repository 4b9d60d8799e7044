/*
 * Talks to a cloud-disk REST API over OAuth2 and maps its JSON replies to VDiskFile and
 * VDiskAccount objects for the HttpBase framework. Every remote call except login and authenticate
 * starts with refreshToken, so authCredentials holds a usable access token before it goes into the
 * query string. authenticate or login must therefore run first to seed authCredentials, whose key
 * is the access token and whose secret is the refresh token. Form-encoded POSTs carry file
 * operations on the "basic" root, and GETs carry listings, search, thumbnails and account info.
 * Downloads use the main API host, while uploads are sent with PUT to a separate upload host.
 */
package com.fenbemex.http.lordalor.v;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.PathUtils;
import app.util.UriUtils;

import android.text.TextUtils;

import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.fileio.Thumbnail;
import com.fenbemex.http.AccountProvider;
import com.fenbemex.http.Credentials;
import com.fenbemex.http.HttpBase;
import com.fenbemex.http.HttpResponse2;
import com.fenbemex.http.RequestBodies;

import errors.AuthException2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class VDiskProvider extends HttpBase {

  /**
   * Stores the app key and secret as credentials, which are sent as client_id and client_secret in
   * token requests and in the authorize URL; the other arguments go to HttpBase unchanged.
   */
  public VDiskProvider(final String appKey, final String appSecret,
      final Charset encoding, final boolean symlink, final String refresh,
      final boolean paging, String metadataUrl) {
    super(encoding, symlink, refresh, paging, metadataUrl);
    // Seeds the entry cache with an empty VDiskFile for the root path.
    entries.put("/", new VDiskFile());
    credentials = new Credentials(appKey, appSecret);
  }

  // Renews the access token with the refresh token unless the current one is still valid.
  @SneakyThrows
  private synchronized void refreshToken() {
    if (!isLoggedIn()) {
      // With FORM_COMMON, for key K, secret S and refresh token R, the body becomes
      // client_id=K&client_secret=S&grant_type=refresh_token&refresh_token=R.
      final byte[] formData = String.format(FORM_COMMON,
          credentials.key, credentials.secret, "refresh_token",
          "refresh_token=" + authCredentials.secret).getBytes();
      final Request.Builder builder = newRequest(
          "https://auth.sina.com.cn/oauth2/access_token");
      builder.header("Content-Type", formContentType);
      builder.header("Accept", jsonContentType);
      builder.method("POST",
          RequestBody.create(formMediaType, formData, 0, formData.length));
      final HttpResponse2 response = executeRequest(builder);
      // A failed renewal is thrown as AuthException2; @SneakyThrows lets checked exceptions leave
      // this method even though it declares none.
      if (response.isError()) {
        throw new AuthException2(response.toException());
      }
      final JSONObject json = response.getJson();
      // Both tokens are replaced together, so the refresh token from the reply is used for the
      // next renewal and the old one is dropped.
      authCredentials = new Credentials(json.getString("access_token"),
          json.getString("refresh_token"), json.getInt("expires_in"));
    }
  }

  @Override
  public HttpResponse2 download(final String path, final long offset) {
    refreshToken();
    final Request.Builder builder = newRequest(
        String.format(WEIPAN_URL + "files/basic%s?access_token=%s",
            UriUtils.joinPath(path, "/"), authCredentials.key));
    builder.header("Accept", anyContentType);
    setRange(builder, offset, 0L);
    // The response is returned with its body unread, which leaves the caller to consume and close
    // the stream.
    final HttpResponse2 response = executeChecked(builder, false);
    throwIfFailed(response);
    return response;
  }

  @Override
  public Credentials authenticate(final String code, final String redirectUri)
      throws JSONException {
    // The code argument holds the full redirect URI, and only its code query parameter is sent, so
    // callbackUrl?code=abc yields code=abc&redirect_uri= followed by callbackUrl.
    final byte[] formData = String.format(FORM_COMMON,
        credentials.key, credentials.secret, "authorization_code",
        "code=" + UriUtils.parseUri(code).getQueryParameter("code")
            + "&redirect_uri=" + callbackUrl)
                .getBytes();
    final Request.Builder builder = newRequest(
        "https://auth.sina.com.cn/oauth2/access_token");
    builder.header("Content-Type", formContentType);
    builder.header("Accept", jsonContentType);
    builder.method("POST",
        RequestBody.create(formMediaType, formData, 0, formData.length));
    final HttpResponse2 response = executeRequest(builder);
    throwIfFailed(response);
    final JSONObject json = response.getJson();
    // Stores the returned tokens with the expires_in lifetime; later calls renew them through
    // refreshToken.
    authCredentials = new Credentials(json.getString("access_token"),
        json.getString("refresh_token"), json.getInt("expires_in"));
    return authCredentials;
  }

  @Override
  public FileInfoBase upload(final String parent, final String name,
      final long length, final long offset, final InputStream in,
      final boolean expectingRedirect, final ProgressListener listener) {
    refreshToken();
    // Sends overwrite=true so the upload may replace a file already at that path.
    final Request.Builder builder = newRequest(
        String.format(UPLOAD_URL + "files_put/basic%s?access_token=%s&overwrite=true",
            UriUtils.joinPath(AppUtils.joinPath(parent, name), "/"),
            authCredentials.key));
    builder.header("Content-Type", binaryContentType);
    builder.method("PUT",
        RequestBodies.createBody(binaryMediaType, in, length, listener));
    final HttpResponse2 response = executeRequest(builder);
    throwIfFailed(response);
    // Clears the inherited account field after a change to stored data; copy and delete do the
    // same, while create-folder, move and rename leave it as it is.
    account = null;
    return new VDiskFile(response.getJson());
  }

  @Override
  public FileInfoBase copy(final String source, final String targetFolder,
      final boolean expectingRedirect) {
    refreshToken();
    // The copy keeps the source file name, so copying /a/b.txt into /c targets /c/b.txt.
    final String target = AppUtils.joinPath(targetFolder,
        PathUtils.getFileName(source));
    final Request.Builder builder = newRequest(
        String.format(WEIPAN_API_URL + "fileops/copy?access_token=%s",
            authCredentials.key));
    builder.header("Content-Type", formContentType);
    final FormBody.Builder formBuilder = new FormBody.Builder();
    formBuilder.add("root", "basic");
    formBuilder.add("from_path", source);
    formBuilder.add("to_path", target);
    builder.method("POST", formBuilder.build());
    final HttpResponse2 response = executeRequest(builder);
    throwIfFailed(response);
    account = null;
    return new VDiskFile(response.getJson());
  }

  @Override
  public void refresh(final String path, final boolean addOrRemove,
      final boolean fetch) {
    refreshToken();
    final Request.Builder builder = newRequest(String
        .format(WEIPAN_API_URL + "fileops/delete?access_token=%s", authCredentials.key));
    builder.header("Content-Type", formContentType);
    final FormBody.Builder formBuilder = new FormBody.Builder();
    formBuilder.add("root", "basic");
    formBuilder.add("path", path);
    builder.method("POST", formBuilder.build());
    final HttpResponse2 response = executeRequest(builder);
    throwIfFailed(response);
    account = null;
    CommonUtils.closeQuietly(response.bodyStream);
  }

  @Override
  public FileInfoBase getItem(final String parent, final String name) {
    refreshToken();
    final Request.Builder builder = newRequest(String.format(
        WEIPAN_API_URL + "fileops/create_folder?access_token=%s", authCredentials.key));
    builder.header("Content-Type", formContentType);
    final FormBody.Builder formBuilder = new FormBody.Builder();
    formBuilder.add("root", "basic");
    formBuilder.add("path", AppUtils.joinPath(parent, name));
    builder.method("POST", formBuilder.build());
    final HttpResponse2 response = executeRequest(builder);
    throwIfFailed(response);
    return new VDiskFile(response.getJson());
  }

  @Override
  public FileInfoBase getItemChecked(final String source,
      final String targetFolder, final boolean expectingRedirect) {
    refreshToken();
    final String target = AppUtils.joinPath(targetFolder,
        PathUtils.getFileName(source));
    final Request.Builder builder = newRequest(
        String.format(WEIPAN_API_URL + "fileops/move?access_token=%s",
            authCredentials.key));
    builder.header("Content-Type", formContentType);
    final FormBody.Builder formBuilder = new FormBody.Builder();
    formBuilder.add("root", "basic");
    formBuilder.add("from_path", source);
    formBuilder.add("to_path", target);
    builder.method("POST", formBuilder.build());
    final HttpResponse2 response = executeRequest(builder);
    throwIfFailed(response);
    return new VDiskFile(response.getJson());
  }

  @Override
  public String readText(final String path, final boolean addOrRemove,
      final boolean fetch) {
    refreshToken();
    final Request.Builder builder = newRequest(
        String.format(WEIPAN_API_URL + "shares/basic%s?access_token=%s",
            UriUtils.joinPath(path, "/"), authCredentials.key));
    builder.header("Content-Type", formContentType);
    final FormBody.Builder formBuilder = new FormBody.Builder();
    formBuilder.add("cancel", String.valueOf(!addOrRemove));
    builder.method("POST", formBuilder.build());
    final HttpResponse2 response = executeRequest(builder);
    throwIfFailed(response);
    return response.getJson().optString("url");
  }

  @Override
  public void login(final String code, final String token, final String secret)
      throws AuthException2 {
    // An empty or null token or secret is rejected before any request is made.
    if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {
      throw new AuthException2();
    }
    // Credentials are replaced only when isLoggedIn is false; the -1 expiry goes into Credentials,
    // and refreshToken then renews the pair only if isLoggedIn still reports false before
    // createFileItem receives the resulting tokens.
    if (!isLoggedIn()) {
      authCredentials = new Credentials(token, secret, -1L);
      refreshToken();
      createFileItem(code, authCredentials.key, authCredentials.secret);
    }
  }

  @Override
  public FileInfoBase getAttributes(final String path, final String name,
      final boolean fetch) {
    refreshToken();
    final String newName = AppUtils.joinPath(AppUtils.getParentPath(path), name);
    final Request.Builder builder = newRequest(
        String.format(WEIPAN_API_URL + "fileops/move?access_token=%s",
            authCredentials.key));
    builder.header("Content-Type", formContentType);
    final FormBody.Builder formBuilder = new FormBody.Builder();
    formBuilder.add("root", "basic");
    formBuilder.add("from_path", path);
    formBuilder.add("to_path", newName);
    builder.method("POST", formBuilder.build());
    final HttpResponse2 response = executeRequest(builder);
    throwIfFailed(response);
    return new VDiskFile(response.getJson());
  }

  @Override
  public List<FileInfoBase> listEntries(final String path, final String query)
      throws IOException, JSONException {
    refreshToken();
    // The query is percent-encoded before it is inserted; the reply is a bare JSON array with one
    // object per match.
    final Request.Builder builder = newRequest(String.format(
        WEIPAN_API_URL + "search/basic%s?query=%s&access_token=%s&include_deleted=false",
        UriUtils.joinPath(path, "/"), encodeUriAlways(query),
        authCredentials.key));
    builder.header("Accept", jsonContentType);
    final HttpResponse2 response = executeRequest(builder);
    throwIfFailed(response);
    final JSONArray array = response.getJsonArray();
    final int len = array.length();
    final List<FileInfoBase> files = new ArrayList<>();
    for (int i = 0; i < len; i++) {
      files.add(new VDiskFile(array.optJSONObject(i)));
    }
    return files;
  }

  @Override
  public boolean isCached(final String cached) {
    // Recognises the OAuth redirect and is true only for a non-empty string that starts with
    // callbackUrl and contains code=, such as callbackUrl followed by ?code=xyz; null or empty
    // input gives false.
    return !TextUtils.isEmpty(cached) && cached.startsWith(callbackUrl)
        && cached.contains("code=");
  }

  @Override
  public List<FileInfoBase> listFolder(final String path) {
    refreshToken();
    final Request.Builder builder = newRequest(String.format(
        WEIPAN_API_URL + "metadata/basic%s?access_token=%s&list=true&include_deleted=false",
        UriUtils.joinPath(path, "/"), authCredentials.key));
    builder.header("Accept", jsonContentType);
    final HttpResponse2 response = executeRequest(builder);
    throwIfFailed(response);
    final JSONArray items = response.getJson().optJSONArray("contents");
    // A reply without contents yields an empty list, and initAccount is then skipped.
    if (items == null) {
      return new ArrayList<>();
    }
    final List<FileInfoBase> result = new ArrayList<>();
    final int len = items.length();
    final Thread thisThread = Thread.currentThread();
    // The loop stops early when the thread is interrupted and returns the entries built so far.
    for (int i = 0; i < len && !thisThread.isInterrupted(); i++) {
      final JSONObject value = items.optJSONObject(i);
      result.add(new VDiskFile(value));
    }
    // initAccount runs after every listing that had contents, including one cut short by an
    // interrupt.
    initAccount();
    return result;
  }

  @Override
  public Thumbnail getMetadata(final String path) {
    // Any failure, including a failed token renewal or an HTTP error, becomes a null thumbnail.
    try {
      refreshToken();
      final Request.Builder builder = newRequest(String.format(
          WEIPAN_API_URL + "thumbnails/basic%s?access_token=%s&size=m",
          UriUtils.joinPath(path, "/"), authCredentials.key));
      builder.header("Accept", jsonContentType);
      final HttpResponse2 response = executeRequest(builder);
      throwIfFailed(response);
      return response.getStream();
    } catch (final Exception e) {
      return null;
    }
  }

  @Override
  public String getAccountName() {
    return "VDisk";
  }

  @Override
  public String getRefreshToken() {
    return null;
  }

  @Override
  public String getAuthToken() {
    // Builds the browser authorization URL asking for an authorization code, with callbackUrl
    // passed through safeUri; a redirect back carrying code= is what isCached accepts and
    // authenticate parses.
    return String.format(AUTH_URL + "authorize"
        + "?response_type=code&client_id=%s&redirect_uri=%s&display=mobile",
        credentials.key, safeUri(callbackUrl));
  }

  @Override
  public AccountProvider loadAccount() {
    refreshToken();
    final Request.Builder builder = newRequest(
        String.format(WEIPAN_API_URL + "account/info?access_token=%s",
            authCredentials.key));
    builder.header("Accept", jsonContentType);
    final HttpResponse2 response = executeRequest(builder);
    throwIfFailed(response);
    // Account info is fetched again on each call; a missing quota_info leaves both quota figures
    // at zero.
    return new VDiskAccount(response.getJson());
  }

  private static final String AUTH_URL = "https://auth.sina.com.cn/oauth2/";

  private static final String WEIPAN_URL = "https://api.weipan.cn/2/";

  /**
   * Holds the same base as WEIPAN_URL; metadata, file operations, search, shares, thumbnails and
   * account calls use this name, while download uses WEIPAN_URL.
   */
  private static final String WEIPAN_API_URL = WEIPAN_URL;

  private static final String UPLOAD_URL = "https://upload-vdisk.sina.com.cn/2/";

  /**
   * Takes four placeholders: client id, client secret, grant type, and then the grant-specific
   * parameters appended as given.
   */
  private static final String FORM_COMMON = "client_id=%s&client_secret=%s&grant_type=%s&%s";

}
