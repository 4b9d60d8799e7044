/*
 * Connects the app's remote-file operations to the HiDrive REST API over OAuth2. authenticate
 * exchanges an authorization code for tokens and looks up the account alias, and login restores a
 * session from a stored token that carries that alias; both set the state every later call needs.
 * Each file operation first calls refreshAccessToken, maps the app path onto
 * root/users/<alias><path>, sends one request through the HttpBase helpers, stops via
 * throwIfFailed on an error response, and wraps returned JSON in HiDriveEntry. Upload, copy and
 * delete also set the base-class account field to null.
 */
package com.fenbemex.hidrive;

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
import com.fenbemex.resources.Theme;

import errors.AuthException2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HiDriveProvider extends HttpBase {

	/**
	 * Alias of the signed-in account, set only by authenticate or login; every API URL places it
	 * after root/users/, so it has to be set before any file call.
	 */
	private String accountAlias;

	public HiDriveProvider(String id, String secret, Charset charset, boolean debug, String ua, boolean useHttp2,
			String callback) {
		super(charset, debug, ua, useHttp2, callback);
		// Seeds the entry map with an empty HiDriveEntry for the root path "/". credentials keeps
		// the client id and secret that the token requests and the authorize URL send.
		entries.put("/", new HiDriveEntry());
		credentials = new Credentials(id, secret);
	}

	/**
	 * Maps the root "/" to an empty string so the root URL ends at root/users/<alias> with no
	 * trailing slash; any other path, such as "/docs/a.txt", is appended unchanged before
	 * encoding.
	 */
	private static String toApiPath(String path) {
		return path.equals("/") ? "" : path;
	}

	/**
	 * Synchronized, so two threads on one provider cannot refresh at the same time. It returns at
	 * once while isLoggedIn reports true; otherwise it posts the refresh token held in
	 * authCredentials.secret and replaces authCredentials with the new access token, refresh
	 * token, type and lifetime.
	 */
	@SneakyThrows
	private synchronized void refreshAccessToken() {
		if (isLoggedIn()) {
			return;
		}
		// Body example:
		// client_id=ID&client_secret=SECRET&grant_type=refresh_token&refresh_token=R.
		String content = String.format("client_id=%s&client_secret=%s&grant_type=%s&%s", credentials.key,
				credentials.secret, "refresh_token", "refresh_token=" + authCredentials.secret);
		byte[] dataBytes = content.getBytes();
		Request.Builder tokenRequest = newRequest("https://www.hidrive.strato.com/oauth2/token");
		tokenRequest.header("Content-Type", formContentType);
		tokenRequest.header("Accept", jsonContentType);
		tokenRequest.method("POST", RequestBody.create(formMediaType, dataBytes, 0, dataBytes.length));
		HttpResponse2 response = executeRequest(tokenRequest);
		// A failed refresh is raised as an AuthException2, which @SneakyThrows lets through without
		// a throws clause.
		if (response.isError()) {
			throw new AuthException2(response.toException());
		}
		// The reply must carry access_token, refresh_token, token_type and expires_in; getString
		// and getInt throw JSONException if any is missing, which @SneakyThrows also passes up.
		JSONObject json = response.getJson();
		authCredentials = new Credentials(json.getString("access_token"), json.getString("refresh_token"),
				json.getString("token_type"), json.getInt("expires_in"));
	}

	@Override
	public HttpResponse2 download(String path, long offset) {
		refreshAccessToken();
		path = toApiPath(path);
		String downloadUrl = String.format("https://api.hidrive.strato.com/2.1/file?path=root/users/%s%s",
				accountAlias, encodeUriAlways(path));
		Request.Builder downloadRequest = newRequest(downloadUrl);
		downloadRequest.header("Accept", anyContentType);
		setRange(downloadRequest, offset, 0L);
		HttpResponse2 response = executeWithFlag(downloadRequest, 6);
		throwIfFailed(response);
		return response;
	}

	@Override
	public Credentials authenticate(String uri, String nonce) throws JSONException {
		String code = UriUtils.parseUri(uri).getQueryParameter("code");
		String content = String.format("client_id=%s&client_secret=%s&grant_type=%s&%s", credentials.key,
				credentials.secret, "authorization_code", "code=" + code + "&redirect_uri=" + callbackUrl);
		byte[] dataBytes = content.getBytes();
		Request.Builder tokenRequest = newRequest("https://www.hidrive.strato.com/oauth2/token");
		tokenRequest.header("Content-Type", formContentType);
		tokenRequest.header("Accept", jsonContentType);
		tokenRequest.method("POST", RequestBody.create(formMediaType, dataBytes, 0, dataBytes.length));
		HttpResponse2 response = executeRequest(tokenRequest);
		throwIfFailed(response);
		JSONObject json = response.getJson();
		authCredentials = new Credentials(json.getString("access_token"), json.getString("refresh_token"),
				json.getString("token_type"), json.getInt("expires_in"));
		// The alias is read from user/me because every file URL needs it; optString gives an empty
		// string if the field is missing.
		Request.Builder userRequest = newRequest(
				"https://api.hidrive.strato.com/2.1/user/me?fields=account,alias,descr,email,encrypted,home,home_id,is_admin,is_owner,protocols");
		userRequest.header("Accept", jsonContentType);
		response = executeAuthorized(userRequest, 6);
		throwIfFailed(response);
		json = response.getJson();
		accountAlias = json.optString("alias");
		// The account alias is stored together with the refresh token, after the "*!*" separator
		return new Credentials(authCredentials.key, authCredentials.secret + "*!*" + accountAlias,
				authCredentials.token, authCredentials.getLifetimeSeconds());
	}

	@Override
	public FileInfoBase upload(String targetFolder, String fileName, long localSize, long remoteSize,
			InputStream input, boolean interrupt, ProgressListener listener) {
		refreshAccessToken();
		targetFolder = toApiPath(targetFolder);
		String uploadUrl = String.format(
				"https://api.hidrive.strato.com/2.1/file?dir=root/users/%s%s&name=%s&on_exist=autoname",
				accountAlias, encodeUriAlways(targetFolder), encodeUriAlways(fileName));
		Request.Builder uploadRequest = newRequest(uploadUrl);
		uploadRequest.header("Content-Type", binaryContentType);
		uploadRequest.method("POST", RequestBodies.createBody(binaryMediaType, input, localSize, listener));
		HttpResponse2 response = executeAuthorized(uploadRequest, 6);
		throwIfFailed(response);
		// copy and delete also null this field after success, while move, rename and the dir POST
		// in getItem leave it as is.
		account = null;
		return new HiDriveEntry(response.getJson());
	}

	@Override
	public FileInfoBase copy(String remoteOldPath, String targetFolder, boolean directory) {
		refreshAccessToken();
		String newPath = PathUtils.getFileName(remoteOldPath);
		targetFolder = AppUtils.joinPath(targetFolder, newPath);
		remoteOldPath = toApiPath(remoteOldPath);
		targetFolder = toApiPath(targetFolder);
		String copyUrl;
		if (directory) {
			copyUrl = String.format(
					"https://api.hidrive.strato.com/2.1/dir/copy?src=root/users/%s%s&dst=root/users/%s%s&on_exist=autoname",
					accountAlias, encodeUriAlways(remoteOldPath), accountAlias, encodeUriAlways(targetFolder));
		} else {
			copyUrl = String.format(
					"https://api.hidrive.strato.com/2.1/file/copy?src=root/users/%s%s&dst=root/users/%s%s&on_exist=autoname",
					accountAlias, encodeUriAlways(remoteOldPath), accountAlias, encodeUriAlways(targetFolder));
		}
		Request.Builder copyRequest = newRequest(copyUrl);
		copyRequest.header("Accept", jsonContentType);
		copyRequest.method("POST", Util.EMPTY_REQUEST);
		HttpResponse2 response = executeAuthorized(copyRequest, 6);
		throwIfFailed(response);
		account = null;
		return new HiDriveEntry(response.getJson());
	}

	@Override
	public void refresh(String path, boolean directory, boolean isFullPath) {
		refreshAccessToken();
		path = toApiPath(path);
		String deleteUrl;
		if (directory) {
			deleteUrl = String.format("https://api.hidrive.strato.com/2.1/dir?path=root/users/%s%s&recursive=true",
					accountAlias, encodeUriAlways(path));
		} else {
			deleteUrl = String.format("https://api.hidrive.strato.com/2.1/file?path=root/users/%s%s", accountAlias,
					encodeUriAlways(path));
		}
		Request.Builder deleteRequest = newRequest(deleteUrl);
		deleteRequest.header("Accept", jsonContentType);
		deleteRequest.method("DELETE", Util.EMPTY_REQUEST);
		HttpResponse2 response = executeAuthorized(deleteRequest, 6);
		throwIfFailed(response);
		account = null;
		CommonUtils.closeQuietly(response.bodyStream);
	}

	@Override
	public FileInfoBase getItem(String targetFolder, String itemName) {
		refreshAccessToken();
		String fullPath = AppUtils.joinPath(targetFolder, itemName);
		String rootPath = toApiPath(fullPath);
		String dirUrl = String.format("https://api.hidrive.strato.com/2.1/dir?path=root/users/%s%s", accountAlias,
				encodeUriAlways(rootPath));
		Request.Builder dirRequest = newRequest(dirUrl);
		dirRequest.header("Accept", jsonContentType);
		dirRequest.method("POST", Util.EMPTY_REQUEST);
		HttpResponse2 response = executeAuthorized(dirRequest, 6);
		throwIfFailed(response);
		return new HiDriveEntry(response.getJson());
	}

	@Override
	public FileInfoBase getItemChecked(String remoteOldPath, String targetFolder, boolean directory) {
		refreshAccessToken();
		String newPath = PathUtils.getFileName(remoteOldPath);
		targetFolder = AppUtils.joinPath(targetFolder, newPath);
		remoteOldPath = toApiPath(remoteOldPath);
		targetFolder = toApiPath(targetFolder);
		String moveUrl;
		if (directory) {
			moveUrl = String.format(
					"https://api.hidrive.strato.com/2.1/dir/move?src=root/users/%s%s&dst=root/users/%s%s&on_exist=autoname",
					accountAlias, encodeUriAlways(remoteOldPath), accountAlias, encodeUriAlways(targetFolder));
		} else {
			moveUrl = String.format(
					"https://api.hidrive.strato.com/2.1/file/move?src=root/users/%s%s&dst=root/users/%s%s&on_exist=autoname",
					accountAlias, encodeUriAlways(remoteOldPath), accountAlias, encodeUriAlways(targetFolder));
		}
		Request.Builder moveRequest = newRequest(moveUrl);
		moveRequest.header("Accept", jsonContentType);
		moveRequest.method("POST", Util.EMPTY_REQUEST);
		HttpResponse2 response = executeAuthorized(moveRequest, 6);
		throwIfFailed(response);
		return new HiDriveEntry(response.getJson());
	}

	@Override
	public String readText(String path, boolean write, boolean link) {
		refreshAccessToken();
		path = toApiPath(path);
		String shareUrl = String.format("https://api.hidrive.strato.com/2.1/share?path=root/users/%s%s", accountAlias,
				encodeUriAlways(path));
		Request.Builder shareRequest = newRequest(shareUrl);
		shareRequest.header("Accept", jsonContentType);
		shareRequest.method("PUT", Util.EMPTY_REQUEST);
		HttpResponse2 response = executeAuthorized(shareRequest, 6);
		throwIfFailed(response);
		JSONObject json = response.getJson();
		return json.optString("href");
	}

	@Override
	public void login(String uid, String nonce, String refreshToken) throws AuthException2 {
		if (TextUtils.isEmpty(nonce) || TextUtils.isEmpty(refreshToken)) {
			throw new AuthException2();
		}
		if (isLoggedIn()) {
			return;
		}
		// The stored refresh token carries the account alias after the "*!*" separator
		int sepIndex = refreshToken.indexOf("*!*");
		String refresh = refreshToken.substring(0, sepIndex);
		accountAlias = refreshToken.substring(sepIndex + 3);
		// The restored credentials get a lifetime of -1; after refreshAccessToken, createFileItem
		// receives the current key and the refresh token recombined with the alias in the same
		// stored format.
		authCredentials = new Credentials(nonce, refresh, -1L);
		refreshAccessToken();
		createFileItem(uid, authCredentials.key, authCredentials.secret + "*!*" + accountAlias);
	}

	@Override
	public FileInfoBase getAttributes(String path, String newName, boolean directory) {
		refreshAccessToken();
		path = toApiPath(path);
		String renameUrl;
		if (directory) {
			renameUrl = String.format("https://api.hidrive.strato.com/2.1/dir/rename?path=root/users/%s%s&name=%s",
					accountAlias, encodeUriAlways(path), encodeUriAlways(newName));
		} else {
			renameUrl = String.format("https://api.hidrive.strato.com/2.1/file/rename?path=root/users/%s%s&name=%s",
					accountAlias, encodeUriAlways(path), encodeUriAlways(newName));
		}
		Request.Builder renameRequest = newRequest(renameUrl);
		renameRequest.header("Accept", jsonContentType);
		renameRequest.method("POST", Util.EMPTY_REQUEST);
		HttpResponse2 response = executeAuthorized(renameRequest, 6);
		throwIfFailed(response);
		return new HiDriveEntry(response.getJson());
	}

	@Override
	public List<FileInfoBase> listEntries(String path, String filter) {
		refreshAccessToken();
		path = toApiPath(path);
		String listUrl = String.format(
				"https://api.hidrive.strato.com/2.1/dir?path=root/users/%s%s&fields=members.id,members.name,members.type,members.size,members.mime_type,members.mtime,members.ctime,members.writable,members.rshare",
				accountAlias, encodeUriAlways(path));
		Request.Builder listRequest = newRequest(listUrl);
		listRequest.header("Accept", this.jsonContentType);
		HttpResponse2 response = executeAuthorized(listRequest, 6);
		throwIfFailed(response);
		JSONObject json = response.getJson();
		JSONArray members = json.optJSONArray("members");
		if (members == null) {
			return new ArrayList<FileInfoBase>();
		}
		int count = members.length();
		List<FileInfoBase> items = new ArrayList<FileInfoBase>();
		HiDriveEntry entry;
		for (int i = 0; i < count; i++) {
			entry = new HiDriveEntry(members.optJSONObject(i));
			if (entry.name.contains(filter)) {
				items.add(entry);
			}
		}
		return items;
	}

	@Override
	public boolean isCached(String url) {
		return !TextUtils.isEmpty(url) && url.startsWith(callbackUrl) && url.contains("code=");
	}

	@Override
	public List<FileInfoBase> listFolder(String path) {
		refreshAccessToken();
		path = toApiPath(path);
		String listUrl = String.format(
				"https://api.hidrive.strato.com/2.1/dir?path=root/users/%s%s&fields=members.id,members.name,members.type,members.size,members.mime_type,members.mtime,members.ctime,members.writable,members.rshare",
				accountAlias, encodeUriAlways(path));
		Request.Builder listRequest = newRequest(listUrl);
		listRequest.header("Accept", this.jsonContentType);
		HttpResponse2 response = executeAuthorized(listRequest, 6);
		throwIfFailed(response);
		JSONObject json = response.getJson();
		JSONArray members = json.optJSONArray("members");
		if (members == null) {
			return new ArrayList<FileInfoBase>();
		}
		List<FileInfoBase> items = new ArrayList<FileInfoBase>();
		int count = members.length();
		Thread currentThread = Thread.currentThread();
		for (int i = 0; i < count; i++) {
			if (currentThread.isInterrupted()) {
				break;
			}
			items.add(new HiDriveEntry(members.optJSONObject(i)));
		}
		initAccount();
		return items;
	}

	@Override
	public Thumbnail getMetadata(String path) {
		try {
			refreshAccessToken();
			path = toApiPath(path);
			String thumbUrl = String.format(
					"https://api.hidrive.strato.com/2.1/file/thumbnail?path=root/users/%s%s&width=%s&height=%s",
					accountAlias, encodeUriAlways(path), Theme.thumbSize, Theme.thumbSize);
			Request.Builder thumbRequest = newRequest(thumbUrl);
			HttpResponse2 response = executeAuthorized(thumbRequest, 6);
			throwIfFailed(response);
			return response.getStream();
		} catch (Exception ignored) {
		}
		return null;
	}

	@Override
	public String getAccountName() {
		return "HiDrive";
	}

	@Override
	public String getRefreshToken() {
		return null;
	}

	@Override
	public String getAuthToken() {
		return String.format(
				"https://www.hidrive.strato.com/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=%s&scope=admin,rw",
				credentials.key, safeUri(callbackUrl));
	}

	@Override
	public AccountProvider loadAccount() throws IOException, JSONException {
		refreshAccessToken();
		Request.Builder quotaRequest = newRequest("https://api.hidrive.strato.com/2.1/zone?scope=user");
		quotaRequest.header("Accept", jsonContentType);
		HttpResponse2 response = executeAuthorized(quotaRequest, 6);
		throwIfFailed(response);
		return new HiDriveQuota(response.getJsonArray().getJSONObject(0));
	}

}
