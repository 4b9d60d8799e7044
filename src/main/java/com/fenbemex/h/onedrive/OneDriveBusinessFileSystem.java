/*
 * Talks to a drive service over REST using OAuth. Sign-in starts at the URL built by getAuthToken,
 * and isCached spots the redirect. authenticate then trades the code for tokens, finds the MyFiles
 * service through discovery, and returns a pipe-packed key, resourceId and endpointUri that login
 * later unpacks. Every drive call first runs refreshAccessToken and then appends its path to
 * endpointUri, so authenticate or login must come first. Most failed responses are raised through
 * throwIfFailed, and copy, delete and both uploads reset account afterwards.
 */
package com.fenbemex.h.onedrive;

import android.text.TextUtils;

import app.util.AndroidVersion;
import app.util.Architecture;
import app.util.Base64Codec;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.UriUtils;

import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.fileinfo.StreamChunker.StreamChunk;
import com.fenbemex.fileio.Thumbnail;
import com.fenbemex.http.AccountProvider;
import com.fenbemex.http.Credentials;
import com.fenbemex.http.HttpBase;
import com.fenbemex.http.HttpResponse2;
import com.fenbemex.http.RequestBodies;

import errors.AuthException2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.Headers;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class OneDriveBusinessFileSystem extends HttpBase {
	/**
	 * Service resource that refreshed tokens are requested for; authenticate or login fills it in.
	 */
	private String resourceId;
	/**
	 * Base URL that every drive request path is appended to.
	 */
	private String endpointUri;
	/**
	 * When true, getAuthToken adds an Office apps resource parameter.
	 */
	private boolean officeAppsEnabled;

	/**
	 * Seeds the entry cache with an empty root item and keeps the app key and secret as the client
	 * credentials.
	 */
	public OneDriveBusinessFileSystem(String key, String secret, Charset charset, boolean useTls, String proxy,
			boolean useTunnel, String tunnelUser, boolean oap, String callbackUrl) {
		super(charset, useTls, proxy, useTunnel, tunnelUser);
		this.callbackUrl = callbackUrl;
		officeAppsEnabled = oap;
		entries.put("/", new DriveItem());
		credentials = new Credentials(key, secret);
	}

	/**
	 * Treats null and empty alike, so callers test a single case to pick the drive root.
	 */
	private static String emptyIfNull(String string) {
		return TextUtils.isEmpty(string) ? "" : string;
	}

	/**
	 * Trades the stored refresh token for a new access token scoped to resourceId, but only when
	 * isLoggedIn reports false. Any failure, checked or not, leaves unchanged through sneakyThrow.
	 */
	private void refreshAccessToken() {
		try {
			if (!isLoggedIn()) {
				byte[] contentData = String
						.format("client_id=%s&redirect_uri=%s&resource=%s&grant_type=refresh_token&refresh_token=%s",
								credentials.key, callbackUrl, resourceId, authCredentials.secret).getBytes();
				final Request.Builder request = newRequest("https://login.microsoftonline.com/common/oauth2/token");
				request.header("Content-Type", formContentType);
				request.header("Accept", jsonContentType);
				request.method("POST", RequestBody.create(formMediaType, contentData, 0, contentData.length));

				final HttpResponse2 response = executeAuthorized(request, 3);
				if (response.isError()) {
					throw new AuthException2(response.toException());
				}

				final JSONObject json = response.getJson();
				// The response replaces both tokens and supplies the lifetime in seconds.
				authCredentials = new Credentials(json.getString("access_token"), json.getString("refresh_token"),
						json.getInt("expires_in"));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	final public HttpResponse2 download(String id, long offset) {
		refreshAccessToken();

		final Request.Builder request = newRequest(endpointUri + String.format("/drive/items/%s/content", id));
		request.header("Accept", anyContentType);

		setRange(request, offset, 0);

		final HttpResponse2 response = executeWithFlag(request, 3);

		throwIfFailed(response);

		return response;
	}

	@Override
	final public Credentials authenticate(String url, String credential) throws Exception {
		final String code = UriUtils.parse(url).getQueryParameter("code");

		final byte[] contentData = String
				.format("client_id=%s&redirect_uri=%s&resource=%s&grant_type=authorization_code&code=%s",
						credentials.key, callbackUrl, "https://api.office.com/discovery/", code)
				.getBytes();
		final Request.Builder request = newRequest("https://login.microsoftonline.com/common/oauth2/token");
		request.header("Content-Type", formContentType);
		request.header("Accept", jsonContentType);
		request.method("POST", RequestBody.create(formMediaType, contentData, 0, contentData.length));

		final HttpResponse2 response = executeRequest(request);
		throwIfFailed(response);

		final JSONObject json = response.getJson();
		// Lifetime is -1 here; this first token only serves the discovery query below.
		authCredentials = new Credentials(json.getString("access_token"), json.getString("refresh_token"), -1);

		final Request.Builder capRequest = newRequest("https://api.office.com/discovery/v2.0/me/services");
		capRequest.header("Accept", this.jsonContentType);
		final HttpResponse2 capResponse = executeAuthorized(capRequest, 3);
		throwIfFailed(capResponse);

		final JSONArray entries = capResponse.getJson().getJSONArray("value");

		// The first entry with capability MyFiles and API version v2.0 wins; any later matches are
		// ignored.
		for (int i = 0; i < entries.length(); i++) {
			final JSONObject entry = entries.getJSONObject(i);
			DebugLog.logDebugTag("HttpClient", "JSON > " + entry.toString());
			if ("MyFiles".equals(entry.optString("capability"))
					&& "v2.0".equals(entry.optString("serviceApiVersion"))) {
				resourceId = entry.optString("serviceResourceId");
				endpointUri = entry.optString("serviceEndpointUri");
				break;
			}
		}

		// Without a match, resourceId keeps its earlier value, which is null on a fresh instance
		// and aborts sign-in.
		if (resourceId == null)
			throw new Exception("ServiceResourceId=Null");

		// When isLoggedIn reports false, this refresh asks for a token for the found resourceId
		// rather than for discovery.
		refreshAccessToken();

		// Packs key, resourceId and endpointUri as key|resource|endpoint, the layout that login
		// splits apart; the refresh token travels separately.
		return new Credentials(authCredentials.key + "|" + resourceId + "|" + endpointUri, authCredentials.secret,
				authCredentials.getLifetimeSeconds());
	}

	@Override
	final public FileInfoBase upload(String parentId, String target, long size, long startOffset,
			InputStream stream, boolean conflictless, ProgressListener listener) {
		refreshAccessToken();

		final String pid = emptyIfNull(parentId);

		// conflictBehavior rename has the server choose another name when target already exists.
		final byte[] metadata = String.format("{\"name\":\"%s\",\"file\":{},"
				+ "\"@content.sourceUrl\":\"cid:content\",\"@name.conflictBehavior\":\"rename\"}", target).getBytes();

		Request.Builder request = newRequest(endpointUri
				+ (TextUtils.isEmpty(pid) ? "/drive/root/children" : String.format("/drive/items/%s/children", pid)));
		request.header("Accept", this.jsonContentType);

		request.method("POST",
				new MultipartBody.Builder().setType(MultipartBody.MIXED)
						.addPart(Headers.of("Content-ID", "metadata"),
								RequestBody.create(jsonMediaType, metadata, 0, metadata.length))
						.addPart(Headers.of("Content-ID", "content"),
								RequestBodies.createBody(textMediaType, stream, size, listener))
						.build());

		HttpResponse2 response = executeAuthorized(request, 3);
		throwIfFailed(response);

		// Resets account after the change, as copy, delete and the chunked upload also do.
		account = null;
		final DriveItem item = new DriveItem(response.getJson());
		// Size and time come from local values, not from the response.
		item.size = size;
		item.lastModified = System.currentTimeMillis();

		return item;
	}

	@Override
	final public FileInfoBase upload(String parentId, String target, StreamChunker that, boolean conflictless,
			ProgressListener listener) {
		try {
			refreshAccessToken();

			final String pid = emptyIfNull(parentId);

			// The total size is taken from the start field of the chunk returned for offset 0, and
			// only that chunk's stream is read.
			StreamChunk curChunk = that.nextChunk(0);
			long size = curChunk.start;

			final byte[] metadata = String
					.format("{\"item\":{\"@name.conflictBehavior\":\"rename\",\"name\":\"%s\"}}", target)
					.getBytes();

			Request.Builder request = newRequest(endpointUri
					+ (TextUtils.isEmpty(pid) ? String.format("/drive/root:/%s:/upload.createSession",
							encodeUrl(target))
							: String.format("/drive/items/%s:/%s:/upload.createSession", pid,
									encodeUrl(target))));

			request.header("Content-Type", this.jsonContentType);
			request.header("Accept", this.jsonContentType);

			request.method("POST", RequestBody.create(jsonMediaType, metadata, 0, metadata.length));

			HttpResponse2 response = executeAuthorized(request, 3);
			throwIfFailed(response);

			JSONObject json = response.getJson();
			String uploadUrl = json.getString("uploadUrl");

			long sent = 0;

			// Pieces are at most 10 MiB, so with full reads a 25 MiB file goes as 10, 10 and 5
			// MiB. A size of zero skips the loop, and the item then comes from the session
			// response.
			final int bufLen = (int) Math.min(10 * 1024 * 1024, size);

			while (sent < size) {
				byte[] buf = new byte[(int) Math.min(size - sent, bufLen)];
				// A short read sends just the bytes read; end of stream stops the loop early.
				int sentNow = curChunk.stream.read(buf);
				if (sentNow == -1)
					break;

				request = newRequest(uploadUrl);

				request.header("Content-Length", String.valueOf(size));
				request.header("Accept", this.jsonContentType);

				// The range end is inclusive: a first piece of 10485760 bytes out of 26214400
				// gives bytes 0-10485759/26214400.
				if (size > 0)
					request.header("Content-Range", "bytes " + sent + "-" + (sent + sentNow - 1) + "/" + size);

				request.method("PUT",
						RequestBodies.createBody(null, new ByteArrayInputStream(buf), sentNow, listener));

				// Piece PUTs use executeRequest, unlike the session POST, which uses
				// executeAuthorized.
				response = executeRequest(request);
				throwIfFailed(response);

				// Kept on each round so that the last response describes the finished item.
				json = response.getJson();

				sent += sentNow;
			}

			account = null;

			return new DriveItem(json);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	final public FileInfoBase copy(String id, String parentId, boolean conflictless) {
		try {
			refreshAccessToken();

			final String pid = emptyIfNull(parentId);

			// An empty parent id targets the root by path; otherwise the parent is referenced by
			// id.
			final byte[] metadata = (TextUtils.isEmpty(pid) ? "{\"parentReference\":{\"path\":\"/drive/root:/\"}}"
					: String.format("{\"parentReference\":{\"id\":\"%s\"}}", pid)).getBytes(charsetName);

			Request.Builder request = newRequest(endpointUri + String.format("/drive/items/%s/action.copy", id));
			request.header("Content-Type", this.jsonContentType);
			request.header("Accept", this.jsonContentType);

			request.method("POST", RequestBody.create(jsonMediaType, metadata, 0, metadata.length));

			HttpResponse2 response = executeAuthorized(request, 3);
			throwIfFailed(response);

			// The copy reply carries the status URL in Location, and a single fetch of it decides
			// the returned item.
			final String locationUri = response.getHeader("Location");
			request = newRequest(locationUri);
			request.header("Accept", this.jsonContentType);

			response = executeAuthorized(request, 3);
			throwIfFailed(response);

			account = null;
			return new DriveItem(response.getJson());
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	final public void refresh(String path, boolean recursive, boolean hidden) {
		refreshAccessToken();

		Request.Builder request = newRequest(endpointUri + String.format("/drive/items/%s", path));
		request.method("DELETE", Util.EMPTY_REQUEST);
		final HttpResponse2 response = executeAuthorized(request, 3);
		throwIfFailed(response);
		account = null;
		// Only the status matters, so the body stream is closed at once.
		CommonUtils.closeQuietly(response.bodyStream);
	}

	@Override
	final public FileInfoBase getItem(String parentId, String target) throws UnsupportedEncodingException {
		refreshAccessToken();

		final String pid = emptyIfNull(parentId);

		final byte[] metadata = String.format("{\"name\":\"%s\",\"folder\":{}}", target).getBytes(
				charsetName);

		Request.Builder request = newRequest(endpointUri
				+ (TextUtils.isEmpty(pid) ? "/drive/root/children" : String.format("/drive/items/%s/children", pid)));
		request.header("Content-Type", this.jsonContentType);
		request.header("Accept", this.jsonContentType);

		request.method("POST", RequestBody.create(jsonMediaType, metadata, 0, metadata.length));

		final HttpResponse2 response = executeAuthorized(request, 3);
		// The timestamp is taken right after the reply arrives and overrides the server's
		// modification time.
		final long now = System.currentTimeMillis();

		throwIfFailed(response);

		final DriveItem item = new DriveItem(response.getJson());
		item.lastModified = now;

		return item;
	}

	@Override
	final public FileInfoBase getItemChecked(String id, String parentId, boolean conflictless)
			throws UnsupportedEncodingException {
		refreshAccessToken();

		final String pid = emptyIfNull(parentId);

		final byte[] metadata = (TextUtils.isEmpty(pid) ? "{\"parentReference\":{\"path\":\"/drive/root:/\"}}"
				: String.format("{\"parentReference\":{\"id\":\"%s\"}}", pid)).getBytes(charsetName);

		Request.Builder request = newRequest(endpointUri + String.format("/drive/items/%s", id));
		request.header("Content-Type", this.jsonContentType);
		request.header("Accept", this.jsonContentType);

		request.method("PATCH", RequestBody.create(jsonMediaType, metadata, 0, metadata.length));

		final HttpResponse2 response = executeAuthorized(request, 3);

		throwIfFailed(response);

		return new DriveItem(response.getJson());
	}

	@Override
	final public String readText(String name, boolean startsFromTop, boolean recursive) throws UnsupportedEncodingException,
			JSONException {
		refreshAccessToken();

		final byte[] metadata = "{\"type\":\"view\"}".getBytes(charsetName);

		Request.Builder request = newRequest(endpointUri + String.format("/drive/items/%s/action.createLink", name));
		request.header("Content-Type", this.jsonContentType);
		request.header("Accept", this.jsonContentType);

		request.method("POST", RequestBody.create(jsonMediaType, metadata, 0, metadata.length));

		final HttpResponse2 response = executeAuthorized(request, 3);

		throwIfFailed(response);

		return response.getJson().getJSONObject("link").optString("webUrl");
	}

	@Override
	final public void login(String rootDir, String accessToken, String refreshToken) throws AuthException2 {
		// If either token is null or empty, the login is rejected outright.
		if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken))
			throw new AuthException2();

		// An existing session wins, and resourceId and endpointUri keep their current values.
		if (isLoggedIn())
			return;

		final String[] accessData = PathUtils.splitByPattern(accessToken, "\\|");

		final String key = accessData[0];

		resourceId = accessData[1];
		endpointUri = accessData[2];
		// The packed key becomes the access token with lifetime -1, and refreshToken becomes the
		// secret that refreshAccessToken sends.
		authCredentials = new Credentials(key, refreshToken, -1);

		refreshAccessToken();

		// Repacks the possibly renewed token with the same resource and endpoint before handing
		// it, along with the refresh token, to createFileItem.
		createFileItem(rootDir, authCredentials.key + "|" + resourceId + "|" + endpointUri, authCredentials.secret);
	}

	@Override
	final public FileInfoBase getAttributes(String id, String target, boolean dirInfo)
			throws UnsupportedEncodingException {
		refreshAccessToken();

		final byte[] metadata = String.format("{\"name\":\"%s\"}", target).getBytes(charsetName);

		Request.Builder request = newRequest(endpointUri + String.format("/drive/items/%s", id));
		request.header("Content-Type", this.jsonContentType);
		request.header("Accept", this.jsonContentType);

		request.method("PATCH", RequestBody.create(jsonMediaType, metadata, 0, metadata.length));

		final HttpResponse2 response = executeAuthorized(request, 3);

		throwIfFailed(response);

		return new DriveItem(response.getJson());
	}

	@Override
	final public List<FileInfoBase> listEntries(String parentId, String query) {
		refreshAccessToken();

		final String pid = emptyIfNull(parentId);

		final List<FileInfoBase> list = new ArrayList<FileInfoBase>();
		JSONObject json;

		String nextLink = (TextUtils.isEmpty(pid) ? String.format("/drive/root/view.search?q=%s",
				encodeUrl(query)) : String.format("/drive/items/%s/view.search?q=%s", pid,
				encodeUrl(query)));

		nextLink = endpointUri + nextLink;

		while (true) {
			final Request.Builder request = newRequest(nextLink);
			request.header("Accept", this.jsonContentType);

			final HttpResponse2 response = executeAuthorized(request, 3);

			throwIfFailed(response);

			json = response.getJson();

			final JSONArray records = json.optJSONArray("value");

			// A page without a value array ends the search with whatever has been gathered.
			if (records == null)
				break;

			final int count = records.length();

			for (int i = 0; i < count; i++) {
				list.add(new DriveItem(records.optJSONObject(i)));
			}

			// The next link is used as a full URL, not appended to endpointUri.
			nextLink = json.optString("@odata.nextLink");
			if (TextUtils.isEmpty(nextLink))
				break;

			DebugLog.logDebugTag("HttpClient", "Next page > " + nextLink);
		}

		return list;
	}

	@Override
	final public boolean isCached(String url) {
		return !TextUtils.isEmpty(url) && url.startsWith(callbackUrl) && url.contains("?code=");
	}

	@Override
	final public List<FileInfoBase> listFolder(String parentId) {
		refreshAccessToken();

		final String pid = emptyIfNull(parentId);

		final List<FileInfoBase> list = new ArrayList<FileInfoBase>();
		JSONObject json;

		String nextLink = (TextUtils.isEmpty(pid) ? "/drive/root/children" : String.format(
				"/drive/items/%s/children", pid));

		nextLink = endpointUri + nextLink;

		while (true) {
			final Request.Builder request = newRequest(nextLink);
			request.header("Accept", this.jsonContentType);

			final HttpResponse2 response = executeAuthorized(request, 3);

			throwIfFailed(response);

			json = response.getJson();

			final JSONArray records = json.optJSONArray("value");

			final int count = records.length();

			// Interrupting the thread stops items from being added, but the remaining pages are
			// still requested.
			final Thread t = Thread.currentThread();
			for (int i = 0; i < count && !t.isInterrupted(); i++) {
				list.add(new DriveItem(records.optJSONObject(i)));
			}

			nextLink = json.optString("@odata.nextLink");
			if (TextUtils.isEmpty(nextLink))
				break;

			DebugLog.logDebugTag("HttpClient", "Next page > " + nextLink);
		}

		initAccount();

		return list;
	}

	@Override
	final public Thumbnail getMetadata(String name) {
		try {
			refreshAccessToken();

			Request.Builder request = newRequest(endpointUri
					+ String.format("/drive/items/%s/thumbnails/0/%s/content", name, "medium"));
			request.header("Accept", anyContentType);

			HttpResponse2 response;
			response = executeAuthorized(request, 3);

			throwIfFailed(response);

			return response.getStream();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	final public String getAccountName() {
		return "OneDrive Business";
	}

	@Override
	final public String getRefreshToken() {
		return null;
	}

	@Override
	final public String getAuthToken() {
		String resParam = "";
		// Without officeAppsEnabled, no resource parameter is sent at all.
		if (officeAppsEnabled) {
			resParam = String.format("resource=%s&", "https://officeapps.live.com");
		}

		String redirectUri = encodeUrl(callbackUrl);
		// The state carries the authority and resource URLs, encoded by Base64Codec.
		String state = Base64Codec.encode(String.format("a=%s&r=%s", "https://login.microsoftonline.com/common",
				"https://officeapps.live.com").getBytes(), 9);
		String model = encodeUrl(Architecture.getArchitectureName());

		// Locale.US keeps the SDK number in ASCII digits, and every call gets a fresh
		// client-request-id.
		return String
				.format(Locale.US,
						"https://login.microsoftonline.com/common/oauth2/authorize?response_type=code&client_id=%s&%sredirect_uri=%s&state=%s&x-client-SKU=Android&x-client-Ver=1.10.0&x-client-OS=%d&x-client-DM=%s&client-request-id=%s&prompt=login&haschrome=0&nux=1&msafed=0",
						credentials.key, resParam, redirectUri, state, AndroidVersion.getSdkInt(), model,
						UUID.randomUUID());
	}

	@Override
	final public AccountProvider loadAccount() {
		refreshAccessToken();
		final Request.Builder request = newRequest(endpointUri + "/Drive");
		request.header("Accept", jsonContentType);
		final HttpResponse2 response = executeAuthorized(request, 3);
		throwIfFailed(response);
		return new DriveInfo(response.getJson());
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Erasure makes the cast to T unchecked, so any Throwable passes through unchanged; the
		// return type only lets callers write throw.
		throw (T) thrown;
	}
}
