/*
 * Talks to the Dropbox HTTP API on top of HttpBase. An OAuth code flow (getAuthToken, then
 * isCached, then authenticate) produces authCredentials. Each file operation builds a JSON body or
 * a Dropbox-API-Arg header and POSTs it, mostly through executeAuthorized. It checks the reply
 * with throwIfFailed and parses it into DropboxFile or SpaceUsage. Several overrides do something
 * other than their names say: refresh deletes, getItem creates a folder, getItemChecked moves,
 * getAttributes renames, readText shares or unshares, and getMetadata fetches a thumbnail. upload,
 * refresh and copy clear the inherited account field after success.
 */
package com.fenbemex.h.a.dropbox;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.UriUtils;

import android.net.Uri;
import android.text.TextUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.fileio.Thumbnail;
import com.fenbemex.http.AccountProvider;
import com.fenbemex.http.Credentials;
import com.fenbemex.http.HttpBase;
import com.fenbemex.http.HttpResponse2;
import com.fenbemex.http.RequestBodies;
import com.fenbemex.resources.Storages;

import errors.AuthException2;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DropboxService extends HttpBase {

	/**
	 * Set only by login from the short_url setting, and sent as the short_url flag when readText
	 * creates a shared link.
	 */
	private boolean shortUrl;

	/**
	 * The root path maps to a DropboxFile built from an empty object, so it has an empty id and is
	 * not marked as a folder. credentials holds the app key and secret that getAuthToken and
	 * authenticate send.
	 */
	public DropboxService(String key, String secret, Charset proxyCharset, boolean usePrivateProxy,
			String connectTestUrl, boolean logEnabled, String userAgent) {
		super(proxyCharset, usePrivateProxy, connectTestUrl, logEnabled, userAgent);
		entries.put("/", new DropboxFile(new JSONObject()));
		credentials = new Credentials(key, secret);
	}

	@Override
	public String getAuthToken() {
		// Builds the authorization page address from the app key and callbackUrl, passed through
		// safeUri. state=authenticated is the marker that isCached looks for on the redirect.
		return String.format("https://www.dropbox.com/oauth2/authorize?client_id=%s&response_type=code&state=authenticated&redirect_uri=%s",
				credentials.key, safeUri(callbackUrl));
	}

	@Override
	public String getAccountName() {
		return "Dropbox";
	}

	@Override
	public boolean isCached(String url) {
		// True only for a redirect back to callbackUrl that carries both the authenticated state
		// marker and a code parameter, which is what authenticate reads.
		return !TextUtils.isEmpty(url) && url.startsWith(callbackUrl) && url.contains("state=authenticated")
				&& url.contains("code=");
	}

	@Override
	public String getRefreshToken() {
		return null;
	}

	@Override
	public AccountProvider loadAccount() {
		// Posts an empty body to get_space_usage. throwIfFailed runs before the reply is read as
		// JSON into SpaceUsage.
		Request.Builder builder = newRequest("https://api.dropboxapi.com/2/users/get_space_usage");
		builder.addHeader("Accept", jsonContentType);
		builder.method("POST", emptyBody);
		HttpResponse2 response = executeAuthorized(builder, 3);
		throwIfFailed(response);

		return new SpaceUsage(response.getJson());
	}

	@Override
	public void login(String url, String key, String secret) throws AuthException2 {
		// An empty key or secret is rejected first, and an existing session returns early, so the
		// short_url setting is read only on a fresh login.
		if (TextUtils.isEmpty(key) || TextUtils.isEmpty(secret)) {
			throw new AuthException2();
		}
		if (isLoggedIn()) {
			return;
		}

		Properties props = AppImpl.instance.readMetadata(Storages.toRootUri(url), 14)
				.getProperties();
		// After trimming, only "true" in any case, "1" or lowercase "yes" turn shortUrl on. " TRUE
		// " does, "Yes" does not, and any other value leaves the field as it was.
		String shortUrlSetting = props.getProperty("short_url");
		if (!TextUtils.isEmpty(shortUrlSetting)) {
			shortUrlSetting = shortUrlSetting.trim();
			if (shortUrlSetting.equalsIgnoreCase("true") || shortUrlSetting.equals("1")
					|| shortUrlSetting.equals("yes")) {
				shortUrl = true;
			}
		}

		authCredentials = new Credentials(key, secret);
	}

	@Override
	public Credentials authenticate(String authToken, String refToken) throws JSONException {
		// Expects the redirect URL that isCached accepted. One trailing # is cut from the code, so
		// "abc#" becomes "abc".
		Uri uri = UriUtils.parseUri(authToken);
		String code = uri.getQueryParameter("code");
		if (code.endsWith("#")) {
			code = code.substring(0, code.length() - 1);
		}
		// Exchanges the code for an access token in a form-encoded POST built from the code, the
		// app key and secret, and callbackUrl.
		byte[] body = String
				.format("grant_type=authorization_code&code=%s&client_id=%s&client_secret=%s&redirect_uri=%s", code,
						credentials.key, credentials.secret, callbackUrl)
				.getBytes();
		Request.Builder request = newRequest("https://api.dropboxapi.com/oauth2/token");
		request.addHeader("Content-Type", formContentType);
		request.addHeader("Accept", jsonContentType);
		request.method("POST", RequestBody.create(formMediaType, body, 0, body.length));
		HttpResponse2 response = executeRequest(request);
		throwIfFailed(response);
		JSONObject json = response.getJson();
		// getString throws JSONException if access_token, uid or token_type is missing, so a
		// partial reply leaves authCredentials unchanged.
		authCredentials = new Credentials(json.getString("access_token"), json.getString("uid"),
				json.getString("token_type"), 0);

		return authCredentials;
	}

	/**
	 * Searches under dirPath for name through files/search, asking for up to 1000 results from
	 * offset 0, and wraps each match's metadata as a DropboxFile. Backslashes are doubled before
	 * quotes are escaped, because the reverse order would double the backslash added for each
	 * quote. So a"b becomes a\"b, and a null name is written into the body as the text null.
	 */
	@Override
	public List<FileInfoBase> listEntries(String dirPath, String name) throws UnsupportedEncodingException, JSONException {
		// the query is embedded in a JSON string literal
		String query = name == null ? null : name.replace("\\", "\\\\").replace("\"", "\\\"");
		// The root "/" is sent as an empty path.
		byte[] body = String
				.format("{\"path\":\"%s\",\"query\":\"%s\",\"max_results\":1000,\"start\":0,\"mode\":\"filename_and_content\"}",
						dirPath.equals("/") ? "" : dirPath, query)
				.getBytes(charsetName);

		Request.Builder request = newRequest("https://api.dropboxapi.com/2/files/search");
		request.addHeader("Content-Type", jsonContentType);
		request.addHeader("Accept", jsonContentType);
		request.method("POST", RequestBody.create(jsonMediaType, body, 0, body.length));
		HttpResponse2 response = executeAuthorized(request, 3);
		throwIfFailed(response);

		JSONArray matches = response.getJson().optJSONArray("matches");
		List<FileInfoBase> fileList = new ArrayList<FileInfoBase>();
		for (int i = 0, len = matches.length(); i < len; i++) {
			JSONObject match = matches.optJSONObject(i);
			// getJSONObject throws JSONException, which this method declares, when a match lacks
			// metadata.
			fileList.add(new DropboxFile(match.getJSONObject("metadata")));
		}

		return fileList;
	}

	@Override
	public HttpResponse2 download(String path, long startOffset) {
		Request.Builder request = newRequest("https://content.dropboxapi.com/2/files/download");
		request.addHeader("Dropbox-API-Arg", String.format("{\"path\":\"%s\"}", path));
		request.addHeader("Accept", anyContentType);
		setRange(request, startOffset, 0);
		request.method("POST", emptyBody);
		HttpResponse2 response = executeWithFlag(request, 3);
		throwIfFailed(response);

		return response;
	}

	@Override
	public FileInfoBase upload(String dirPath, String name, long length, long modified, InputStream data,
			boolean noReplace, ProgressListener listener) {
		// Uploads to dirPath/name. noReplace true sends autorename false with mode overwrite, and
		// false sends autorename true with mode add. The reply becomes the returned DropboxFile.
		String path = AppUtils.joinPath(dirPath, name);
		Request.Builder request = newRequest("https://content.dropboxapi.com/2/files/upload");
		request.addHeader("Content-Type", binaryContentType);
		request.addHeader(
				"Dropbox-API-Arg",
				String.format(
						"{\"path\":\"%s\",\"autorename\":%s,\"mode\":\"%s\",\"mute\":false}",
						path, noReplace ? "false" : "true", noReplace ? "overwrite" : "add"));
		request.method("POST", RequestBodies.createBody(binaryMediaType, data, length, listener));

		DebugLog.logDebugTag("HttpClient", "File length: " + length);
		HttpResponse2 response = executeAuthorized(request, 3);
		throwIfFailed(response);
		// account is cleared only after throwIfFailed returns, as refresh and copy also do.
		account = null;

		return new DropboxFile(response.getJson());
	}

	@Override
	public void refresh(String path, boolean updateParent, boolean isFolder) throws UnsupportedEncodingException {
		// Deletes the item at path through files/delete, then closes the reply body, since nothing
		// in it is used.
		byte[] body = String.format("{\"path\":\"%s\"}", path).getBytes(charsetName);
		Request.Builder request = newRequest("https://api.dropboxapi.com/2/files/delete");
		request.addHeader("Content-Type", jsonContentType);
		request.method("POST", RequestBody.create(jsonMediaType, body, 0, body.length));
		HttpResponse2 response = executeAuthorized(request, 3);
		throwIfFailed(response);
		account = null;
		CommonUtils.closeQuietly(response.bodyStream);
	}

	@Override
	public FileInfoBase getItem(String dirPath, String name) throws UnsupportedEncodingException {
		// Creates the folder dirPath/name through create_folder. folder is forced to true because
		// the DropboxFile constructor sets it only from a .tag of folder.
		byte[] body = String.format("{\"path\":\"%s\"}", AppUtils.joinPath(dirPath, name)).getBytes(charsetName);
		Request.Builder request = newRequest("https://api.dropboxapi.com/2/files/create_folder");
		request.addHeader("Content-Type", jsonContentType);
		request.method("POST", RequestBody.create(jsonMediaType, body, 0, body.length));
		HttpResponse2 response = executeAuthorized(request, 3);
		throwIfFailed(response);
		DropboxFile item = new DropboxFile(response.getJson());
		item.folder = true;

		return item;
	}

	@Override
	public FileInfoBase copy(String srcPath, String dstDirPath, boolean isSameDir) {
		try {
			byte[] body = String
					.format("{\"from_path\":\"%s\",\"to_path\":\"%s\",\"autorename\":true}", srcPath,
							AppUtils.joinPath(dstDirPath, PathUtils.getFileName(srcPath))).getBytes(charsetName);
			Request.Builder request = newRequest("https://api.dropboxapi.com/2/files/copy");
			request.addHeader("Content-Type", jsonContentType);
			request.addHeader("Accept", jsonContentType);
			request.method("POST", RequestBody.create(jsonMediaType, body, 0, body.length));
			HttpResponse2 response = executeAuthorized(request, 3);
			throwIfFailed(response);
			account = null;

			return new DropboxFile(response.getJson());
		} catch (Throwable th) {
			throw rethrowUnchecked(th);
		}
	}

	@Override
	public FileInfoBase getItemChecked(String srcPath, String dstDirPath, boolean isSameDir) throws UnsupportedEncodingException {
		byte[] body = String
				.format("{\"from_path\":\"%s\",\"to_path\":\"%s\",\"autorename\":true}", srcPath,
						AppUtils.joinPath(dstDirPath, PathUtils.getFileName(srcPath))).getBytes(charsetName);
		Request.Builder request = newRequest("https://api.dropboxapi.com/2/files/move");
		request.addHeader("Content-Type", jsonContentType);
		request.addHeader("Accept", jsonContentType);
		request.method("POST", RequestBody.create(jsonMediaType, body, 0, body.length));
		HttpResponse2 response = executeAuthorized(request, 3);
		throwIfFailed(response);

		return new DropboxFile(response.getJson());
	}

	@Override
	public FileInfoBase getAttributes(String path, String newName, boolean isFolder) throws UnsupportedEncodingException {
		byte[] body = String
				.format("{\"from_path\":\"%s\",\"to_path\":\"%s\",\"autorename\":true}", path,
						AppUtils.joinPath(AppUtils.getParentPath(path), newName)).getBytes(charsetName);
		Request.Builder request = newRequest("https://api.dropboxapi.com/2/files/move");
		request.addHeader("Content-Type", jsonContentType);
		request.addHeader("Accept", jsonContentType);
		request.method("POST", RequestBody.create(jsonMediaType, body, 0, body.length));
		HttpResponse2 response = executeAuthorized(request, 3);
		throwIfFailed(response);
		CommonUtils.closeQuietly(response.bodyStream);

		return null;
	}

	@Override
	public List<FileInfoBase> listFolder(String path) throws UnsupportedEncodingException {
		byte[] body = null;
		List<FileInfoBase> fileInfos = new ArrayList<FileInfoBase>();
		Thread thr = Thread.currentThread();
		String cursor = null, url = "https://api.dropboxapi.com/2/files/list_folder";

		while (true) {
			Request.Builder request = newRequest(url);
			request.addHeader("Content-Type", jsonContentType);
			request.addHeader("Accept", jsonContentType);
			if (cursor != null) {
				body = String.format("{\"cursor\":\"%s\"}", cursor).getBytes();
			} else {
				// As in listEntries, the root is sent as an empty path. Media info is requested
				// and deleted entries are not.
				body = String
						.format("{\"path\":\"%s\",\"recursive\":false,\"include_media_info\":true,\"include_deleted\":false,\"include_has_explicit_shared_members\":false}",
								path.equals("/") ? "" : path).getBytes(charsetName);
			}
			request.method("POST", RequestBody.create(jsonMediaType, body, 0, body.length));
			HttpResponse2 response = executeAuthorized(request, 3);
			throwIfFailed(response);
			JSONObject json = response.getJson();
			JSONArray array = json.optJSONArray("entries");
			// A reply without entries returns a new empty list at once, and initAccount is then
			// not called.
			if (array == null) {
				return new ArrayList<FileInfoBase>();
			}
			int len = array.length();
			for (int i = 0; i < len; i++) {
				// The current thread's interrupt flag is checked before each entry, and once it is
				// set, no more entries from this page are added.
				if (thr.isInterrupted()) {
					break;
				}
				JSONObject item = array.optJSONObject(i);
				fileInfos.add(new DropboxFile(item));
			}
			if (json.optBoolean("has_more")) {
				cursor = json.optString("cursor");
				url = "https://api.dropboxapi.com/2/files/list_folder/continue";
			} else {
				break;
			}
		}

		// initAccount runs only after the last page has been read.
		initAccount();

		return fileInfos;
	}

	@Override
	public String readText(String path, boolean isFile, boolean isFolder) throws Exception {
		byte[] body = (isFile ? String.format("{\"path\":\"%s\",\"short_url\":%s}", path, shortUrl) : String.format(
				isFolder ? "{\"shared_folder_id\":\"%s\",\"leave_a_copy\":false}" : "{\"file\":\"%s\"}", path))
				.getBytes(charsetName);

		Request.Builder request = newRequest(isFile ? "https://api.dropboxapi.com/2/sharing/create_shared_link"
				: isFolder ? "https://api.dropboxapi.com/2/sharing/unshare_folder"
						: "https://api.dropboxapi.com/2/sharing/unshare_file");
		request.addHeader("Content-Type", jsonContentType);
		request.addHeader("Accept", jsonContentType);
		request.method("POST", RequestBody.create(jsonMediaType, body, 0, body.length));
		HttpResponse2 response = executeAuthorized(request, 3);
		throwIfFailed(response);

		if (isFile) {
			String url = response.getJson().optString("url");
			// An empty url in a successful reply is raised as an exception rather than returned.
			if (TextUtils.isEmpty(url)) {
				throw new Exception("Could not parse share response.");
			}
			return url;
		} else {
			response.readBody();
		}

		return null;
	}

	@Override
	public Thumbnail getMetadata(String path) {
		try {
			Request.Builder request = newRequest("https://content.dropboxapi.com/2/files/get_thumbnail");
			request.addHeader("Dropbox-API-Arg",
					String.format("{\"path\":\"%s\",\"size\":\"w128h128\",\"format\":\"png\"}", path));
			request.method("POST", emptyBody);
			HttpResponse2 response = executeAuthorized(request, 3);
			throwIfFailed(response);

			return response.getStream();
		} catch (Exception e) {
			return null;
		}
	}

	// Throws any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// Callers write throw rethrowUnchecked(th), and T is inferred as RuntimeException, so no
		// checked exception needs declaring. The cast to T is erased at runtime, so the original
		// Throwable is thrown unchanged and the method never returns.
		throw (T) thrown;
	}

}
