package com.fenbemex.cloud;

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
import com.fenbemex.http.RestUtil;

import errors.AuthException2;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Yandex.Disk through its REST API. Items are addressed by path ("/a/b", sent as "disk:/a/b");
 * requests carry the OAuth token.
 */
public final class CloudClient extends HttpBase {

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ENGLISH);

	private final String api = "https://cloud-api.yandex.net/v1/disk";
	private final String oauth = "https://oauth.yandex.com";

	public CloudClient(String key, String secret, Charset charset, boolean trust, String proxy, boolean keepAlive, String userAgent) {
		super(charset, trust, proxy, keepAlive, userAgent);
		entries.put("/", new Item());
		credentials = new Credentials(key, secret);
	}


	/**
	 * A file or folder of a resource reply; the no-argument form is the root folder.
	 */
	static final class Item extends FileInfoBase {
		private final String name;
		private final boolean folder;
		private final long modified;
		private final long size;
		private final String md5;
		private final String mimeType;
		private final AtomicBoolean shared;

		Item() {
			name = "";
			folder = true;
			modified = 0;
			size = 0;
			md5 = "";
			mimeType = "";
			shared = new AtomicBoolean();
		}

		Item(JSONObject json) {
			name = json.optString("name");
			folder = "dir".equals(json.optString("type"));
			modified = RestUtil.parseDate(json.optString("modified"), dateFormat);
			size = json.optLong("size");
			md5 = json.optString("md5");
			mimeType = json.optString("mime_type");
			// A published item has a public address
			shared = new AtomicBoolean(!TextUtils.isEmpty(json.optString("public_url")));
		}

		@Override
		public String getQuery() {
			return "";
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean isRemote() {
			return folder;
		}

		@Override
		public long getSize() {
			// the modification time; the byte count is the extra size
			return modified;
		}

		@Override
		public long getExtraSize() {
			return size;
		}

		@Override
		public AtomicBoolean getBusy() {
			return shared;
		}

		@Override
		public String getDescription() {
			return "";
		}

		@Override
		public String getSubtitle() {
			return md5;
		}

		@Override
		public String getDetail() {
			return mimeType;
		}
	}

	private static String diskPath(String path) {
		return "disk:" + (TextUtils.isEmpty(path) ? "/" : path);
	}

	private String resourceUrl(String action, String path) {
		return api + "/resources" + action + "?path=" + encodeUrl(diskPath(path));
	}

	private synchronized void refreshToken() {
		if (isLoggedIn()) {
			return;
		}
		// authCredentials.secret holds the refresh token
		tokenRequest(String.format("grant_type=refresh_token&refresh_token=%s&client_id=%s&client_secret=%s", encodeUrl(authCredentials.secret),
				credentials.key, credentials.secret));
	}

	@SneakyThrows
	private Credentials tokenRequest(String form) {
		final byte[] body = form.getBytes(charsetName);
		final Request.Builder r = newRequest(oauth + "/token");
		r.header("Content-Type", formContentType);
		r.header("Accept", jsonContentType);
		r.method("POST", RequestBody.create(formMediaType, body, 0, body.length));
		final HttpResponse2 resp = executeRequest(r);
		if (resp.isError()) {
			throw new AuthException2(resp.toException());
		}
		final JSONObject json = resp.getJson();
		return authCredentials = new Credentials(json.getString("access_token"), json.optString("refresh_token", authCredentials != null
				? authCredentials.secret : ""), json.optString("token_type"), json.optLong("expires_in"));
	}

	// the OAuth token goes in the header as "OAuth <token>"
	private HttpResponse2 send(String method, String url, RequestBody body, String accept) {
		refreshToken();
		final Request.Builder r = newRequest(url);
		r.header("Accept", accept);
		r.method(method, body == null && !"GET".equals(method) && !"DELETE".equals(method) ? emptyBody : body);
		final HttpResponse2 resp = executeAuthorized(r, 5);
		throwIfFailed(resp);
		return resp;
	}

	private JSONObject resource(String path, String extra) {
		return send("GET", resourceUrl("", path) + extra, null, jsonContentType).getJson();
	}

	@Override
	public Credentials authenticate(String url, String state) {
		final String code = UriUtils.parse(url).getQueryParameter("code");
		return tokenRequest(String.format("grant_type=authorization_code&code=%s&client_id=%s&client_secret=%s", code, credentials.key,
				credentials.secret));
	}

	@Override
	public void login(String rootPath, String token, String refreshToken) throws AuthException2 {
		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(refreshToken)) {
			throw new AuthException2();
		}
		if (isLoggedIn()) {
			return;
		}
		// an unknown expiry makes the first request refresh the token
		authCredentials = new Credentials(token, refreshToken, -1L);
	}

	@Override
	public String getAuthToken() {
		return String.format("%s/authorize?response_type=code&client_id=%s&redirect_uri=%s", oauth, credentials.key, safeUri(callbackUrl));
	}

	@Override
	public boolean isCached(String url) {
		return !TextUtils.isEmpty(url) && url.startsWith(callbackUrl) && url.contains("code=");
	}

	@Override
	public List<FileInfoBase> listFolder(String path) {
		final JSONObject json = resource(path, "&limit=100000");
		final List<FileInfoBase> items = new ArrayList<FileInfoBase>();
		final JSONObject embedded = json.optJSONObject("_embedded");
		final JSONArray list = embedded != null ? embedded.optJSONArray("items") : null;
		if (list != null) {
			final Thread thread = Thread.currentThread();
			for (int i = 0; i < list.length() && !thread.isInterrupted(); i++) {
				items.add(new Item(list.optJSONObject(i)));
			}
		}
		initAccount();
		return items;
	}

	@Override
	public HttpResponse2 download(String path, long start) {
		// The API answers with the address the content is read from
		final String href = send("GET", resourceUrl("/download", path), null, jsonContentType).getJson().optString("href");
		final Request.Builder r = newRequest(href);
		r.header("Accept", anyContentType);
		setRange(r, start, 0L);
		final HttpResponse2 resp = executeAuthorized(r, 5);
		throwIfFailed(resp);
		return resp;
	}

	@Override
	public FileInfoBase upload(String parentPath, String name, long length, long modified, InputStream input, boolean overwrite,
			ProgressListener listener) {
		final String path = AppUtils.joinPath(parentPath, name);
		final String href = send("GET", resourceUrl("/upload", path) + "&overwrite=" + overwrite, null, jsonContentType).getJson()
				.optString("href");
		final Request.Builder r = newRequest(href);
		r.method("PUT", RequestBodies.createBody(binaryMediaType, input, length, listener));
		final HttpResponse2 resp = executeAuthorized(r, 5);
		throwIfFailed(resp);
		CommonUtils.closeQuietly(resp.bodyStream);
		account = null;
		return new Item(resource(path, ""));
	}

	/**
	 * Deletes the item at path (to the trash).
	 */
	@Override
	public void refresh(String path, boolean folder, boolean closeCurrent) {
		CommonUtils.closeQuietly(send("DELETE", resourceUrl("", path), null, jsonContentType).bodyStream);
		account = null;
	}

	/**
	 * Creates the folder name in parent.
	 */
	@Override
	public FileInfoBase getItem(String parent, String name) {
		final String path = AppUtils.joinPath(parent, name);
		CommonUtils.closeQuietly(send("PUT", resourceUrl("", path), null, jsonContentType).bodyStream);
		return new Item(resource(path, ""));
	}

	private void move(String from, String to) {
		final String url = api + "/resources/move?from=" + encodeUrl(diskPath(from)) + "&path=" + encodeUrl(diskPath(to));
		CommonUtils.closeQuietly(send("POST", url, null, jsonContentType).bodyStream);
	}

	/**
	 * Moves the item at path into the folder newParent.
	 */
	@Override
	public FileInfoBase getItemChecked(String path, String newParent, boolean folder) {
		move(path, AppUtils.joinPath(newParent, PathUtils.getFileName(path)));
		return null;
	}

	/**
	 * Renames the item at path.
	 */
	@Override
	public FileInfoBase getAttributes(String path, String name, boolean folder) {
		move(path, AppUtils.joinPath(AppUtils.getParentPath(path), name));
		return null;
	}

	/**
	 * Publishes the item and gives its public address; with share false it is unpublished and
	 * the address is empty.
	 */
	@Override
	public String readText(String path, boolean share, boolean folder) {
		CommonUtils.closeQuietly(send("PUT", resourceUrl(share ? "/publish" : "/unpublish", path), null, jsonContentType).bodyStream);
		return share ? resource(path, "").optString("public_url") : "";
	}

	/**
	 * The files below path whose names hold the query; the service lists every file at once.
	 */
	@Override
	public List<FileInfoBase> listEntries(String path, String query) {
		final JSONArray list = send("GET", api + "/resources/files?limit=100000", null, jsonContentType).getJson().optJSONArray("items");
		final List<FileInfoBase> items = new ArrayList<FileInfoBase>();
		final String prefix = diskPath(path.endsWith("/") ? path : path + "/");
		final String lower = query.toLowerCase(Locale.ROOT);
		for (int i = 0; list != null && i < list.length(); i++) {
			final JSONObject json = list.optJSONObject(i);
			if (json.optString("path").startsWith(prefix) && json.optString("name").toLowerCase(Locale.ROOT).contains(lower)) {
				items.add(new Item(json));
			}
		}
		return items;
	}

	@Override
	public Thumbnail getMetadata(String path) {
		try {
			final String preview = resource(path, "&preview_size=M").optString("preview");
			if (TextUtils.isEmpty(preview)) {
				return null;
			}
			return send("GET", preview, null, anyContentType).getStream();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String getAccountName() {
		return "Yandex";
	}

	@Override
	public AccountProvider loadAccount() {
		final JSONObject json = send("GET", api + "/", null, jsonContentType).getJson();
		final AccountProvider.Quota quota = new AccountProvider.Quota(json.optLong("used_space"), json.optLong("total_space"));
		return () -> quota;
	}
}
