package com.fenbemex.cloud.amazon;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.PathUtils;
import app.util.UriUtils;

import android.text.TextUtils;

import com.fenbemex.ProgressListener;
import com.fenbemex.cloud.gdrive.DriveDates;
import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.fileio.Thumbnail;
import com.fenbemex.http.AccountProvider;
import com.fenbemex.http.Credentials;
import com.fenbemex.http.HttpBase;
import com.fenbemex.http.HttpResponse2;
import com.fenbemex.http.RequestBodies;
import com.fenbemex.http.RestUtil;

import errors.AuthException2;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Amazon Cloud Drive. The file system hands paths; nodes are addressed by id, found by listing
 * the folders on the way. The account's endpoint answers with the metadata and content
 * addresses.
 */
public final class AmazonDrive extends HttpBase {

	private final String oauthUrl = "https://www.amazon.com/ap/oa";
	private final String tokenUrl = "https://api.amazon.com/auth/o2/token";
	private final String endpointUrl = "https://drive.amazonaws.com/drive/v1/account/endpoint";
	private String metadataUrl, contentUrl, rootId;

	public AmazonDrive(String clientId, String clientSecret, Charset charset, boolean trust, String proxy, boolean keepAlive, String userAgent) {
		super(charset, trust, proxy, keepAlive, userAgent);
		entries.put("/", new Node());
		credentials = new Credentials(clientId, clientSecret);
	}


	/**
	 * A node of a reply; the query is its id. The no-argument form is the root folder, whose id
	 * is looked up when first needed.
	 */
	static final class Node extends FileInfoBase {
		private final String id;
		private final String name;
		private final boolean folder;
		private final long modified;
		private final long size;
		private final String md5;
		private final AtomicBoolean shared;

		Node() {
			id = "";
			name = "";
			folder = true;
			modified = 0;
			size = 0;
			md5 = "";
			shared = new AtomicBoolean();
		}

		Node(JSONObject json) {
			id = json.optString("id");
			name = json.optString("name");
			folder = "FOLDER".equals(json.optString("kind"));
			modified = RestUtil.parseDate(json.optString("modifiedDate"), DriveDates.DATE_FORMAT);
			final JSONObject content = json.optJSONObject("contentProperties");
			size = content != null ? content.optLong("size") : 0;
			md5 = content != null ? content.optString("md5") : "";
			shared = new AtomicBoolean(json.optBoolean("isShared"));
		}

		@Override
		public String getQuery() {
			return id;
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
			return "";
		}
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
		final Request.Builder r = newRequest(tokenUrl);
		r.header("Content-Type", formContentType);
		r.header("Accept", jsonContentType);
		r.method("POST", RequestBody.create(formMediaType, body, 0, body.length));
		final HttpResponse2 resp = executeRequest(r);
		if (resp.isError()) {
			throw new AuthException2(resp.toException());
		}
		final JSONObject json = resp.getJson();
		return authCredentials = new Credentials(json.getString("access_token"), json.getString("refresh_token"), json.optString("token_type"),
				json.optLong("expires_in"));
	}

	private HttpResponse2 send(String method, String url, RequestBody body, String accept) {
		refreshToken();
		final Request.Builder r = newRequest(url);
		r.header("Accept", accept);
		r.method(method, body);
		final HttpResponse2 resp = executeAuthorized(r, 3);
		throwIfFailed(resp);
		return resp;
	}

	private JSONObject sendJson(String method, String url, JSONObject json) {
		final byte[] data = json.toString().getBytes(charset);
		return send(method, url, RequestBody.create(jsonMediaType, data, 0, data.length), jsonContentType).getJson();
	}

	// the account's metadata and content addresses, asked once
	private synchronized String metadata() {
		if (metadataUrl == null) {
			final JSONObject json = send("GET", endpointUrl, null, jsonContentType).getJson();
			contentUrl = json.optString("contentUrl");
			metadataUrl = json.optString("metadataUrl");
		}
		return metadataUrl;
	}

	private String content() {
		metadata();
		return contentUrl;
	}

	@SneakyThrows
	private synchronized String rootId() {
		if (rootId == null) {
			rootId = send("GET", metadata() + "nodes?filters=" + encodeUrl("isRoot:true"), null, jsonContentType).getJson()
					.getJSONArray("data").getJSONObject(0).getString("id");
		}
		return rootId;
	}

	/**
	 * The id of the node at a path, or the id itself when given one; "" and "/" are the root.
	 */
	@SneakyThrows
	private String idOf(String key) {
		if (TextUtils.isEmpty(key) || "/".equals(key)) {
			return rootId();
		}
		if (!key.startsWith("/")) {
			return key;
		}
		// folders are kept by path once their parent is listed; files are found in the listing
		FileInfoBase node = findEntry(key);
		if (node == null) {
			final String name = PathUtils.getFileName(key);
			for (FileInfoBase child : listFolder(AppUtils.getParentPath(key))) {
				if (child.getName().equals(name)) {
					node = child;
					break;
				}
			}
		}
		if (node == null) {
			throw new FileNotFoundException(key);
		}
		return TextUtils.isEmpty(node.getQuery()) ? rootId() : node.getQuery();
	}

	@Override
	public Credentials authenticate(String url, String state) {
		final String code = UriUtils.parse(url).getQueryParameter("code");
		return tokenRequest(String.format("grant_type=authorization_code&code=%s&client_id=%s&client_secret=%s&redirect_uri=%s", code,
				credentials.key, credentials.secret, encodeUrl(callbackUrl)));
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
		return String.format("%s?client_id=%s&scope=%s&response_type=code&redirect_uri=%s", oauthUrl, credentials.key,
				encodeUrl("clouddrive:read_all clouddrive:write"), safeUri(callbackUrl));
	}

	@Override
	public boolean isCached(String url) {
		return !TextUtils.isEmpty(url) && url.startsWith(callbackUrl) && url.contains("code=");
	}

	@Override
	public List<FileInfoBase> listFolder(String key) {
		final String url = metadata() + "nodes/" + idOf(key) + "/children?filters=" + encodeUrl("status:AVAILABLE");
		final List<FileInfoBase> items = new ArrayList<FileInfoBase>();
		final Thread thread = Thread.currentThread();
		String next = null;
		// the children come in pages, each naming the token of the next
		do {
			final JSONObject json = send("GET", next == null ? url : url + "&startToken=" + encodeUrl(next), null, jsonContentType).getJson();
			final JSONArray data = json.optJSONArray("data");
			for (int i = 0; data != null && i < data.length() && !thread.isInterrupted(); i++) {
				items.add(new Node(data.optJSONObject(i)));
			}
			next = json.optString("nextToken", null);
		} while (!TextUtils.isEmpty(next) && !thread.isInterrupted());
		initAccount();
		return items;
	}

	@Override
	public HttpResponse2 download(String path, long start) {
		refreshToken();
		final Request.Builder r = newRequest(content() + "nodes/" + idOf(path) + "/content");
		r.header("Accept", anyContentType);
		setRange(r, start, 0L);
		final HttpResponse2 resp = executeAuthorized(r, 3);
		throwIfFailed(resp);
		return resp;
	}

	@Override
	@SneakyThrows
	public FileInfoBase upload(String parentPath, String name, long length, long modified, InputStream input, boolean overwrite,
			ProgressListener listener) {
		final String parentId = idOf(parentPath);
		String existing = null;
		if (overwrite) {
			for (FileInfoBase child : listFolder(parentId)) {
				if (!child.isRemote() && child.getName().equals(name)) {
					existing = child.getQuery();
				}
			}
		}
		final RequestBody data = RequestBodies.createBody(binaryMediaType, input, length, listener);
		final MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
		final HttpResponse2 resp;
		if (existing != null) {
			// new content for the file already there
			resp = send("PUT", content() + "nodes/" + existing + "/content", body.addFormDataPart("content", name, data).build(), jsonContentType);
		} else {
			final JSONObject meta = new JSONObject().put("name", name).put("kind", "FILE").put("parents", new JSONArray().put(parentId));
			body.addFormDataPart("metadata", meta.toString());
			resp = send("POST", content() + "nodes?suppress=deduplication", body.addFormDataPart("content", name, data).build(), jsonContentType);
		}
		account = null;
		return new Node(resp.getJson());
	}

	/**
	 * Moves the node at path to the trash.
	 */
	@Override
	public void refresh(String path, boolean folder, boolean closeCurrent) {
		CommonUtils.closeQuietly(send("PUT", metadata() + "trash/" + idOf(path), emptyBody, jsonContentType).bodyStream);
		account = null;
	}

	/**
	 * Creates the folder name in parent.
	 */
	@Override
	@SneakyThrows
	public FileInfoBase getItem(String parent, String name) {
		final JSONObject json = new JSONObject().put("name", name).put("kind", "FOLDER").put("parents", new JSONArray().put(idOf(parent)));
		return new Node(sendJson("POST", metadata() + "nodes", json));
	}

	/**
	 * Moves the node at path into the folder newParent.
	 */
	@Override
	@SneakyThrows
	public FileInfoBase getItemChecked(String path, String newParent, boolean folder) {
		final JSONObject json = new JSONObject().put("fromParent", idOf(AppUtils.getParentPath(path))).put("childId", idOf(path));
		return new Node(sendJson("POST", metadata() + "nodes/" + idOf(newParent) + "/children", json));
	}

	/**
	 * Renames the node at path.
	 */
	@Override
	@SneakyThrows
	public FileInfoBase getAttributes(String path, String name, boolean folder) {
		return new Node(sendJson("PATCH", metadata() + "nodes/" + idOf(path), new JSONObject().put("name", name)));
	}

	/**
	 * A temporary address the file can be read from without signing in.
	 */
	@Override
	public String readText(String path, boolean share, boolean folder) {
		return send("GET", metadata() + "nodes/" + idOf(path) + "?tempLink=true", null, jsonContentType).getJson().optString("tempLink");
	}

	/**
	 * The nodes whose names start with the query; the service searches the whole drive.
	 */
	@Override
	public List<FileInfoBase> listEntries(String path, String query) {
		// spaces and the filter language's own signs are escaped with a backslash
		final String name = query.replaceAll("([ +\\-&|!(){}\\[\\]^'\"~*?:\\\\])", "\\\\$1");
		final JSONArray data = send("GET", metadata() + "nodes?filters=" + encodeUrl("name:" + name + "*"), null, jsonContentType).getJson()
				.optJSONArray("data");
		final List<FileInfoBase> items = new ArrayList<FileInfoBase>();
		for (int i = 0; data != null && i < data.length(); i++) {
			items.add(new Node(data.optJSONObject(i)));
		}
		return items;
	}

	@Override
	public Thumbnail getMetadata(String path) {
		try {
			return send("GET", content() + "nodes/" + idOf(path) + "/content?viewBox=256", null, anyContentType).getStream();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String getAccountName() {
		return "Cloud Drive";
	}

	@Override
	public AccountProvider loadAccount() {
		final JSONObject json = send("GET", metadata() + "account/quota", null, jsonContentType).getJson();
		final long total = json.optLong("quota");
		final AccountProvider.Quota quota = new AccountProvider.Quota(total - json.optLong("available"), total);
		return () -> quota;
	}
}
