/*
 * Performs Box storage operations over its REST API with OkHttp. authenticate trades the
 * redirect's authorization code for tokens, and login seeds stored credentials. Every other call
 * first runs refreshToken, then sends its request with the scheme chosen by authType. Items are
 * addressed by BoxItem query strings "id:etag", and each method keeps the part before the first
 * colon as the Box id, or the whole string if there is no colon. authCredentials, the app
 * credentials and directLink are shared across calls. upload, copy and the delete done by refresh
 * set account to null afterwards.
 */
package com.fenbemex.h.a.box;

import app.util.CommonUtils;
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

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BoxProvider extends HttpBase
{
  private boolean directLink;
 
  public BoxProvider(String key, String secret, Charset charset, boolean roaming, String hashId, boolean isDebug, String appName)
  {
    super(charset, roaming, hashId, isDebug, appName);
    // The root path maps to an empty BoxItem whose id is "0"; credentials holds the app's client
    // id and secret, which every token request sends.
    entries.put("/", new BoxItem());
    credentials = new Credentials(key, secret);
  }
 
  @SneakyThrows
  private synchronized void refreshToken()
  {
    // Because the method is synchronized, threads run this check and the token exchange one at a
    // time; if isLoggedIn holds, no request is sent.
    if (isLoggedIn())
    {
      return;
    }
 
    // The stored authCredentials.secret is sent as the refresh token, together with the app's
    // client id and secret.
    byte[] body = String.format("grant_type=refresh_token&refresh_token=%s&client_id=%s&client_secret=%s", authCredentials.secret, credentials.key,
        credentials.secret).getBytes();
    Request.Builder r = newRequest("https://www.box.com/api/oauth2/token");
    r.header("Content-Type", formContentType);
    r.header("Accept", jsonContentType);
    r.method("POST", RequestBody.create(formMediaType, body, 0, body.length));
    HttpResponse2 resp = executeRequest(r);
 
    if (resp.isError())
    {
      // A failed exchange is thrown as AuthException2 wrapping the response's exception; on
      // success authCredentials is replaced with the new tokens, token type and expiry.
      throw new AuthException2(resp.toException());
    }
 
    JSONObject json = resp.getJson();
    authCredentials = new Credentials(json.getString("access_token"), json.getString("refresh_token"), json.getString("token_type"),
        json.getInt("expires_in"));
  }
 
  // auth scheme code passed to the request executor, derived from the token type
  private int authType()
  {
    // For example, a token value of "Bearer" yields 3 and "Basic" yields 1, since case is ignored;
    // any other value, including null, yields 0.
    return "bearer".equalsIgnoreCase(authCredentials.token) ? 3 : "basic".equalsIgnoreCase(authCredentials.token) ? 1 : 0;
  }
 
  @Override
  final public HttpResponse2 download(String query, long start)
  {
    refreshToken();
    String id = query.split(":", 2)[0];
    Request.Builder r = newRequest(String.format("https://api.box.com/2.0/files/%s/content", id));
    r.header("Accept", anyContentType);
    // The response is returned without closing its body, so the caller owns the stream.
    setRange(r, start, 0L);
    HttpResponse2 resp = executeWithFlag(r, authType());
    throwIfFailed(resp);
    return resp;
  }
 
  @Override
  final public Credentials authenticate(String url, String refreshToken) throws JSONException
  {
    // The authorization code is read from the redirect URL that isCached recognises, then
    // exchanged together with the app credentials and callbackUrl.
    String code = UriUtils.parseUri(url).getQueryParameter("code");
    byte[] body = String.format("grant_type=authorization_code&code=%s&client_id=%s&client_secret=%s&redirect_uri=%s", code, credentials.key,
        credentials.secret, callbackUrl).getBytes();
    Request.Builder r = newRequest("https://www.box.com/api/oauth2/token");
    r.header("Content-Type", formContentType);
    r.header("Accept", jsonContentType);
    r.method("POST", RequestBody.create(formMediaType, body, 0, body.length));
    HttpResponse2 resp = executeRequest(r);
 
    throwIfFailed(resp);
 
    JSONObject json = resp.getJson();
 
    return authCredentials = new Credentials(json.getString("access_token"), json.getString("refresh_token"), json.getString("token_type"),
        json.getInt("expires_in"));
  }
 
  @Override
  @SneakyThrows
  final public FileInfoBase upload(String query, String name, long contentSize, long lastModified, InputStream input, boolean append, ProgressListener l)
  {
    refreshToken();
    String id = query.split(":", 2)[0];
    Request.Builder r = newRequest("https://upload.box.com/api/2.0/files/content");
    // Sends a multipart form with the target folder id as parent_id and the streamed file content
    // under name; progress is reported to l through the request body.
    r.method("POST", new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("parent_id", id).addFormDataPart("filename", name, RequestBodies.createBody(binaryMediaType, input, contentSize, l)).build());
    HttpResponse2 resp = executeAuthorized(r, authType());
    throwIfFailed(resp);
    account = null;
    // Box answers with an entries array, and its first element becomes the returned item.
    return new BoxItem(resp.getJson().optJSONArray("entries").getJSONObject(0));
  }
 
  @Override
  final public FileInfoBase copy(String path, String destination, boolean folder)
  {
    refreshToken();
    String id = path.split(":", 2)[0];
    // The destination id goes in unquoted, so "456:x" gives {"parent": {"id" : 456}}; folder picks
    // the folder or file copy endpoint.
    byte[] data = String.format("{\"parent\": {\"id\" : %s}}", destination.split(":", 2)[0]).getBytes();
    Request.Builder r = newRequest(String.format(folder ? "https://api.box.com/2.0/folders/%s/copy" : "https://api.box.com/2.0/files/%s/copy", id));
    r.header("Content-Type", jsonContentType);
    r.header("Accept", jsonContentType);
    r.method("POST", RequestBody.create(jsonMediaType, data, 0, data.length));
    HttpResponse2 resp = executeAuthorized(r, authType());
    throwIfFailed(resp);
    account = null;
    return new BoxItem(resp.getJson());
  }
 
  @Override
  final public void refresh(String query, boolean folder, boolean headers)
  {
    refreshToken();
    String id = query.split(":", 2)[0];
    // Sends DELETE for the item; folders add recursive=true so their contents are removed too, and
    // If-Match * applies it to any version.
    Request.Builder r = newRequest(String.format(folder ? "https://api.box.com/2.0/folders/%s?recursive=true" : "https://api.box.com/2.0/files/%s", id));
    r.header("If-Match", "*");
    r.method("DELETE", Util.EMPTY_REQUEST);
    HttpResponse2 resp = executeAuthorized(r, authType());
    throwIfFailed(resp);
    account = null;
    // Nothing is read from the reply, so its body stream is closed here.
    CommonUtils.closeQuietly(resp.bodyStream);
  }
 
  @Override
  final public FileInfoBase getItem(String parent, String name) throws UnsupportedEncodingException
  {
    refreshToken();
    String id = parent.split(":", 2)[0];
    // Creates a folder named name under the parent. JSONObject.quote escapes the name, and an
    // empty parent id, as from the query ":x", becomes 0.
    byte[] data = String.format("{\"name\":%s, \"parent\": {\"id\": \"%s\"}}", JSONObject.quote(name), TextUtils.isEmpty(id) ? 0 : id).getBytes(charsetName);
    Request.Builder r = newRequest("https://api.box.com/2.0/folders");
    r.header("Content-Type", jsonContentType);
    r.header("Accept", jsonContentType);
    r.method("POST", RequestBody.create(jsonMediaType, data, 0, data.length));
    HttpResponse2 resp = executeAuthorized(r, authType());
    throwIfFailed(resp);
    return new BoxItem(resp.getJson());
  }
 
  @Override
  final public FileInfoBase getItemChecked(String logId, String destination, boolean folder)
  {
    refreshToken();
    String id = logId.split(":", 2)[0];
    // Moves the item by PUTting a new parent id, inserted unquoted as in copy, with If-Match * so
    // no particular version is required.
    byte[] data = String.format("{\"parent\": {\"id\" : %s}}", destination.split(":", 2)[0]).getBytes();
    Request.Builder r = newRequest(String.format(folder ? "https://api.box.com/2.0/folders/%s" : "https://api.box.com/2.0/files/%s", id));
    r.header("Content-Type", jsonContentType);
    r.header("Accept", jsonContentType);
    r.header("If-Match", "*");
    r.method("PUT", RequestBody.create(jsonMediaType, data, 0, data.length));
    HttpResponse2 resp = executeAuthorized(r, authType());
    throwIfFailed(resp);
    return new BoxItem(resp.getJson());
  }
 
  @Override
  final public String readText(String query, boolean share, boolean folder) throws UnsupportedEncodingException
  {
    refreshToken();
    String id = query.split(":", 2)[0];
    byte[] access = String.format("{\"shared_link\": {\"access\": \"%s\"}}", share ? "open" : "company").getBytes(charsetName);
    Request.Builder r = newRequest(String.format(folder ? "https://api.box.com/2.0/folders/%s" : "https://api.box.com/2.0/files/%s", id));
    r.header("Content-Type", jsonContentType);
    r.header("Accept", jsonContentType);
    r.method("PUT", RequestBody.create(jsonMediaType, access, 0, access.length));
    HttpResponse2 resp = executeAuthorized(r, authType());
    throwIfFailed(resp);
    // The reply's shared_link supplies download_url when login enabled directLink, otherwise url.
    return new BoxItem(resp.getJson()).sharedLink.optString(directLink ? "download_url" : "url");
  }
 
  @Override
  final public void login(String rootPath, String refreshToken, String idx) throws AuthException2
  {
    // Both the refresh token and idx must be non-empty, or AuthException2 is thrown before any
    // network call.
    if (TextUtils.isEmpty(refreshToken) || TextUtils.isEmpty(idx))
    {
      throw new AuthException2();
    }
 
    if (isLoggedIn())
    {
      return;
    }
 
    // The stored values are wrapped with expiry -1, and refreshToken runs at once, fetching tokens
    // unless isLoggedIn already holds.
    authCredentials = new Credentials(refreshToken, idx, -1L);
    refreshToken();
 
    // The direct_link property turns directLink on when, after trimming, it is "true" in any case,
    // "1" or "yes". For example, " TRUE " enables it, while "no" leaves the previous value.
    String bypass = createFileItem(rootPath, authCredentials.key, authCredentials.secret).getProperties().getProperty("direct_link");
 
    if (!TextUtils.isEmpty(bypass) && (bypass.trim().equalsIgnoreCase("true") || bypass.trim().equals("1") || bypass.trim().equals("yes")))
    {
      directLink = true;
    }
 
  }
 
  @Override
  final public FileInfoBase getAttributes(String query, String name, boolean isFolder) throws UnsupportedEncodingException
  {
 
    refreshToken();
    String id = query.split(":", 2)[0];
    // Renames the item via PUT with the quoted new name and If-Match *; the reply is discarded and
    // null is returned.
    byte[] data = String.format("{\"name\": %s}", JSONObject.quote(name)).getBytes(charsetName);
    Request.Builder r = newRequest(String.format(isFolder ? "https://api.box.com/2.0/folders/%s" : "https://api.box.com/2.0/files/%s", id));
    r.header("Content-Type", jsonContentType);
    r.header("Accept", jsonContentType);
    r.header("If-Match", "*");
 
    r.method("PUT", RequestBody.create(jsonMediaType, data, 0, data.length));
    HttpResponse2 resp = executeAuthorized(r, authType());
    throwIfFailed(resp);
    CommonUtils.closeQuietly(resp.bodyStream);
 
    return null;
  }
 
  @Override
  final public List<FileInfoBase> listEntries(String id, String keyword) throws JSONException
  {
    refreshToken();
    // Runs a Box search for the URL-encoded keyword, asking for up to 10000 results at offset 0; a
    // reply without an entries array yields an empty list.
    Request.Builder r = newRequest(String.format("https://api.box.com/2.0/search?query=%s&limit=10000&offset=0", encodeUriAlways(keyword)));
    r.header("Accept", jsonContentType);
 
    HttpResponse2 resp = executeAuthorized(r, authType());
    throwIfFailed(resp);
 
    JSONObject json = resp.getJson();
    List<FileInfoBase> rows = new ArrayList<FileInfoBase>();
    JSONArray entries = json.optJSONArray("entries");
    if (entries == null)
    {
      return rows;
    }
 
    int cc = entries.length();
    List<FileInfoBase> files = new ArrayList<FileInfoBase>();
 
    for (int i = 0; i < cc; i++)
    {
      files.add(new BoxItem((JSONObject) entries.get(i)));
    }
 
    return files;
  }
 
  @Override
  final public boolean isCached(String url)
  {
    // Matches only the OAuth redirect built by getAuthToken: the URL must start with callbackUrl
    // and contain state=authenticated and a code= parameter.
    return !TextUtils.isEmpty(url) && url.startsWith(callbackUrl) && url.contains("state=" + "authenticated") && url.contains("code=");
  }
 
  @Override
  final public List<FileInfoBase> listFolder(String query)
  {
    refreshToken();
    String id = query.split(":", 2)[0];
    // Requests up to 20000 children in one page and limits the returned fields to name,
    // modification time, size and shared link.
    String url = String.format("https://api.box.com/2.0/folders/%s/items?limit=20000&offset=0&" + "fields=name,modified_at,size,shared_link", id);
 
    Request.Builder r = newRequest(url);
    r.header("Accept", jsonContentType);
    HttpResponse2 resp = executeAuthorized(r, authType());
    throwIfFailed(resp);
 
    JSONArray entries = resp.getJson().optJSONArray("entries");
    if (entries == null)
    {
      return new ArrayList<FileInfoBase>();
    }
    List<FileInfoBase> rows = new ArrayList<FileInfoBase>();
 
    int cc = entries.length();
    Thread t = Thread.currentThread();
    // An interrupt stops the loop early, and the rows built so far are still returned.
    for (int i = 0; i < cc && !t.isInterrupted(); i++)
    {
      rows.add(new BoxItem(entries.optJSONObject(i)));
    }
 
    initAccount();
 
    return rows;
  }
 
  @Override
  final public Thumbnail getMetadata(String xid)
  {
    // Fetches a JPEG thumbnail at least 128 by 128 pixels, using xid as the id without splitting;
    // any failure, including an auth error, returns null.
    try
    {
      refreshToken();
      String format = "jpg";
      String url = String.format("https://api.box.com/2.0/files/%s/thumbnail.%s?min_width=128&min_height=128", xid, format);
      Request.Builder r = newRequest(url);
      HttpResponse2 resp = executeAuthorized(r, authType());
      throwIfFailed(resp);
      return resp.getStream();
    }
    catch (final Exception e)
    {
      return null;
    }
  }
 
  @Override
  final public String getAccountName()
  {
    return "Box";
  }
 
  @Override
  final public String getRefreshToken()
  {
 
    return null;
  }
 
  @Override
  final public String getAuthToken()
  {
    // Builds the authorize URL whose redirect carries state=authenticated, which isCached then
    // detects before authenticate reads the code.
    return String.format("https://www.box.com/api/oauth2/authorize?response_type=code&client_id=%s&state=authenticated" + "&redirect_uri=%s", credentials.key, safeUri(callbackUrl));
  }
 
  @Override
  final public AccountProvider loadAccount()
  {
    refreshToken();
    Request.Builder r = newRequest("https://api.box.com/2.0/users/me");
    r.header("Accept", jsonContentType);
    HttpResponse2 resp = executeAuthorized(r, authType());
    throwIfFailed(resp);
    return new BoxUser(resp.getJson());
  }
 
}
