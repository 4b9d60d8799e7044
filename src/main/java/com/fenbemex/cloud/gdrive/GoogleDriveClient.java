/*
 * Maps file operations onto the Google Drive v3 REST API, including folder listing, search,
 * upload, copy, move, rename, trash, delete, sharing links and downloads. Paths take the form
 * "accountId:fileId:mimeType" and are split by loadChildren; the ids "main", "shared" and "trash"
 * are virtual folders, and write operations refuse them. Most operations first call
 * refreshAccessToken, build a request with newRequest, send it through executeAuthorized using the
 * scheme from getAuthScheme, check it with throwIfFailed and wrap the returned JSON in a
 * GDriveFile. OAuth runs in order: getAuthToken builds the consent URL, isCached recognises the
 * redirect, authenticate trades the code for tokens, and refreshAccessToken renews the access
 * token afterwards.
 */
package com.fenbemex.cloud.gdrive;

import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.UriUtils;

import android.text.TextUtils;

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
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import errors.AuthException2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

public final class GoogleDriveClient extends HttpBase {

	/**
	 * OAuth client secret given to the constructor; it is only read by getAuthToken, which
	 * compresses it into the state parameter.
	 */
	private String clientSecret;

	public GoogleDriveClient(String clientId, Charset charset, boolean useProxy, String proxyHost, boolean safeSSL, String proxyUser, String clientSecret) {
		super(charset, useProxy, proxyHost, safeSSL, proxyUser);
		this.clientSecret = clientSecret;
		// Seeds the inherited entries map with an empty GDriveFile under "/", so the root has an
		// entry before any listing runs.
		entries.put("/", new GDriveFile());
		// Holds the OAuth client id with an empty secret; credentials.key is the client_id sent in
		// every token and consent request, while the user tokens live separately in
		// authCredentials.
		credentials = new Credentials(clientId, "");
	}

	@Override
	@SneakyThrows
	public FileInfoBase upload(String parentPath, String fileName, long fileSize, long lastModified, InputStream stream, boolean overwrite, ProgressListener progressListener) {
		refreshAccessToken();
		PathParts parts = loadChildren(parentPath);
		// Files cannot be placed in the virtual roots. An empty parentPath resolves to fileId
		// "main" and is rejected here.
		if ("main".equals(parts.fileId) || "shared".equals(parts.fileId) || "trash".equals(parts.fileId)) {
			throw notSupported();
		}

		// JSONObject.quote adds the surrounding quotes and escapes the name, so a name such as a"b
		// becomes "a\"b" in the JSON. lastModified is written in the DriveDates format.
		String constraints = String.format("{\"name\":%s,\"modifiedTime\":\"%s\",\"parents\":[\"%s\"]}", JSONObject.quote(fileName), DriveDates.DATE_FORMAT.format(Long.valueOf(lastModified)), parts.fileId);
		byte[] jsonBytes = constraints.getBytes(charsetName);
		// The fields list asks Drive to return every property that the GDriveFile constructor
		// reads from the response JSON.
		Request.Builder request = newRequest(String.format("https://www.googleapis.com/upload/drive/v3/files?fields=%s&uploadType=multipart&supportsTeamDrives=true", "id,name,modifiedTime,mimeType,size,webContentLink,md5Checksum,thumbnailLink,parents,version"));
		request.header("Content-Type", binaryContentType);
		request.header("Accept", jsonContentType);

		request.method("POST", new MultipartBody.Builder().setType(MultipartBody.MIXED)
				.addPart(RequestBodies.createBody(jsonMediaType, new ByteArrayInputStream(jsonBytes), jsonBytes.length, null))
				.addPart(RequestBodies.createBody(binaryMediaType, stream, fileSize, progressListener)).build());

		HttpResponse2 response = executeAuthorized(request, getAuthScheme());
		throwIfFailed(response);

		// Clear cache
		account = null;
		// The new file's parent id becomes the upload target folder, and the response JSON
		// supplies the remaining properties.
		return new GDriveFile(parts.fileId, response.getJson());
	}

	@Override
	@SneakyThrows
	public FileInfoBase upload(String parentPath, String fileName, StreamChunker chunker, boolean overwrite, ProgressListener progressListener) {

		refreshAccessToken();

		PathParts parts = loadChildren(parentPath);
		if ("main".equals(parts.fileId) || "shared".equals(parts.fileId) || "trash".equals(parts.fileId)) {
			throw notSupported();
		}

		StreamChunk chunk = chunker.nextChunk(0L);
		long fileSize = chunk.start;
		if (fileSize <= 5 * 1024 * 1024) {
			// The first chunk's stream is handed on whole, so this small-file path reads nothing
			// further from the chunker.
			return upload(parentPath, fileName, fileSize, chunk.end, chunk.stream, overwrite, progressListener);
		}

		String constraints = String.format("{\"name\":%s,\"modifiedTime\":\"%s\",\"parents\":[\"%s\"]}", JSONObject.quote(fileName), DriveDates.DATE_FORMAT.format(Long.valueOf(chunk.end)), parts.fileId);
		byte[] jsonBytes = constraints.getBytes(charsetName);
		// uploadType=resumable makes this POST carry only the metadata. The session URL needed by
		// the later PUTs comes back in the Location header.
		Request.Builder request = newRequest(String.format("https://www.googleapis.com/upload/drive/v3/files?fields=%s&uploadType=resumable&supportsTeamDrives=true", "id,name,modifiedTime,mimeType,size,webContentLink,md5Checksum,thumbnailLink,parents,version"));
		request.header("Content-Type", jsonContentType);
		request.header("Accept", jsonContentType);
		request.method("POST", RequestBody.create(jsonMediaType, jsonBytes, 0, jsonBytes.length));

		HttpResponse2 response = executeAuthorized(request, getAuthScheme());
		throwIfFailed(response);
		// Only the Location header is needed from this response, so its body stream is closed at
		// once.
		CommonUtils.closeQuietly(response.bodyStream);
		String location = response.getHeader("Location");
		// start is the byte offset the next PUT begins at. It stays 0 until a server error reveals
		// how much Drive has already stored.
		long start = 0;
		int retry = 0;

		while (true) {
			// Skipped on the first pass because chunk still holds the first chunk. After a resume,
			// chunk was set to null, and the chunker is asked up to two times for a stream
			// positioned at start.
			for (retry = 0; chunk == null && retry < 2; retry++) {
				chunk = chunker.nextChunk(start);
			}

			if (chunk == null) {
				DebugLog.logErrorTag("HttpClient", "Input stream null!");
				throw new IOException();
			}

			request = newRequest(location);
			request.header("X-Upload-Content-Type", binaryContentType);
			if (fileSize > 0) {
				// Declares the remaining range. For example, start 0 with fileSize 10,000,000
				// gives "bytes 0-9999999/10000000". When the size is 0 the header is omitted.
				request.header("Content-Range", "bytes " + start + "-" + (fileSize - 1) + "/" + fileSize);
			}
			// The body length is what is left from start to the end of the file, so after a resume
			// only the missing tail is sent.
			request.method("PUT", RequestBodies.createBody(null, chunk.stream, fileSize - start, progressListener));
			response = executeAuthorized(request, getAuthScheme());

			// A non-error status means the server holds the whole file and the response carries
			// its metadata.
			if (!response.isError()) {
				break;
			}

			// Only 5xx errors are resumed. Any other error status falls through to the throw
			// below.
			if (response.statusCode / 100 == 5) {
				// Ask the server how much of the upload it has received
				request = newRequest(location);
				if (fileSize > 0) {
					request.header("Content-Range", "bytes */" + fileSize);
				} else {
					request.header("Content-Range", "*/*");
				}
				request.method("PUT", RequestBody.create(null, ""));

				response = executeAuthorized(request, getAuthScheme());
				throwIfFailed(response);
				String range = response.getHeader("Range");

				try {
					// Parses the end offset of a Range header such as "bytes=0-1048575" and adds
					// one, giving start 1048576. A missing or malformed header is logged and
					// rethrown.
					start = Integer.parseInt(range.split("-")[1]) + 1;
				} catch (Exception e) {
					DebugLog.logErrorFormat("HttpClient", "UPLOAD_RANGE", PathUtils.describeError(e));
					throw e;
				}

				// When bytes are still missing, the loop fetches a new chunk from start and
				// repeats the PUT. Otherwise the error response is thrown.
				if (start < fileSize - 1) {
					chunk = null;
					continue;
				}
			}

			throw response.toException();
		}

		// Clear cache
		account = null;
		// The parent id is the target folder, and the JSON comes from the final successful PUT.
		return new GDriveFile(parts.fileId, response.getJson());
	}

	@Override
	public FileInfoBase copy(String sourcePath, String targetPath, boolean overwrite) {

		refreshAccessToken();
		PathParts parts = loadChildren(sourcePath);
		if ("root".equals(parts.fileId) || "shared".equals(parts.fileId) || "trash".equals(parts.fileId)) {
			throw notSupported();
		}

		PathParts parentParts = loadChildren(targetPath);
		if ("main".equals(parentParts.fileId) || "shared".equals(parentParts.fileId) || "trash".equals(parentParts.fileId)) {
			throw notSupported();
		}

		// Only the parents list is sent, so Drive keeps the source name for the copy.
		String constraints = String.format("{\"parents\":[\"%s\"]}", parentParts.fileId);
		byte[] jsonBytes = constraints.getBytes();

		Request.Builder request = newRequest(String.format("https://www.googleapis.com/drive/v3/files/%s/copy?fields=%s&scope=%s", parts.fileId,
				"id,name,modifiedTime,mimeType,size,webContentLink,md5Checksum,thumbnailLink,parents,version",
				safeUri("https://www.googleapis.com/auth/drive+https://www.googleapis.com/auth/drive.file+https://www.googleapis.com/auth/drive.appdata+https://www.googleapis.com/auth/drive.photos.readonly")));
		request.header("Content-Type", jsonContentType);
		request.header("Accept", jsonContentType);
		request.method("POST", RequestBody.create(jsonMediaType, jsonBytes, 0, jsonBytes.length));

		HttpResponse2 response = executeAuthorized(request, getAuthScheme());
		throwIfFailed(response);

		account = null;
		// The copy is reported as a child of the target folder.
		return new GDriveFile(parentParts.fileId, response.getJson());
	}

	@Override
	public String getCallbackUrl() {
		return "com.fenbemex:/oauth2redirect";
	}

	@Override
	public void refresh(String path, boolean newFolder, boolean trash) throws UnsupportedEncodingException {

		refreshAccessToken();
		PathParts parts = loadChildren(path);
		if ("main".equals(parts.fileId) || "shared".equals(parts.fileId) || "trash".equals(parts.fileId)) {
			throw notSupported();
		}

		String fields = "{\"trashed\":\"true\"}";
		byte[] jsonBytes = fields.getBytes(charsetName);
		Request.Builder request = null;
		if (trash) {
			request = newRequest(String.format("https://www.googleapis.com/drive/v3/files/%s?fields=%s&scope=%s&supportsTeamDrives=true", parts.fileId,
					"id,name,modifiedTime,mimeType,size,webContentLink,md5Checksum,thumbnailLink,parents,version",
					safeUri("https://www.googleapis.com/auth/drive+https://www.googleapis.com/auth/drive.file+https://www.googleapis.com/auth/drive.appdata+https://www.googleapis.com/auth/drive.metadata+https://www.googleapis.com/auth/drive.scripts")));
			request.header("Content-Type", jsonContentType);
			request.header("Accept", jsonContentType);
			request.method("PATCH", RequestBody.create(jsonMediaType, jsonBytes, 0, jsonBytes.length));

		} else {
			request = newRequest(String.format("https://www.googleapis.com/drive/v3/files/%s?scope=%s&supportsTeamDrives=true", parts.fileId,
					safeUri("https://www.googleapis.com/auth/drive+https://www.googleapis.com/auth/drive.file+https://www.googleapis.com/auth/drive.appdata")));
			request.header("Content-Type", jsonContentType);
			request.method("DELETE", Util.EMPTY_REQUEST);
		}

		HttpResponse2 response = executeAuthorized(request, getAuthScheme());
		throwIfFailed(response);
		// Clear cache
		account = null;
		// No body is needed from either request, so the stream is closed after a successful
		// status.
		CommonUtils.closeQuietly(response.bodyStream);
	}

	@Override
	public FileInfoBase getItem(String path, String name) throws UnsupportedEncodingException {

		refreshAccessToken();
		PathParts parts = loadChildren(path);
		if ("main".equals(parts.fileId) || "shared".equals(parts.fileId) || "trash".equals(parts.fileId)) {
			throw notSupported();
		}

		String constraints = String.format("{\"name\":%s,\"mimeType\":\"%s\",\"parents\":[\"%s\"]}", JSONObject.quote(name), "application/vnd.google-apps.folder", parts.fileId);
		byte[] jsonBytes = constraints.getBytes(charsetName);
		Request.Builder request = newRequest(String.format("https://www.googleapis.com/drive/v3/files?fields=%s&scope=%s",
				"id,name,modifiedTime,mimeType,size,webContentLink,md5Checksum,thumbnailLink,parents,version",
				safeUri("https://www.googleapis.com/auth/drive+https://www.googleapis.com/auth/drive.file+https://www.googleapis.com/auth/drive.appdata")));
		request.header("Content-Type", jsonContentType);
		request.header("Accept", jsonContentType);
		request.method("POST", RequestBody.create(jsonMediaType, jsonBytes, 0, jsonBytes.length));

		HttpResponse2 response = executeAuthorized(request, getAuthScheme());
		throwIfFailed(response);

		return new GDriveFile(parts.fileId, response.getJson());
	}

	@Override
	public FileInfoBase getItemChecked(String sourcePath, String targetPath, boolean overwrite) {
		refreshAccessToken();
		// The copy runs before the delete so that the source is not removed unless a copy exists.
		// A failed copy throws and nothing is deleted.
		FileInfoBase item = copy(sourcePath, targetPath, overwrite);
		try {

			PathParts parts = loadChildren(sourcePath);

			Request.Builder request = newRequest(String.format("https://www.googleapis.com/drive/v3/files/%s?scope=%s&supportsTeamDrives=true", parts.fileId,
					safeUri("https://www.googleapis.com/auth/drive+https://www.googleapis.com/auth/drive.file+https://www.googleapis.com/auth/drive.appdata")));
			request.header("Content-Type", jsonContentType);
			request.method("DELETE", Util.EMPTY_REQUEST);

			HttpResponse2 response = executeAuthorized(request, getAuthScheme());
			throwIfFailed(response);
			CommonUtils.closeQuietly(response.bodyStream);
		} catch (Exception e) {
			DebugLog.logErrorThrowable("HttpClient", "MOVE", e);
		}

		return item;
	}

	@Override
	public String readText(String path, boolean newLink, boolean page) throws IOException, JSONException {
		refreshAccessToken();
		PathParts parts = loadChildren(path);
		if ("root".equals(parts.fileId) || "shared".equals(parts.fileId) || "trash".equals(parts.fileId)) {
			throw notSupported();
		}

		if (newLink) {
			// allowFileDiscovery false makes the file reachable by its link but not listed in
			// search.
			byte[] jsonBytes = "{\"role\":\"reader\",\"type\":\"anyone\",\"value\":\"\",\"allowFileDiscovery\":false}".getBytes(charsetName);
			Request.Builder request = newRequest(String.format("https://www.googleapis.com/drive/v3/files/%s/permissions?scope=%s", parts.fileId,
					safeUri("https://www.googleapis.com/auth/drive+https://www.googleapis.com/auth/drive.file")));
			request.header("Content-Type", jsonContentType);
			request.header("Accept", jsonContentType);
			request.method("POST", RequestBody.create(jsonMediaType, jsonBytes, 0, jsonBytes.length));

			HttpResponse2 response = executeAuthorized(request, getAuthScheme());
			throwIfFailed(response);
			// readBody consumes the response so the connection is freed before the URL is
			// returned.
			response.readBody();
			// page selects the folder-view URL form. Otherwise the URL opens the file viewer; both
			// embed the file id.
			return String.format(page ? "https://drive.google.com/folderview?id=%s&usp=sharing" : "https://drive.google.com/file/d/%s/view?usp=sharing", parts.fileId);
		}

		Request.Builder request = newRequest(String.format("https://www.googleapis.com/drive/v3/files/%s/permissions?scope=%s", parts.fileId,
				safeUri("https://www.googleapis.com/auth/drive+https://www.googleapis.com/auth/drive.file+https://www.googleapis.com/auth/drive.readonly+https://www.googleapis.com/auth/drive.metadata.readonly+https://www.googleapis.com/auth/drive.appdata+https://www.googleapis.com/auth/drive.metadata+https://www.googleapis.com/auth/drive.photos.readonly+https://www.googleapis.com/auth/drive.scripts")));
		request.header("Accept", jsonContentType);

		HttpResponse2 response = executeAuthorized(request, getAuthScheme());
		throwIfFailed(response);

		JSONObject json = response.getJson();
		// getJSONArray throws if "permissions" is absent, so the null check below never sees a
		// missing array.
		JSONArray permissions = json.getJSONArray("permissions");
		if (permissions != null) {
			if (permissions.length() == 0) {
				return null;
			}
			for (int i = 0; i < permissions.length(); i++) {
				JSONObject permission = permissions.getJSONObject(i);
				// Owner permissions are kept because the owner's access must stay. Every other
				// role, including the "anyone" permission created above, is deleted.
				if (!"owner".equals(permission.optString("role"))) {

					request = newRequest(String.format("https://www.googleapis.com/drive/v3/files/%s/permissions/%s?scope=%s", parts.fileId, permission.getString("id"),
							safeUri("https://www.googleapis.com/auth/drive+https://www.googleapis.com/auth/drive.file")));
					request.header("Accept", jsonContentType);
					request.method("DELETE", Util.EMPTY_REQUEST);

					response = executeAuthorized(request, getAuthScheme());
					// A failed delete is logged and the loop moves on, so one undeletable
					// permission does not stop the rest from being removed.
					try {
						throwIfFailed(response);
					} catch (Throwable error) {
						DebugLog.logErrorTag("HttpClient", PathUtils.describeError(error));
					}
					CommonUtils.closeQuietly(response.bodyStream);
				}
			}
		}
		return null;
	}

	@Override
	public void login(String account, String tokenKey, String tokenSecret) throws AuthException2 {
		// Both parts are required; an empty or null key or secret fails immediately with
		// AuthException2.
		if (TextUtils.isEmpty(tokenKey) || TextUtils.isEmpty(tokenSecret)) {
			throw new AuthException2();
		}

		if (isLoggedIn()) {
			return;
		}

		authCredentials = new Credentials(tokenKey, tokenSecret, -1L);
		refreshAccessToken();

		createFileItem(account, authCredentials.key, authCredentials.secret);
	}

	@Override
	public boolean supportsParallel() {
		return true;
	}

	@Override
	public boolean canSeek(final String path, long inp) throws UnsupportedEncodingException {
		refreshAccessToken();
		PathParts parts = loadChildren(path);
		if ("root".equals(parts.fileId) || "shared".equals(parts.fileId) || "trash".equals(parts.fileId)) {
			throw notSupported();
		}

		String date = DriveDates.DATE_FORMAT.format(Long.valueOf(inp));
		String constraints = String.format("{\"modifiedTime\":\"%s\"}", date);
		byte[] fields = constraints.getBytes(charsetName);
		Request.Builder request = newRequest(String.format("https://www.googleapis.com/drive/v3/files/%s?fields=%s&supportsTeamDrives=true", parts.fileId, "id,name,modifiedTime,mimeType,size,webContentLink,md5Checksum,thumbnailLink,parents,version"));
		request.header("Content-Type", jsonContentType);
		request.header("Accept", jsonContentType);
		request.method("PATCH", RequestBody.create(jsonMediaType, fields, 0, fields.length));

		HttpResponse2 response = executeAuthorized(request, getAuthScheme());
		throwIfFailed(response);

		// The response is parsed into a GDriveFile only to process the returned metadata; the
		// object is discarded.
		new GDriveFile(parts.fileId, response.getJson());
		return true;
	}

	@Override
	public FileInfoBase getAttributes(String path, String newName, boolean newFolder) throws UnsupportedEncodingException {
		refreshAccessToken();
		PathParts parts = loadChildren(path);
		if ("root".equals(parts.fileId) || "shared".equals(parts.fileId) || "trash".equals(parts.fileId)) {
			throw notSupported();
		}

		String constraints = String.format("{\"name\":%s}", JSONObject.quote(newName));
		byte[] jsonBytes = constraints.getBytes(charsetName);
		Request.Builder request = newRequest(String.format("https://www.googleapis.com/drive/v3/files/%s?fields=%s&scope=%s&supportsTeamDrives=true", parts.fileId,
				"id,name,modifiedTime,mimeType,size,webContentLink,md5Checksum,thumbnailLink,parents,version",
				safeUri("https://www.googleapis.com/auth/drive+https://www.googleapis.com/auth/drive.file+https://www.googleapis.com/auth/drive.appdata+https://www.googleapis.com/auth/drive.metadata+https://www.googleapis.com/auth/drive.scripts")));
		request.header("Content-Type", jsonContentType);
		request.header("Accept", jsonContentType);
		request.method("PATCH", RequestBody.create(jsonMediaType, jsonBytes, 0, jsonBytes.length));

		HttpResponse2 response = executeAuthorized(request, getAuthScheme());
		throwIfFailed(response);
		JSONObject json = response.getJson();
		return new GDriveFile(parts.accountId, json);
	}

	@Override
	public OutputStream openOutput() {
		throw notSupported();
	}

	@Override
	public String getAccountName() {
		return "Google Drive";
	}

	@Override
	public List<FileInfoBase> listEntries(String path, String query) throws JSONException {
		refreshAccessToken();
		PathParts parts = loadChildren(path);
		String url;
		if ("trash".equals(parts.fileId)) {
			url = String.format("https://www.googleapis.com/drive/v3/files?fields=files,nextPageToken&%strashed=%s&trashed=%s&pageSize=1000&scops=%s&supportsTeamDrives=true",
					"q=name contains '" + query + "' and ", Boolean.TRUE, Boolean.TRUE,
					"https://www.googleapis.com/auth/drive+https://www.googleapis.com/auth/drive.file+https://www.googleapis.com/auth/drive.readonly+https://www.googleapis.com/auth/drive.metadata.readonly+https://www.googleapis.com/auth/drive.appdata+https://www.googleapis.com/auth/drive.metadata+https://www.googleapis.com/auth/drive.photos.readonly+https://www.googleapis.com/auth/drive.scripts");
		} else {
			url = String.format("https://www.googleapis.com/drive/v3/files?fields=files,nextPageToken&%strashed=%s&trashed=%s&pageSize=1000&scops=%s&supportsTeamDrives=true",
					"q=" + ("shared".equals(parts.fileId) ? "sharedWithMe and " : "") + "name contains '" + query + "' and ", Boolean.FALSE, Boolean.FALSE,
					"https://www.googleapis.com/auth/drive+https://www.googleapis.com/auth/drive.file+https://www.googleapis.com/auth/drive.readonly+https://www.googleapis.com/auth/drive.metadata.readonly+https://www.googleapis.com/auth/drive.appdata+https://www.googleapis.com/auth/drive.metadata+https://www.googleapis.com/auth/drive.photos.readonly+https://www.googleapis.com/auth/drive.scripts");
		}
		Request.Builder request = newRequest(safeUri(url));
		request.header("Accept", jsonContentType);
		HttpResponse2 response = executeAuthorized(request, getAuthScheme());
		throwIfFailed(response);
		JSONObject json = response.getJson();
		JSONArray files = json.optJSONArray("files");
		int count = files.length();
		List<FileInfoBase> entries = new ArrayList<FileInfoBase>();
		Thread thread = Thread.currentThread();
		// Checking the interrupt flag lets a cancelled caller stop the conversion early and
		// receive a partial list.
		for (int i = 0; i < count && !thread.isInterrupted(); i++) {
			// Search results can come from any folder, so they carry no parent id.
			entries.add(new GDriveFile(null, files.getJSONObject(i)));
		}
		return entries;
	}

	@Override
	public boolean isCached(String url) {
		return !TextUtils.isEmpty(url) && url.startsWith("com.fenbemex:/oauth2redirect") && url.contains("code=");
	}

	@Override
	public List<FileInfoBase> listFolder(String path) throws JSONException {
		refreshAccessToken();
		List<FileInfoBase> entries = new ArrayList<FileInfoBase>();
		PathParts parts = loadChildren(path);
		if ("main".equals(parts.fileId)) {
			// The id "root" refers to the user's top-level My Drive folder in the Drive API, so
			// opening this entry lists real files.
			String fields = String.format("{\"id\":\"%s\",\"name\":\"%s\",\"mimeType\":\"%s\"}", "root", ResourceHelper.getText(R.string.files), "application/vnd.google-apps.folder");
			entries.add(new GDriveFile("main", new JSONObject(fields)));

			fields = String.format("{\"id\":\"%s\",\"name\":\"%s\",\"mimeType\":\"%s\"}", "shared", ResourceHelper.getText(R.string.shared), "application/vnd.google-apps.folder");
			entries.add(new GDriveFile("main", new JSONObject(fields)));

			fields = String.format("{\"id\":\"%s\",\"name\":\"%s\",\"mimeType\":\"%s\"}", "trash", ResourceHelper.getText(R.string.trash), "application/vnd.google-apps.folder");
			entries.add(new GDriveFile("main", new JSONObject(fields)));

			return entries;
		}

		String url;
		if ("trash".equals(parts.fileId)) {
			url = String.format("https://www.googleapis.com/drive/v3/files?fields=files,nextPageToken&%strashed=%s&trashed=%s&pageSize=1000&scops=%s&supportsTeamDrives=true",
					"q=", Boolean.TRUE, Boolean.TRUE,
					"https://www.googleapis.com/auth/drive+https://www.googleapis.com/auth/drive.file+https://www.googleapis.com/auth/drive.readonly+https://www.googleapis.com/auth/drive.metadata.readonly+https://www.googleapis.com/auth/drive.appdata+https://www.googleapis.com/auth/drive.metadata+https://www.googleapis.com/auth/drive.photos.readonly+https://www.googleapis.com/auth/drive.scripts");
		} else {
			url = String.format("https://www.googleapis.com/drive/v3/files?fields=files,nextPageToken&%strashed=%s&trashed=%s&pageSize=1000&scops=%s&supportsTeamDrives=true",
					"q=" + ("shared".equals(parts.fileId) ? "sharedWithMe and " : "'" + parts.fileId + "' in parents and "), Boolean.FALSE, Boolean.FALSE,
					"https://www.googleapis.com/auth/drive+https://www.googleapis.com/auth/drive.file+https://www.googleapis.com/auth/drive.readonly+https://www.googleapis.com/auth/drive.metadata.readonly+https://www.googleapis.com/auth/drive.appdata+https://www.googleapis.com/auth/drive.metadata+https://www.googleapis.com/auth/drive.photos.readonly+https://www.googleapis.com/auth/drive.scripts");
		}

		JSONObject json;
		do {
			Request.Builder request = newRequest(safeUri(url));
			request.header("Accept", jsonContentType);
			HttpResponse2 response = executeAuthorized(request, getAuthScheme());
			throwIfFailed(response);
			json = response.getJson();
			JSONArray files = json.optJSONArray("files");
			int count = files.length();
			final Thread thread = Thread.currentThread();
			for (int i = 0; i < count && !thread.isInterrupted(); i++) {
				entries.add(new GDriveFile(parts.fileId, files.getJSONObject(i)));
			}

			// An empty or absent token means the last page has been read, which ends the loop.
			String npt = json.optString("nextPageToken");
			if (TextUtils.isEmpty(npt)) {
				break;
			}

			// Any pageToken from the previous round is cut off before the new one is appended, so
			// the URL never carries two tokens.
			int pos = url.indexOf("&pageToken=");
			if (pos >= 0) {
				url = url.substring(0, pos);
			}
			url += "&pageToken=" + npt;
			DebugLog.logDebugTag("HttpClient", "Next page > " + url);
		} while (true);

		initAccount();
		return entries;
	}

	@Override
	public Thumbnail getMetadata(String url) {
		try {
			Request.Builder request = newRequest(safeUri(url));
			HttpResponse2 response = executeRequest(request);
			throwIfFailed(response);
			return response.getThumbnail();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String getRefreshToken() {
		return null;
	}

	@Override
	public String getAuthToken() {
		return String.format("https://accounts.google.com/o/oauth2/auth?redirect_uri=com.fenbemex:/oauth2redirect&response_type=code&scope=%s&client_id=%s&state=%s",
				safeUri("https://www.googleapis.com/auth/drive+https://www.googleapis.com/auth/drive.file+https://www.googleapis.com/auth/drive.readonly+https://www.googleapis.com/auth/drive.metadata.readonly+https://www.googleapis.com/auth/drive.appdata+https://www.googleapis.com/auth/drive.metadata+https://www.googleapis.com/auth/drive.photos.readonly+https://www.googleapis.com/auth/drive.scripts"),
				credentials.key, CommonUtils.compressString(clientSecret));
	}

	@Override
	public AccountProvider loadAccount() {
		refreshAccessToken();
		Request.Builder request = newRequest(String.format("https://www.googleapis.com/drive/v3/about?fields=user,storageQuota(limit,usage)&scope=%s",
				safeUri("https://www.googleapis.com/auth/drive+https://www.googleapis.com/auth/drive.file+https://www.googleapis.com/auth/drive.readonly+https://www.googleapis.com/auth/drive.metadata.readonly+https://www.googleapis.com/auth/drive.appdata+https://www.googleapis.com/auth/drive.metadata+https://www.googleapis.com/auth/drive.photos.readonly+https://www.googleapis.com/auth/drive.scripts")));
		request.header("Accept", jsonContentType);
		HttpResponse2 response = executeAuthorized(request, getAuthScheme());
		throwIfFailed(response);
		return new GDriveAccountInfo(response.getJson());
	}

	@Override
	public HttpResponse2 download(String url, long inp) throws Exception {
		refreshAccessToken();
		PathParts parts = loadChildren(url);
		String mime = GDriveFile.getExportMimeType(parts.mimeType);
		boolean export = !TextUtils.isEmpty(mime);
		String path = export ? String.format("https://www.googleapis.com/drive/v3/files/%s/export?mimeType=%s", parts.fileId, mime)
				: String.format("https://www.googleapis.com/drive/v3/files/%s?alt=media&supportsTeamDrives=true", parts.fileId);
		Request.Builder request = newRequest(path);
		request.header("Accept", anyContentType);
		setRange(request, inp, 0);

		HttpResponse2 response = executeWithFlag(request, getAuthScheme());
		if (response.isError()) {
			String body = response.responseBody;
			// Drive refuses files it flags as abusive unless acknowledgeAbuse=true is added. That
			// retry applies only to direct media downloads, not exports; every other error is
			// thrown.
			if (!export && body != null && body.contains("cannotDownloadAbusiveFile")) {
				url = String.format("https://www.googleapis.com/drive/v3/files/%s?alt=media&supportsTeamDrives=true", parts.fileId) + "&acknowledgeAbuse=true";
				request = newRequest(url);
				request.header("Accept", anyContentType);
				setRange(request, inp, 0);
				response = executeWithFlag(request, getAuthScheme());
				throwIfFailed(response);
				return response;
			}

			throw response.toException();
		}
		return response;
	}

	/**
	 * Splits "accountId:fileId:mimeType" on colons. For example, "main:abc123:text/plain" gives
	 * accountId main, fileId abc123 and mimeType text/plain. A non-empty path must yield at least
	 * three parts, and an empty path resolves to the virtual "main" root.
	 */
	private PathParts loadChildren(String path) {
		PathParts pathParts = new PathParts();
		if (!TextUtils.isEmpty(path)) {

			final String[] parts = path.split(":");
			pathParts.accountId = parts[0];
			pathParts.fileId = parts[1];
			pathParts.mimeType = parts[2];
		}

		// Missing ids fall back to "main", so callers can compare against the virtual ids without
		// checking for empty strings.
		if (TextUtils.isEmpty(pathParts.accountId)) {
			pathParts.accountId = "main";
		}

		if (TextUtils.isEmpty(pathParts.fileId)) {
			pathParts.fileId = "main";
		}
		return pathParts;
	}

	@SneakyThrows
	private synchronized void refreshAccessToken() {
		if (isLoggedIn()) {
			return;
		}

		// authCredentials.secret holds the refresh token, so it must already be set by login or
		// authenticate before this runs.
		String fields = "grant_type=refresh_token&client_id=" + credentials.key + "&refresh_token=" + authCredentials.secret;
		byte[] bytes = fields.getBytes();
		Request.Builder request = newRequest("https://accounts.google.com/o/oauth2/token");
		request.header("Content-Type", formContentType);
		request.header("Accept", jsonContentType);
		request.method("POST", RequestBody.create(formMediaType, bytes, 0, bytes.length));

		final HttpResponse2 response = executeRequest(request);
		// A failed refresh is wrapped in AuthException2, which @SneakyThrows lets escape without a
		// throws clause.
		if (response.isError()) {
			throw new AuthException2(response.toException());
		}

		final JSONObject json = response.getJson();
		// Stores the new access token, token type and lifetime in seconds, and keeps the same
		// refresh token because the refresh response is not read for a new one.
		authCredentials = new Credentials(json.getString("access_token"), authCredentials.secret, json.getString("token_type"), json.getLong("expires_in"));
	}

	/**
	 * Maps the stored token type to the numeric scheme passed to executeAuthorized: "bearer" gives
	 * 3 and "basic" gives 1, case-insensitively, and anything else gives 0.
	 */
	private int getAuthScheme() {
		if ("bearer".equalsIgnoreCase(authCredentials.token)) {
			return 3;
		} else if ("basic".equalsIgnoreCase(authCredentials.token)) {
			return 1;
		}
		return 0;
	}

	@Override
	public Credentials authenticate(String callbackUrl, String responseBody) throws JSONException {
		String fields = String.format("grant_type=authorization_code&redirect_uri=com.fenbemex:/oauth2redirect&client_id=%s&code=%s",
				credentials.key, UriUtils.parse(callbackUrl).getQueryParameter("code"));
		byte[] bytes = fields.getBytes();
		Request.Builder request = newRequest("https://accounts.google.com/o/oauth2/token");
		request.header("Content-Type", formContentType);
		request.header("Accept", jsonContentType);
		request.method("POST", RequestBody.create(formMediaType, bytes, 0, bytes.length));

		HttpResponse2 response = executeRequest(request);
		throwIfFailed(response);

		JSONObject json = response.getJson();

		authCredentials = new Credentials(json.getString("access_token"), json.getString("refresh_token"), json.getString("token_type"), json.getLong("expires_in"));
		return authCredentials;
	}

	/**
	 * Holds the three parsed pieces of a path. Its fields start as empty strings, so loadChildren
	 * can detect missing parts with TextUtils.isEmpty.
	 */
	final class PathParts {
		String fileId = "";
		String accountId = "";
		String mimeType = "";
	}

}
