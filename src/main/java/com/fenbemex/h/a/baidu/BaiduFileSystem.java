/*
 * Implements file operations for Baidu cloud storage on top of HttpBase, inside the app folder
 * /apps/MiFileExplorer, which prefixes every path sent to pcs.baidu.com. Sign-in runs in three
 * steps: getAuthToken builds the authorize URL, isCached spots the redirect that carries the code,
 * and authenticate exchanges that code. login can instead take saved tokens. Every pcs.baidu.com
 * call first runs refreshToken, then sends the access token in the URL query and checks the reply
 * with throwIfFailed. When a reply's JSON is not read, its body is closed quietly.
 */
package com.fenbemex.h.a.baidu;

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

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BaiduFileSystem extends HttpBase {
	/**
	 * key and secret are the application's client id and secret, used in every token request and
	 * in the authorize URL. The root "/" is registered in the inherited entries map with an empty
	 * BaiduFileEntry.
	 */
	public BaiduFileSystem(String key, String secret, Charset charSet,
			boolean auth, String userAgent, boolean followRedirects,
			String proxy) {
		super(charSet, auth, userAgent, followRedirects, proxy);
		entries.put("/", new BaiduFileEntry());
		credentials = new Credentials(key, secret);
	}

	/**
	 * Callers run one at a time, and each rechecks isLoggedIn() first, returning at once while it
	 * holds. Otherwise it posts authCredentials.secret as the refresh token together with the app
	 * key and secret. It then replaces authCredentials with the new access token, refresh token
	 * and expires_in. An error reply becomes AuthException2, and any Throwable is rethrown
	 * unchanged through sneakyThrow, so no throws clause is needed.
	 */
	private synchronized void refreshToken() {
		try {
			if (isLoggedIn()) {
				return;
			}

			String body = String
					.format("grant_type=refresh_token&refresh_token=%s&client_id=%s&client_secret=%s&scope=%s",
							authCredentials.secret, credentials.key,
							credentials.secret, "basic netdisk");

			byte[] data = body.getBytes();
			Request.Builder builder = newRequest("https://openapi.baidu.com/oauth/2.0/token");
			builder.header("Content-Type", formContentType);
			builder.header("Accept", jsonContentType);
			builder.method("POST", RequestBody.create(formMediaType, data, 0, data.length));
			HttpResponse2 response = executeRequest(builder);

			if (response.isError()) {
				throw new AuthException2(response.toException());
			}

			JSONObject json = response.getJson();
			authCredentials = new Credentials(json.getString("access_token"),
					json.getString("refresh_token"), json.getInt("expires_in"));
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * The body is not closed here because the caller streams it. A non-zero offset lets a transfer
	 * start partway through the file.
	 */
	@Override
	public HttpResponse2 download(String path, long offset) {
		refreshToken();
		String url = "https://pcs.baidu.com"
				+ "/rest/2.0/pcs/file"
				+ String.format(
						"?method=download&access_token=%s&path=/apps/MiFileExplorer%s",
						authCredentials.key, encodeUriAlways(path));
		Request.Builder builder = newRequest(url);
		builder.header("Accept", anyContentType);

		setRange(builder, offset, 0);
		HttpResponse2 response = executeChecked(builder, false);
		throwIfFailed(response);
		return response;
	}

	/**
	 * Second step of the OAuth sign-in. It takes the code query parameter from the redirect URL
	 * that isCached recognizes and trades it, with the app key, secret and the same callback URL
	 * as getAuthToken. The returned tokens are stored as authCredentials and also returned.
	 */
	@Override
	public Credentials authenticate(String oauthUrl, String token)
			throws JSONException {
		String code = UriUtils.parse(oauthUrl).getQueryParameter("code");

		String body = String
				.format("grant_type=authorization_code&client_id=%s&client_secret=%s&code=%s&redirect_uri=%s",
						credentials.key, credentials.secret, code,
						getCallbackUrl());

		byte[] data = body.getBytes();
		Request.Builder builder = newRequest("https://openapi.baidu.com/oauth/2.0/token");
		builder.header("Content-Type", formContentType);
		builder.header("Accept", jsonContentType);
		builder.method("POST", RequestBody.create(formMediaType, data, 0, data.length));

		HttpResponse2 response = executeRequest(builder);
		throwIfFailed(response);

		JSONObject json = response.getJson();

		authCredentials = new Credentials(json.getString("access_token"),
				json.getString("refresh_token"), json.getInt("expires_in"));

		return authCredentials;
	}

	/**
	 * Sends the stream as a multipart form part named "file" to path/name under the app folder.
	 * RequestBodies.createBody receives offset and the listener l. The server's JSON for the
	 * stored file becomes the returned entry.
	 */
	@Override
	public FileInfoBase upload(String path, String name, long offset,
			long total, InputStream is, boolean overwrite, ProgressListener l) {

		refreshToken();
		// The request URL sends ondup=overwrite only when the overwrite argument is true.
		String targetPath = AppUtils.joinPath(path, name);
		String url = "https://pcs.baidu.com"
				+ "/rest/2.0/pcs/file"
				+ String.format(
						"?method=upload&access_token=%s&path=/apps/MiFileExplorer%s",
						authCredentials.key, encodeUriAlways(targetPath))
				+ (overwrite ? "&ondup=overwrite" : "");

		Request.Builder builder = newRequest(url);
		RequestBody body = RequestBodies.createBody(binaryMediaType, is,
				offset, l);
		RequestBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("file", name, body).build();
		builder.method("POST", requestBody);
		HttpResponse2 response = executeRequest(builder);
		throwIfFailed(response);
		// Cleared only after upload, copy and delete, the calls here that change stored content.
		// mkdir and the moves leave it as it is.
		account = null;

		return new BaiduFileEntry(response.getJson());
	}

	/**
	 * Copies path into destination and keeps its file name, so /a/x.txt copied to /b targets
	 * /b/x.txt. Returns null because the reply is discarded.
	 */
	@Override
	public FileInfoBase copy(String path, String destination, boolean overwrite) {
		refreshToken();
		String targetPath = AppUtils.joinPath(destination, PathUtils.getFileName(path));
		String url = "https://pcs.baidu.com"
				+ "/rest/2.0/pcs/file"
				+ String.format(
						"?method=copy&access_token=%s&from=/apps/MiFileExplorer%s&to=/apps/MiFileExplorer%s",
						authCredentials.key, encodeUriAlways(path),
						encodeUriAlways(targetPath));

		Request.Builder builder = newRequest(url);
		builder.header("Accept", jsonContentType);
		builder.method("POST", emptyBody);
		HttpResponse2 response = executeRequest(builder);
		throwIfFailed(response);
		account = null;
		// Only the status matters here, so the body is closed unread.
		CommonUtils.closeQuietly(response.bodyStream);
		return null;
	}

	@Override
	public String getCallbackUrl() {
		return "callback://oauth";
	}

	/**
	 * Deletes the file or folder at path through the PCS delete method.
	 */
	@Override
	public void refresh(String path, boolean overWrite, boolean fast) {
		refreshToken();
		String url = "https://pcs.baidu.com"
				+ "/rest/2.0/pcs/file"
				+ String.format(
						"?method=delete&access_token=%s&path=/apps/MiFileExplorer%s",
						authCredentials.key, encodeUriAlways(path));
		Request.Builder builder = newRequest(url);
		builder.header("Accept", jsonContentType);
		builder.method("POST", emptyBody);
		HttpResponse2 response = executeRequest(builder);
		throwIfFailed(response);
		account = null;
		CommonUtils.closeQuietly(response.bodyStream);
	}

	/**
	 * Creates folder name inside path with the mkdir method and parses the reply as an entry.
	 * directory is then set to true, so the entry counts as a folder even if the reply lacks
	 * isdir=1.
	 */
	@Override
	public FileInfoBase getItem(String path, String name) {
		refreshToken();
		String url = "https://pcs.baidu.com"
				+ "/rest/2.0/pcs/file"
				+ String.format(
						"?method=mkdir&access_token=%s&path=/apps/MiFileExplorer%s",
						authCredentials.key, encodeUriAlways(AppUtils.joinPath(path,
								name)));

		Request.Builder builder = newRequest(url);
		builder.header("Accept", jsonContentType);
		builder.method("POST", emptyBody);
		HttpResponse2 response = executeRequest(builder);
		throwIfFailed(response);

		BaiduFileEntry entry = new BaiduFileEntry(response.getJson());
		entry.directory = true;
		return entry;
	}

	/**
	 * Moves source into destination and keeps its file name, using the same target rule as copy.
	 * No ondup parameter is sent, unlike upload, and null is returned.
	 */
	@Override
	public FileInfoBase getItemChecked(String source, String destination,
			boolean overwrite) {
		refreshToken();
		String destPath = AppUtils.joinPath(destination, PathUtils.getFileName(source));
		String url = "https://pcs.baidu.com"
				+ "/rest/2.0/pcs/file"
				+ String.format(
						"?method=move&access_token=%s&from=/apps/MiFileExplorer%s&to=/apps/MiFileExplorer%s",
						authCredentials.key, encodeUriAlways(source),
						encodeUriAlways(destPath));

		Request.Builder builder = newRequest(url);
		builder.method("POST", emptyBody);
		HttpResponse2 response = executeRequest(builder);
		throwIfFailed(response);
		CommonUtils.closeQuietly(response.bodyStream);
		return null;
	}

	/**
	 * Reading text is not offered for this storage, so every call throws a bare Exception.
	 */
	@Override
	public String readText(String path, boolean overwrite, boolean fast)
			throws Exception {
		throw new Exception();
	}

	/**
	 * Treats user and pass as a saved access token and refresh token with expiry -1. Empty values
	 * are rejected with AuthException2 before any network call. If already logged in, nothing
	 * changes. Otherwise refreshToken runs with pass as the refresh token, and createFileItem
	 * receives location with the renewed key and secret.
	 */
	@Override
	public void login(String location, String user, String pass)
			throws AuthException2 {
		if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pass)) {
			throw new AuthException2();
		}

		if (isLoggedIn()) {
			return;
		}

		authCredentials = new Credentials(user, pass, -1);
		refreshToken();

		createFileItem(location, authCredentials.key, authCredentials.secret);
	}

	/**
	 * Renames within the same parent by a move, so /a/old.txt with newName new.txt goes to
	 * /a/new.txt. Returns null.
	 */
	@Override
	public FileInfoBase getAttributes(String path, String newName,
			boolean resolveLinks) {
		refreshToken();
		String newPath = AppUtils.joinPath(AppUtils.getParentPath(path), newName);
		String url = "https://pcs.baidu.com"
				+ "/rest/2.0/pcs/file"
				+ String.format(
						"?method=move&access_token=%s&from=/apps/MiFileExplorer%s&to=/apps/MiFileExplorer%s",
						authCredentials.key, encodeUriAlways(path),
						encodeUriAlways(newPath));

		Request.Builder builder = newRequest(url);
		builder.method("POST", emptyBody);
		HttpResponse2 response = executeRequest(builder);
		throwIfFailed(response);
		CommonUtils.closeQuietly(response.bodyStream);
		return null;
	}

	@Override
	public boolean isCached(String path) {
		return !TextUtils.isEmpty(path) && path.startsWith(getCallbackUrl())
				&& path.contains("code=");
	}

	/**
	 * Searches under path recursively (re=1) for names matching query. A reply without a list
	 * array gives an empty list, and each array element must be a JSON object or the cast throws.
	 */
	@Override
	public List<FileInfoBase> listEntries(String path, String query)
			throws JSONException {
		refreshToken();
		String url = "https://pcs.baidu.com"
				+ "/rest/2.0/pcs/file"
				+ String.format(
						"?method=search&access_token=%s&path=/apps/MiFileExplorer%s&wd=%s&re=1",
						authCredentials.key, encodeUriAlways(path),
						encodeUriAlways(query));

		Request.Builder builder = newRequest(url);
		builder.header("Accept", jsonContentType);

		HttpResponse2 response = executeRequest(builder);
		throwIfFailed(response);
		JSONObject json = response.getJson();
		List<FileInfoBase> list = new ArrayList<FileInfoBase>();
		JSONArray array = json.optJSONArray("list");
		if (array == null) {
			return list;
		}
		int len = array.length();
		List<FileInfoBase> items = new ArrayList<FileInfoBase>();
		for (int i = 0; i < len; i++) {
			items.add(new BaiduFileEntry((JSONObject) array.get(i)));
		}
		return items;
	}

	@Override
	public List<FileInfoBase> listFolder(String path) {
		refreshToken();
		String url = "https://pcs.baidu.com"
				+ "/rest/2.0/pcs/file"
				+ String.format(
						"?method=list&access_token=%s&path=/apps/MiFileExplorer%s",
						authCredentials.key, encodeUriAlways(path));
		Request.Builder builder = newRequest(url);
		builder.header("Accept", jsonContentType);
		HttpResponse2 response = executeRequest(builder);
		throwIfFailed(response);

		JSONObject json = response.getJson();
		JSONArray array = json.optJSONArray("list");
		if (array == null) {
			return new ArrayList<FileInfoBase>();
		}

		int len = array.length();
		List<FileInfoBase> items = new ArrayList<FileInfoBase>();
		Thread thread = Thread.currentThread();
		// The loop stops once the current thread is interrupted, so an interrupted caller gets
		// only the entries parsed so far.
		for (int i = 0; i < len && !thread.isInterrupted(); i++) {
			items.add(new BaiduFileEntry(array.optJSONObject(i)));
		}
		// Runs after both full and interrupted listings, but not when the reply has no list array.
		initAccount();
		return items;
	}

	/**
	 * Requests a 120 by 120 thumbnail at quality 100 and returns its stream. Any Exception,
	 * including a failed token refresh or an error reply, yields null instead, while Errors still
	 * propagate.
	 */
	@Override
	public Thumbnail getMetadata(String path) {
		try {
			refreshToken();

			String url = "https://pcs.baidu.com"
					+ "/rest/2.0/pcs/thumbnail"
					+ String.format(
							"?method=generate&access_token=%s&path=/apps/MiFileExplorer%s&quality=%s&width=%s&height=%s",
							authCredentials.key, encodeUriAlways(path), 100,
							120, 120);

			Request.Builder builder = newRequest(url);
			HttpResponse2 response = executeRequest(builder);
			throwIfFailed(response);
			return response.getStream();
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public String getAccountName() {
		return "Baidu";
	}

	@Override
	public String getRefreshToken() {
		return null;
	}

	/**
	 * Builds the URL the user opens first. It uses display=mobile and force_login=1, the same
	 * scope as refreshToken, and the redirect that isCached and authenticate expect.
	 */
	@Override
	public String getAuthToken() {
		return String
				.format("https://openapi.baidu.com/oauth/2.0/authorize?client_id=%s&response_type=code&display=mobile&force_login=1&scope=%s&redirect_uri=%s",
						credentials.key, "basic netdisk", getCallbackUrl());
	}

	/**
	 * Reads the quota and used values from the PCS quota method into a QuotaInfo.
	 */
	@Override
	public AccountProvider loadAccount() {
		refreshToken();
		String url = "https://pcs.baidu.com"
				+ "/rest/2.0/pcs/quota"
				+ String.format("?method=info&access_token=%s",
						authCredentials.key);

		Request.Builder builder = newRequest(url);
		builder.header("Accept", jsonContentType);
		HttpResponse2 response = executeRequest(builder);
		throwIfFailed(response);
		return new QuotaInfo(response.getJson());
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The cast is erased, so the original Throwable propagates unchanged. The RuntimeException
		// return type only lets callers write throw sneakyThrow(e); nothing is ever returned.
		throw (T) t;
	}
}
