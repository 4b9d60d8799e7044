/*
 * Implements the MeoCloud storage client on top of HttpBase. Each operation builds a REST call
 * against the public API host or the content host, sends it through sendRequest, checks it with
 * throwIfFailed and turns the JSON into MeoFileItem, MeoAccountInfo or plain values. The app key
 * and secret in credentials serve only the OAuth steps, getAuthToken and authenticate.
 * authCredentials holds the user token that every other call puts in access_token, so login or
 * authenticate must run first. upload, copy and refresh clear account after they succeed.
 */
package com.fenbemex.h.a.meocloud;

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

import errors.AuthException2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class MeoCloud extends HttpBase {

	/**
	 * Registers an empty MeoFileItem as the root entry "/" and keeps key and secred as the app
	 * credentials used for OAuth.
	 */
	public MeoCloud(String key, String secred, Charset charset, boolean verifySsl, String proxyHost, boolean sReset, String ua) {
		super(charset, verifySsl, proxyHost, sReset, ua);

		entries.put("/", new MeoFileItem());
		credentials = new Credentials(key, secred);
	}

	/**
	 * The helper requests all go through sendRequest with start 0, end -1 and strict true, so they
	 * ask for JSON.
	 */
	private HttpResponse2 requestWithBody(String method, String url, String[] params, RequestBody body) {
		return sendRequest(method, url, params, body, 0, -1, true);
	}

	private HttpResponse2 requestWithParams(String method, String url, String[] params) {
		return requestWithBody(method, url, params, null);
	}

	// params holds name/value pairs
	private HttpResponse2 sendRequest(String method, String uri, String[] params, RequestBody body, long start, long end, boolean strict) {

		// Builds the request by method. PUT and GET append params to the query string, and PUT
		// also sends body as binary content. Any other method ignores body and posts params as a
		// form. params must hold an even number of entries, since each name is read together with
		// the value after it.
		final Request.Builder rb;
		switch (method) {
		case "PUT":
			Uri.Builder builder = UriUtils.parse(uri).buildUpon();
			for (int i = 0; i < params.length; i++) {
				if (i % 2 == 0) {
					builder.appendQueryParameter(params[i], params[i + 1]);
				}
			}
			String fUri = safeUri(builder.build().toString());
			rb = newRequest(fUri);
			rb.header("Content-Type", binaryContentType);
			rb.method(method, body);
			break;
		case "GET":
			builder = UriUtils.parse(uri).buildUpon();
			for (int i = 0; i < params.length; i++) {
				if (i % 2 == 0) {
					builder.appendQueryParameter(params[i], params[i + 1]);
				}
			}
			fUri = safeUri(builder.build().toString());
			rb = newRequest(fUri);
			break;
		default:
			// any other method is sent as a form POST
			rb = newRequest(safeUri(uri));
			rb.header("Content-Type", formContentType);
			final FormBody.Builder fb = new FormBody.Builder();
			for (int i = 0; i < params.length; i += 2) {
				// Pairs with a null value are left out of the form; the query branches have no
				// such check.
				if (params[i + 1] != null) {
					fb.add(params[i], params[i + 1]);
				}
			}
			rb.method("POST", fb.build());
			break;
		}

		// JSON is expected unless this is a GET with end of 0 or more. Only download passes such
		// an end (0), so binary content is accepted there.
		boolean hasStream = method.equals("GET");
		rb.header("Accept", hasStream && end >= 0 ? anyContentType : jsonContentType);
		setRange(rb, start, end);

		// strict is true for every call except download.
		return executeChecked(rb, strict);
	}

	@Override
	public HttpResponse2 download(String path, long start) {
		String[] params = {};
		// The path and token go straight into the URL, and the empty params add no query
		// parameters. strict is passed as false here, and the result is still checked by
		// throwIfFailed.
		HttpResponse2 resp = sendRequest("GET", String.format("https://api-content.meocloud.pt/1/Files/meocloud%s?access_token=%s", path, authCredentials.key), params, null, start, 0, false);
		throwIfFailed(resp);
		return resp;
	}

	@Override
	public Credentials authenticate(String callback, String code) throws JSONException {
		String tokenUri = String.format("https://meocloud.pt/oauth2/token");
		// Takes the authorization code from the code query parameter of the callback URL.
		String authCode = UriUtils.parse(callback).getQueryParameter("code");
		// The form body is built by hand from the client id and secret of the app credentials, the
		// authorization_code grant, the code and the callback URL.
		String postData = String.format("client_id=%s&client_secret=%s&grant_type=%s&%s", credentials.key, credentials.secret, "authorization_code", "code=" + authCode + "&redirect_uri=" + callbackUrl);
		byte[] data = postData.getBytes();
		Request.Builder rb = newRequest(tokenUri);
		rb.header("Content-Type", formContentType);
		rb.header("Accept", jsonContentType);

		rb.method("POST", RequestBody.create(formMediaType, data, 0, data.length));
		HttpResponse2 resp = executeRequest(rb);
		throwIfFailed(resp);

		JSONObject tokenJson = resp.getJson();
		// getString and getInt throw JSONException if access_token, refresh_token, token_type or
		// expires_in is missing. On success the new token replaces authCredentials for all later
		// calls.
		authCredentials = new Credentials(tokenJson.getString("access_token"), tokenJson.getString("refresh_token"), tokenJson.getString("token_type"), tokenJson.getInt("expires_in"));
		return authCredentials;
	}

	@Override
	public FileInfoBase upload(final String fullPath, String fileName, long lengh, long offset, InputStream is, boolean overwrite, ProgressListener listener) {
		// overwrite goes into the PUT query as "true" or "false".
		String[] params = { "overwrite", String.valueOf(overwrite) };

		// The target is fullPath joined with fileName, and the body streams lengh bytes from is,
		// with listener handed to RequestBodies.
		HttpResponse2 resp = requestWithBody("PUT", String.format("https://api-content.meocloud.pt/1/Files/meocloud%s?access_token=%s", AppUtils.joinPath(fullPath, fileName), authCredentials.key), params, RequestBodies.createBody(binaryMediaType, is, lengh, listener));
		throwIfFailed(resp);
		// account is cleared once the upload succeeds, as copy and refresh also do.
		account = null;
		return new MeoFileItem(resp.getJson());
	}

	@Override
	public FileInfoBase copy(String fullPath, String newDir, boolean overwrite) {
		// The copy keeps the source's name inside newDir, e.g. /a/b.txt copied into /c targets
		// /c/b.txt.
		String params[] = { "root", "meocloud", "from_path", fullPath, "to_path", AppUtils.joinPath(newDir, PathUtils.getFileName(fullPath)) };
		HttpResponse2 resp = requestWithParams("POST", String.format("https://publicapi.meocloud.pt/1/Fileops/Copy?access_token=%s", authCredentials.key), params);
		throwIfFailed(resp);
		account = null;
		return new MeoFileItem(resp.getJson());
	}

	@Override
	public void refresh(String fullpPath, boolean close, boolean safeRefresh) {
		// Posts a Fileops Delete for the path. The response body is not parsed, so its stream is
		// closed at the end.
		String params[] = { "root", "meocloud", "path", fullpPath };
		HttpResponse2 resp = requestWithParams("POST", String.format("https://publicapi.meocloud.pt/1/Fileops/Delete?access_token=%s", authCredentials.key), params);
		throwIfFailed(resp);
		account = null;
		CommonUtils.closeQuietly(resp.bodyStream);
	}

	@Override
	public FileInfoBase getItem(String path, String name) {
		// Posts a Fileops CreateFolder for path joined with name and returns the metadata in the
		// response as a MeoFileItem.
		final String params[] = { "root", "meocloud", "path", AppUtils.joinPath(path, name) };
		final HttpResponse2 resp = requestWithParams("POST", String.format("https://publicapi.meocloud.pt/1/Fileops/CreateFolder?access_token=%s", authCredentials.key), params);
		throwIfFailed(resp);
		return new MeoFileItem(resp.getJson());
	}

	@Override
	public FileInfoBase getItemChecked(String fullPath, String name, boolean create) {

		// Moves fullPath into the folder given by name and keeps its file name, e.g. /a/b.txt with
		// name /c goes to /c/b.txt.
		String params[] = { "root", "meocloud", "from_path", fullPath, "to_path", AppUtils.joinPath(name, PathUtils.getFileName(fullPath)) };
		HttpResponse2 resp = requestWithParams("POST", String.format("https://publicapi.meocloud.pt/1/Fileops/Move?access_token=%s", authCredentials.key), params);
		throwIfFailed(resp);
		return new MeoFileItem(resp.getJson());
	}

	@Override
	public String readText(String path, boolean share, boolean safelink) {
		// cancel is the inverse of share, so share true sends cancel=false. The returned url is
		// empty when the response has none, since optString gives an empty string.
		String params[] = { "cancel", String.valueOf(!share) };
		HttpResponse2 resp = requestWithParams("POST", String.format("https://publicapi.meocloud.pt/1/Shares/meocloud%s?access_token=%s", path, authCredentials.key), params);
		throwIfFailed(resp);
		JSONObject json = resp.getJson();
		return json.optString("url");
	}

	@Override
	public void login(String userName, String token, String secret) throws AuthException2 {
		// Both token and secret must be non-empty, or AuthException2 is thrown before any state
		// changes.
		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {
			throw new AuthException2();
		}

		// An existing session keeps its current authCredentials, and the new token is not stored.
		if (isLoggedIn()) {
			return;
		}

		authCredentials = new Credentials(token, secret);
	}

	@Override
	public FileInfoBase getAttributes(String path, String name, boolean member) {
		// Renames in place: the target is the parent of path joined with name, so /a/b.txt with
		// name c.txt moves to /a/c.txt.
		String params[] = { "root", "meocloud", "from_path", path, "to_path", AppUtils.joinPath(AppUtils.getParentPath(path), name) };
		HttpResponse2 resp = requestWithParams("POST", String.format("https://publicapi.meocloud.pt/1/Fileops/Move?access_token=%s", authCredentials.key), params);
		throwIfFailed(resp);
		return new MeoFileItem(resp.getJson());
	}

	@Override
	public List<FileInfoBase> listEntries(String path, String query) throws IOException, JSONException {
		String params[] = { "query", query, "include_deleted", "false" };
		// Query and include_deleted are passed only through params, so GET appends them once,
		// encoded.
		HttpResponse2 resp = requestWithParams("GET", String.format("https://publicapi.meocloud.pt/1/Search/meocloud%s?file_limit=%s&access_token=%s", path, 10000, authCredentials.key), params);
		throwIfFailed(resp);
		// The Search response is read as a top-level JSON array with one object per hit, each
		// turned into a MeoFileItem. file_limit is fixed at 10000 in the URL.
		JSONArray results = resp.getJsonArray();

		int len = results.length();
		List<FileInfoBase> list = new ArrayList<FileInfoBase>();
		for (int i = 0; i < len; i++) {
			list.add(new MeoFileItem(results.optJSONObject(i)));
		}
		return list;
	}

	@Override
	public boolean isCached(String parentPath) {
		// True only for a non-empty string that starts with callbackUrl and contains code=, i.e.
		// the OAuth redirect back to this app. Null or empty input gives false.
		return !TextUtils.isEmpty(parentPath) ? parentPath.startsWith(callbackUrl) && parentPath.contains("code=") : false;
	}

	@Override
	public List<FileInfoBase> listFolder(String path) {
		String params[] = { "list", "true", "include_deleted", "false" };
		// The children are read from the contents array of the metadata response.
		HttpResponse2 resp = requestWithParams("GET", String.format("https://publicapi.meocloud.pt/1/Metadata/meocloud/%s?access_token=%s", path, authCredentials.key), params);
		throwIfFailed(resp);
		JSONObject json = resp.getJson();
		JSONArray files = json.optJSONArray("contents");

		// A response with no contents array gives an empty list without calling initAccount.
		if (files == null) {
			return new ArrayList<FileInfoBase>();
		} else {
			List<FileInfoBase> items = new ArrayList<FileInfoBase>();

			int len = files.length();
			final Thread thread = Thread.currentThread();
			// If the thread is interrupted, the loop stops and the items built so far are
			// returned.
			for (int i = 0; i < len && !thread.isInterrupted(); i++) {
				items.add(new MeoFileItem(files.optJSONObject(i)));
			}
			// initAccount runs only after a listing that had contents.
			initAccount();
			return items;
		}
	}

	@Override
	public Thumbnail getMetadata(String path) {
		try {
			// Asks for a medium, cropped JPEG thumbnail. Any exception, including a failed
			// request, yields null instead of propagating.
			String[] params = { "size", "m", "crop", "true", "format", "jpeg" };
			HttpResponse2 resp = requestWithParams("GET", String.format("https://api-content.meocloud.pt/1/Thumbnails/meocloud%s?access_token=%s", path, authCredentials.key), params);
			throwIfFailed(resp);
			return resp.getStream();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String getAccountName() {
		return "Meo";
	}

	@Override
	public String getRefreshToken() {
		return null;
	}

	@Override
	public String getAuthToken() {
		// The authorize URL carries the app key as client_id and the callback passed through
		// safeUri. The code that comes back on that callback is what isCached detects and
		// authenticate exchanges.
		return String.format("https://meocloud.pt/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=%s", credentials.key, safeUri(callbackUrl));
	}

	@Override
	public AccountProvider loadAccount() {
		String[] params = {};
		// Fetches account info with the user token. MeoAccountInfo reads uid, user_name and
		// quota_info from the response.
		HttpResponse2 resp = requestWithParams("GET", String.format("https://publicapi.meocloud.pt/1/Account/Info?access_token=%s", authCredentials.key), params);
		throwIfFailed(resp);
		return new MeoAccountInfo(resp.getJson());
	}

}
