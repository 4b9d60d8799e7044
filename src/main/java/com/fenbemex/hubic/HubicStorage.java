/*
 * Talks to the hubiC service over HTTP. OAuth calls on api.hubic.com get an access token, and a
 * second call trades that token for a storage token and an endpoint, which then carry every
 * container request against "default". refreshCredentials is the shared gate: the storage and
 * account operations call it before they build a request. It renews the access token when
 * isLoggedIn reports false, and it fetches the storage token whenever token is empty. File
 * operations map to HTTP verbs on endpoint/default/path: GET to list, download or get a thumbnail,
 * PUT with an empty body to make a folder or copy, PUT with a body to upload, and DELETE to
 * remove. upload, copy and refresh set the inherited account field to null after they succeed.
 */
package com.fenbemex.hubic;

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
import errors.NotSupportedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HubicStorage extends HttpBase {

	/**
	 * Storage token sent as X-Auth-Token on container requests; refreshCredentials sets it and
	 * empties it whenever a new access token arrives.
	 */
	private String token;
	/**
	 * Base URL of the storage service, returned with the token; "/default" and the object path are
	 * appended to it.
	 */
	private String endpoint;

	/**
	 * Seeds the entries map with a blank root entry under "/" and keeps key and secret as the
	 * client credentials used in OAuth calls.
	 */
	public HubicStorage(String key, String secret, Charset charset, boolean reduceColors, String authority, boolean proxy, String proxyHost) {
		super(charset, reduceColors, authority, proxy, proxyHost);
		entries.put("/", new HubicEntry());
		credentials = new Credentials(key, secret);
	}

	@Override
	public List<FileInfoBase> listFolder(String path) throws IOException, JSONException {
		refreshCredentials();
		// The leading slash is dropped because the listing takes the path relative to the
		// "default" container; the root may come as "" (an entry's empty id).
		Request.Builder req = newRequest(endpoint + String.format("/default?path=%s&format=json",
				encodeUriAlways(path.startsWith("/") ? path.substring(1) : path)));
		req.header("Accept", jsonContentType);
		req.header("X-Auth-Token", token);
		HttpResponse2 resp = executeRequest(req);
		throwIfFailed(resp);
		JSONArray list = resp.getJsonArray();
		List<FileInfoBase> content = new ArrayList<FileInfoBase>();
		// The loop stops early on thread interruption and returns the entries collected so far;
		// names refused by loadChildren are skipped.
		for (int i = 0, s = list.length(); i < s; ++i) {
			if (!Thread.currentThread().isInterrupted()) {
				HubicEntry item = new HubicEntry(list.optJSONObject(i));
				if (loadChildren(item.name)) {
					content.add(item);
				}
			} else {
				break;
			}
		}
		initAccount();
		return content;
	}

	/**
	 * Creates a read-only share link for path in the default container, with a ttl of 30, and
	 * returns the reply's indirectUrl. When share is false it throws NotSupportedException before
	 * any request, but refreshCredentials has already run.
	 */
	@SuppressWarnings("boxing")
	@Override
	public String readText(String path, boolean share, boolean isDir) throws UnsupportedEncodingException {
		refreshCredentials();
		String type = "file";
		if (!share) {
			throw new NotSupportedException("UnShare not supported!");
		}
		if (isDir) {
			type = "dir";
		}
		String params = String.format("{\"comment\":\"%s\",\"container\":\"%s\",\"mode\":\"ro\",\"ttl\":\"%s\",\"type\":\"%s\",\"uri\":%s}", "FenbeMex", "default", 30,
				type, JSONObject.quote(path));
		byte[] content = params.getBytes(charsetName);
		Request.Builder req = newRequest("https://api.hubic.com/1.0/account/links");
		// No X-Auth-Token is set here: this is an account API call on api.hubic.com, and it goes
		// through executeAuthorized.
		req.header("Content-Type", jsonContentType);
		req.header("Accept", jsonContentType);
		req.method("POST", RequestBody.create(jsonMediaType, content, 0, content.length));
		HttpResponse2 resp = executeAuthorized(req, 3);
		throwIfFailed(resp);
		JSONObject resultJson = resp.getJson();
		return resultJson.optString("indirectUrl");
	}

	/**
	 * Refuses empty names and names that start with either of the two service prefixes, so those
	 * objects never appear in listFolder and getItem never creates them.
	 */
	private static boolean loadChildren(String name) {
		if (TextUtils.isEmpty(name) || name.startsWith(".thumbnails.hubic") || name.startsWith(".ovh")) {
			return false;
		}
		return true;
	}

	/**
	 * Synchronized so that concurrent callers cannot both renew the token or read token and
	 * endpoint while they are half set.
	 */
	private synchronized void refreshCredentials() {
		try {
			if (!isLoggedIn()) {
				String scope = "usage.r,account.r,getAllLinks.r,credentials.r,links.drw";
				// The refresh token lives in authCredentials.secret; it is sent with the client
				// key, the client secret and the fixed scope list.
				byte[] b = String.format("grant_type=refresh_token&refresh_token=%s&client_id=%s&client_secret=%s&scope=%s", authCredentials.secret, credentials.key,
						credentials.secret, scope).getBytes();
				Request.Builder req = newRequest("https://api.hubic.com/oauth/token");
				req.header("Content-Type", formContentType);
				req.header("Accept", jsonContentType);
				req.method("POST", RequestBody.create(formMediaType, b, 0, b.length));
				HttpResponse2 resp = executeAuthorized(req, 1);
				if (resp.isError()) {
					throw new AuthException2(resp.toException());
				}
				JSONObject authenticateJson = resp.getJson();
				// The new Credentials keeps the same refresh token, and token is cleared so the
				// block below fetches a storage token for the new access token.
				authCredentials = new Credentials(authenticateJson.getString("access_token"), authCredentials.secret, authenticateJson.getInt("expires_in"));
				token = null;
			}
			// The storage token is fetched again whenever the access token is renewed, and reused
			// until then.
			if (TextUtils.isEmpty(token)) {
				Request.Builder req = newRequest("https://api.hubic.com/1.0/account/credentials");
				req.header("Accept", jsonContentType);
				HttpResponse2 resultResp = executeAuthorized(req, 3);
				throwIfFailed(resultResp);
				JSONObject tokenJson = resultResp.getJson();
				token = tokenJson.optString("token");
				endpoint = tokenJson.optString("endpoint");
			}
		} catch (Throwable ex) {
			// Any failure, checked ones included, is rethrown unchanged, so callers without throws
			// clauses still receive the original exception.
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Returns the browser URL that starts the authorization code flow, not a token; the redirect
	 * URI passes through safeUri.
	 */
	@Override
	public String getAuthToken() {
		String scope = "usage.r,account.r,getAllLinks.r,credentials.r,links.drw";
		return String.format("https://api.hubic.com/oauth/auth?client_id=%s&response_type=code&scope=%s&redirect_uri=%s", credentials.key, scope, safeUri(callbackUrl));
	}

	@Override
	public void login(String panelId, String cacheId, String authCode) throws AuthException2 {
		if (TextUtils.isEmpty(cacheId) || TextUtils.isEmpty(authCode)) {
			throw new AuthException2();
		}
		if (isLoggedIn()) {
			return;
		}
		authCredentials = new Credentials(cacheId, authCode, -1L);
		refreshCredentials();
		createFileItem(panelId, authCredentials.key, authCredentials.secret);
	}

	@Override
	public Credentials authenticate(String code, String codeChallenge) throws JSONException {
		Uri uri = UriUtils.toUri(code);
		String auth = uri.getQueryParameter("code");
		byte[] formData = String.format("grant_type=authorization_code&client_id=%s&client_secret=%s&code=%s&redirect_uri=%s", credentials.key, credentials.secret, auth,
				callbackUrl).getBytes();
		Request.Builder req = newRequest("https://api.hubic.com/oauth/token");
		req.header("Content-Type", formContentType);
		req.header("Accept", jsonContentType);
		req.method("POST", RequestBody.create(formMediaType, formData, 0, formData.length));
		HttpResponse2 resp = executeRequest(req);
		throwIfFailed(resp);
		JSONObject authenticateJson = resp.getJson();
		authCredentials = new Credentials(authenticateJson.getString("access_token"), authenticateJson.getString("refresh_token"), authenticateJson.getInt("expires_in"));
		return authCredentials;
	}

	@Override
	public List<FileInfoBase> listEntries(String path, String after) throws IOException, JSONException {
		refreshCredentials();
		Request.Builder req = newRequest(endpoint + String.format("/default?format=json&prefix=%s", encodeUriAlways(after)));
		req.header("Accept", jsonContentType);
		req.header("X-Auth-Token", token);
		HttpResponse2 resp = executeRequest(req);
		throwIfFailed(resp);
		JSONArray list = resp.getJsonArray();
		List<FileInfoBase> content = new ArrayList<FileInfoBase>();
		for (int i = 0, s = list.length(); i < s; ++i) {
			content.add(new HubicEntry((JSONObject) list.get(i)));
		}
		return content;
	}

	@Override
	public boolean isCached(String code) {
		return !TextUtils.isEmpty(code) && code.contains("?code=");
	}

	@Override
	public String getRefreshToken() {
		return null;
	}

	@Override
	public FileInfoBase getItem(String path, String name) {
		refreshCredentials();
		if (!loadChildren(name)) {
			return null;
		}
		Request.Builder req = newRequest(endpoint + String.format("/default%s", UriUtils.encodePath(AppUtils.joinPath(path, name), "/")));
		req.header("X-Auth-Token", token);
		req.header("Content-Type", "application/directory");
		req.method("PUT", emptyBody);
		HttpResponse2 resp = executeRequest(req);
		throwIfFailed(resp);
		// Nothing is read from the reply, so its body is closed here.
		CommonUtils.closeQuietly(resp.bodyStream);
		return null;
	}

	@Override
	public FileInfoBase getItemChecked(String path, String name, boolean dir) {
		try {
			if (dir) {
				throw new Exception();
			}
			refreshCredentials();
			copy(path, name, dir);
			refresh(path, dir, true);
			return null;
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	@Override
	public FileInfoBase getAttributes(String path, String name, boolean dir) throws Exception {
		throw new Exception();
	}

	@Override
	public String getAccountName() {
		return "Hubic";
	}

	@Override
	public HttpResponse2 download(String path, long offset) {
		refreshCredentials();
		Request.Builder req = newRequest(endpoint + String.format("/default%s", UriUtils.encodePath(path, "/")));
		req.header("Accept", anyContentType);
		setRange(req, offset, 0L);
		req.header("X-Auth-Token", token);
		HttpResponse2 resp = executeChecked(req, false);
		throwIfFailed(resp);
		return resp;
	}

	@SuppressWarnings("boxing")
	@Override
	public FileInfoBase upload(String path, String name, long size, long offset, InputStream contentStream,   boolean overwrite, ProgressListener listener) {
		refreshCredentials();
		Request.Builder req = newRequest(endpoint + String.format("/default%s", UriUtils.encodePath(AppUtils.joinPath(path, name), "/")));
		req.header("Content-Type", binaryContentType);
		req.header("X-Auth-Token", token);
		req.method("PUT", RequestBodies.createBody(binaryMediaType, contentStream, size, listener));
		HttpResponse2 resp = executeRequest(req);
		throwIfFailed(resp);
		account = null;
		CommonUtils.closeQuietly(resp.bodyStream);
		return null;
	}

	@Override
	public FileInfoBase copy(String from, String toPath, boolean dir) {
		try {
			if (dir) {
				throw new Exception();
			}
			refreshCredentials();
			String to = AppUtils.joinPath(toPath, PathUtils.getFileName(from));
			Request.Builder req = newRequest(endpoint + String.format("/default%s", UriUtils.encodePath(to, "/")));
			req.header("X-Auth-Token", token);
			req.header("X-Copy-From", "default" + UriUtils.encodePath(from, "/"));
			req.method("PUT", emptyBody);
			HttpResponse2 resp = executeRequest(req);
			throwIfFailed(resp);
			account = null;
			CommonUtils.closeQuietly(resp.bodyStream);
			return null;
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	@Override
	public void refresh(String path, boolean dir, boolean internal) {
		refreshCredentials();
		Request.Builder req = newRequest(endpoint + String.format("/default%s", UriUtils.encodePath(path, "/")));
		req.header("X-Auth-Token", token);
		req.method("DELETE", Util.EMPTY_REQUEST);
		HttpResponse2 resp = executeRequest(req);
		throwIfFailed(resp);
		account = null;
		CommonUtils.closeQuietly(resp.bodyStream);
	}

	@Override
	public Thumbnail getMetadata(String path) {
		try {
			refreshCredentials();
			Request.Builder req = newRequest(endpoint + String.format("/default%s?crop=yes&size=%sx%s", UriUtils.encodePath(path, "/"), Integer.valueOf(Theme.thumbSize),
					Integer.valueOf(Theme.thumbSize)));
			req.header("X-Auth-Token", token);
			HttpResponse2 resp = executeRequest(req);
			throwIfFailed(resp);
			return resp.getThumbnail();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public AccountProvider loadAccount() {
		refreshCredentials();
		Request.Builder post = newRequest("https://api.hubic.com/1.0/account/usage");
		post.header("Accept", jsonContentType);
		HttpResponse2 resp = executeAuthorized(post, 3);
		throwIfFailed(resp);
		return new HubicUsage(resp.getJson());
	}

	// Rethrows any throwable as is, without declaring or wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call, so the erased cast lets a checked
		// exception escape undeclared; the return type only lets callers write throw
		// sneakyThrow(ex).
		throw (T) thrown;
	}

}
