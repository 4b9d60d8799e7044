/*
 * Implements file operations against the 4shared REST API on top of HttpBase: OAuth sign-in,
 * listing, search, copy, move, rename, delete, sharing, folder creation, downloads and resumable
 * uploads. Authorized calls build a request, send it through executeAuthorized, check it with
 * throwIfFailed, then wrap the JSON reply in FourSharedItem objects. The names "main", "shared"
 * and "trash" act as virtual ids: "main" lists a root-files entry and the trash, and most changing
 * calls reject these names. rootFolderId is set by authenticate or login; authenticate returns it
 * joined to the token with "#", the form login splits again.
 */
package com.fenbemex.fourshared;

import android.text.TextUtils;

import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.fileio.Thumbnail;
import com.fenbemex.http.AccountProvider;
import com.fenbemex.http.Credentials;
import com.fenbemex.http.HttpBase;
import com.fenbemex.http.HttpResponse2;
import com.fenbemex.http.RequestBodies;
import com.fenbemex.http.oauth.core.ConnectionOptions;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import errors.AuthException2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.CommonUtils;

public final class FourSharedProvider extends HttpBase {
	/**
	 * Empty until authenticate or login sets it; listFolder and listEntries read it, so one of
	 * those must run first.
	 */
	private String rootFolderId = "";
	/**
	 * Largest upload piece, 32 MiB (33554432 bytes); nextChunk caps every range it returns at this
	 * size.
	 */
	private final int maxChunkSize = 32 * 1024 * 1024;

	/**
	 * Server-reported ranges in header order; nextChunk relies on them being ascending by start.
	 */
	final class RangeList extends ArrayList<ByteRange> {
	}

	/**
	 * A span given by start offset and length, not end offset; the header piece "200-299" becomes
	 * start 200, length 100.
	 */
	final class ByteRange {
		public long start;
		public long length;

		ByteRange(long start, long len) {
			this.start = start;
			length = len;
		}
	}

	public FourSharedProvider(String clientID, String clientSecret, Charset charset, boolean keepAlive, String proxyServer, boolean useProxy, String proxyType) {
		super(charset, keepAlive, proxyServer, useProxy, proxyType);
		entries.put("/", new FourSharedItem());
		this.credentials = new Credentials(clientID, clientSecret);
	}

	// Returns the next range starting at or after start that the server does not have yet, or null when done
	private ByteRange nextChunk(long start, RangeList list, long end) {
		// Walks the ranges in order, moving start past any range it falls inside and stopping at
		// the first range beyond it, which then bounds the chunk. With end 300 and ranges
		// [(50,10)]: start 0 gives (0,50); start 50 moves to 60 and gives (60,240). With
		// [(0,100)], start 0 moves to 100 and gives (100,200). Once start reaches end, null ends
		// the upload loop.
		int chunkLength = (int) Math.min(end - start, maxChunkSize);
		boolean endsAtRange = false;
		if (list != null) {
			for (ByteRange r : list) {
				if (start < r.start) {
					chunkLength = (int) Math.min(r.start - start, maxChunkSize);
					endsAtRange = true;
					break;
				} else if (start < r.start + r.length) {
					start = r.start + r.length;
				}
			}
		}
		if (start >= end) {
			return null;
		} else {
			// When no later range bounded the chunk, it is trimmed to the bytes left after start
			// moved past covered ranges.
			if (!endsAtRange && end - start < chunkLength) {
				chunkLength = (int) (end - start);
			}
			return new ByteRange(start, chunkLength);
		}
	}

	/**
	 * Pages through the trash 100 entries at a time, adding folders and then files from each page.
	 * Paging stops when a page has no files array or fewer than 100 files, so the folder count
	 * never drives paging. An interrupt stops adding from the current array only.
	 */
	private void listTrash(List<FileInfoBase> items) {
		int offset = 0;
		while (true) {
			Request.Builder builder = newRequest(String.format(Locale.US, "https://api.4shared.com/v1_2/user/trash?offset=%d&limit=100", offset));
			builder.header("Accept", this.jsonContentType);
			HttpResponse2 rsp = executeAuthorized(builder, 7);
			throwIfFailed(rsp);
			JSONObject json = rsp.getJson();
			Thread t = Thread.currentThread();
			JSONArray folders = json.optJSONArray("folders");
			if (folders != null) {
				int size = folders.length();
				for (int i = 0; i < size; i++) {
					if (t.isInterrupted()) {
						break;
					}
					items.add(new FourSharedItem(folders.optJSONObject(i), true));
				}
			}
			JSONArray files = json.optJSONArray("files");
			if (files == null) {
				break;
			}
			int nFiles = files.length();
			for (int i = 0; i < nFiles; i++) {
				if (t.isInterrupted()) {
					break;
				}
				items.add(new FourSharedItem(files.optJSONObject(i), false));
			}
			if (nFiles < 100) {
				break;
			}
			offset += nFiles;
		}
	}

	/**
	 * With recursive true, one unpaged request to the children endpoint adds its folders as folder
	 * items; with false, the files endpoint is paged by 100 and its entries are added as
	 * non-folder items. Another page is fetched only after a full page of files.
	 */
	private void listChildren(List<FileInfoBase> items, String folderID, boolean recursive) {
		int offset = 0;
		while (true) {
			String url = recursive ? String.format("https://api.4shared.com/v1_2/folders/%s/children", folderID)
					: safeUri(String.format(Locale.US, "https://api.4shared.com/v1_2/folders/%s/files?offset=%d&limit=100", folderID, offset));
			Request.Builder builder = newRequest(url);
			builder.header("Accept", this.jsonContentType);
			HttpResponse2 rsp = executeAuthorized(builder, 7);
			throwIfFailed(rsp);
			JSONObject json = rsp.getJson();
			JSONArray arr = json.optJSONArray(recursive ? "folders" : "files");
			if (arr == null) {
				break;
			}
			Thread t = Thread.currentThread();
			int size = arr.length();
			for (int i = 0; i < size; i++) {
				if (t.isInterrupted()) {
					break;
				}
				items.add(new FourSharedItem(arr.optJSONObject(i), recursive));
			}
			if (!recursive && size >= 100) {
				offset += size;
			} else {
				break;
			}
		}
	}

	// Parses a "bytes=a-b,c-d" range header into ranges
	private RangeList parseRanges(String rangeHeader) {
		// Returns null for a missing or empty header, which nextChunk treats as nothing received
		// yet. The part after "=" is split on commas and each "a-b" becomes start a, length b-a+1,
		// so "bytes=0-99,200-299" yields (0,100) and (200,100); pieces that are not two numbers
		// are skipped.
		if (TextUtils.isEmpty(rangeHeader)) {
			return null;
		}
		String[] eq = rangeHeader.split("=");
		if (eq.length == 2) {
			rangeHeader = eq[1];
		}
		RangeList list = new RangeList();
		String[] ranges = TextUtils.split(rangeHeader, ",");
		for (String r : ranges) {
			String[] blocks = TextUtils.split(r, "-");
			if (blocks != null && blocks.length == 2) {
				try {
					long start = Long.valueOf(blocks[0]);
					long len = Long.valueOf(blocks[1]) - start + 1;
					ByteRange b = new ByteRange(start, len);
					list.add(b);
				} catch (NumberFormatException e) {
				}
			}
		}
		return list;
	}

	@Override
	public HttpResponse2 download(String item, long offset) {
		// Requests the file content from the given offset and hands the response to the caller
		// unread.
		Request.Builder builder = newRequest(String.format("https://api.4shared.com/v1_2/files/%s/download", item));
		builder.header("Accept", this.anyContentType);
		setRange(builder, offset, 0L);
		HttpResponse2 rsp = executeWithFlag(builder, 7);
		throwIfFailed(rsp);
		return rsp;
	}

	@Override
	public Credentials authenticate(String grantType, String code) throws Exception {
		// Obtains the OAuth token, then loads the account to learn its root folder id; an empty
		// token or an empty root folder id ends sign-in with an exception.
		fetchOAuthToken("https://api.4shared.com/v1_2/oauth/token", (ConnectionOptions) null);
		if (TextUtils.isEmpty(this.oauthSession.token)) {
			throw new Exception();
		}
		// Interim credentials from the new token, replaced below once the root folder id is known.
		authCredentials = new Credentials(this.oauthSession.token, this.oauthSession.tokenSecret.value);
		FourSharedAccount account = (FourSharedAccount) loadAccount();
		rootFolderId = account.rootFolderId;
		if (TextUtils.isEmpty(rootFolderId)) {
			throw new Exception();
		}
		// Joined as "token#rootFolderId", the format login splits back apart.
		authCredentials = new Credentials(this.oauthSession.token + "#" + rootFolderId, this.oauthSession.tokenSecret.value, -1L);
		return authCredentials;
	}

	@Override
	@SneakyThrows
	public FileInfoBase upload(String id, String fileName, StreamChunker chunker, boolean overwrite, ProgressListener progressReporter) {
		// Works in three steps: a form POST creates the upload and returns its id, a status
		// request reports which byte ranges the server already holds, then each missing range is
		// POSTed with a Content-Range header. Piece bounds come from nextChunk, so no piece
		// exceeds 32 MiB or overlaps a reported range.
		if ("main".equals(id) || "shared".equals(id) || "trash".equals(id)) {
			throw notSupported();
		}
		// len is the total size, sent both in the create form and as the last number of every
		// Content-Range.
		long len = chunker.nextChunk(0).start;
		String url = "https://upload.4shared.com/v1_2/upload";
		Request.Builder builder = newRequest(url);
		builder.header("Content-Type", this.formContentType);
		builder.header("Accept", this.jsonContentType);
		byte[] body = String.format(Locale.ENGLISH, "name=%s&folderId=%s&size=%d", encodeUrl(fileName), encodeUrl(id), len).getBytes(this.charsetName);
		builder.method("POST", RequestBody.create(this.formMediaType, body, 0, body.length));
		HttpResponse2 rsp = executeAuthorized(builder, 7);
		throwIfFailed(rsp);
		FourSharedItem res = new FourSharedItem(rsp.getJson(), false);
		String uploadID = res.fileId;
		builder = newGetRequest(String.format("https://upload.4shared.com/v1_2/upload/%s/status", uploadID));
		rsp = executeRequest(builder);
		// A 308 reply is accepted without the failure check; its Range header lists the bytes
		// already received.
		if (rsp.statusCode != 308) {
			throwIfFailed(rsp);
		}
		String range = rsp.getHeader("Range");
		RangeList alreadyUploaded = parseRanges(range);
		ByteRange current = nextChunk(0, alreadyUploaded, len);
		if (current != null) {
			long pos = current.start;
			// One stream is taken at the first missing offset and shared by all pieces; each
			// request body reads its piece's length from it, and pos tracks how far it has been
			// consumed.
			StreamChunker.StreamChunk next = chunker.nextChunk(pos);
			try {
				while (current != null) {
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}
					if (current.start > pos) {
						throw new NullPointerException();
					}
					InputStream in = next.stream;
					long start = current.start;
					long olen = current.length;
					builder = newRequest(String.format("https://upload.4shared.com/v1_2/upload/%s", uploadID));
					builder.header("Content-Type", this.binaryContentType);
					// A piece at 0 of length 33554432 with total 52428800 sends "bytes
					// 0-33554431/52428800"; the end offset is inclusive.
					builder.header("Content-Range", String.format(Locale.ENGLISH, "bytes %d-%d/%d", start, start + olen - 1, len));
					builder.method("POST", RequestBodies.createBody(this.binaryMediaType, in, olen, progressReporter));
					rsp = executeAuthorized(builder, 7);
					throwIfFailed(rsp);
					pos += current.length;
					current = nextChunk(current.start + current.length, alreadyUploaded, len);
				}
			} finally {
				// Runs even when a request fails or the thread is interrupted.
				next.close();
			}
		}
		account = null;
		return res;
	}

	@Override
	public FileInfoBase copy(String entry, String dest, boolean dir) {
		// Copies a file or folder into folder dest with a form POST to its copy endpoint; the JSON
		// reply becomes the returned item, typed as folder by dir.
		if ("root".equals(entry) || "shared".equals(entry) || "trash".equals(entry)) {
			throw notSupported();
		}
		if ("main".equals(dest) || "shared".equals(dest) || "trash".equals(dest)) {
			throw notSupported();
		}
		FormBody.Builder form = new FormBody.Builder();
		form.add("folderId", dest);
		String url = dir ? "https://api.4shared.com/v1_2/folders/%s" : "https://api.4shared.com/v1_2/files/%s";
		url = String.format(url, entry);
		Request.Builder builder = newRequest(url + "/copy");
		builder.header("Content-Type", this.formContentType);
		builder.header("Accept", this.jsonContentType);
		builder.method("POST", form.build());
		HttpResponse2 rsp = executeAuthorized(builder, 7);
		throwIfFailed(rsp);
		return new FourSharedItem(rsp.getJson(), dir);
	}

	@Override
	public String getCallbackUrl() {
		return "http://www.filemanager.example";
	}

	@Override
	public void refresh(String item, boolean dir, boolean trash) {
		// Deletes item: with trash it POSTs an empty form to the item's trash endpoint, otherwise
		// it sends DELETE with an empty body to the item itself. Nothing is read from the reply,
		// so its body is closed here.
		if ("main".equals(item) || "shared".equals(item) || "trash".equals(item)) {
			throw notSupported();
		}
		String url = dir ? "https://api.4shared.com/v1_2/folders/%s" : "https://api.4shared.com/v1_2/files/%s";
		url = String.format(url, item);
		Request.Builder builder = newRequest(url + (trash ? "/trash" : ""));
		RequestBody b = Util.EMPTY_REQUEST;
		String method = "DELETE";
		if (trash) {
			b = new FormBody.Builder().build();
			method = "POST";
		}
		builder.method(method, b);
		HttpResponse2 rsp = executeAuthorized(builder, 7);
		throwIfFailed(rsp);
		account = null;
		CommonUtils.closeQuietly(rsp.bodyStream);
	}

	@Override
	public FileInfoBase getItem(String path, String info) {
		// Creates a folder named info inside folder path and returns the created folder from the
		// reply.
		if ("main".equals(path) || "shared".equals(path) || "trash".equals(path)) {
			throw notSupported();
		}
		FormBody.Builder form = new FormBody.Builder();
		form.add("parentId", path);
		form.add("name", info);
		form.add("description", "I'm a folder!");
		Request.Builder builder = newRequest("https://api.4shared.com/v1_2/folders");
		builder.header("Accept", this.jsonContentType);
		builder.method("POST", form.build());
		HttpResponse2 rsp = executeAuthorized(builder, 7);
		throwIfFailed(rsp);
		return new FourSharedItem(rsp.getJson(), true);
	}

	@Override
	public FileInfoBase getItemChecked(String entry, String dest, boolean dir) {
		// Moves entry into folder dest; same request shape as copy, sent to the move endpoint.
		if ("root".equals(entry) || "shared".equals(entry) || "trash".equals(entry)) {
			throw notSupported();
		}
		if ("main".equals(dest) || "shared".equals(dest) || "trash".equals(dest)) {
			throw notSupported();
		}
		FormBody.Builder form = new FormBody.Builder();
		form.add("folderId", dest);
		String url = dir ? "https://api.4shared.com/v1_2/folders/%s" : "https://api.4shared.com/v1_2/files/%s";
		url = String.format(url, entry);
		Request.Builder builder = newRequest(url + "/move");
		builder.header("Content-Type", this.formContentType);
		builder.header("Accept", this.jsonContentType);
		builder.method("POST", form.build());
		HttpResponse2 rsp = executeAuthorized(builder, 7);
		throwIfFailed(rsp);
		return new FourSharedItem(rsp.getJson(), dir);
	}

	@Override
	public String readText(String id, boolean shared, boolean dir) {
		// Sets the item's shared flag with a PUT and returns the downloadPage link of the updated
		// item, empty when the reply lacks one.
		if ("root".equals(id) || "shared".equals(id) || "trash".equals(id)) {
			throw notSupported();
		}
		FormBody.Builder form = new FormBody.Builder();
		form.add("shared", String.valueOf(shared));
		String url = dir ? "https://api.4shared.com/v1_2/folders/%s" : "https://api.4shared.com/v1_2/files/%s";
		url = String.format(url, id);
		Request.Builder builder = newRequest(url);
		builder.header("Content-Type", this.formContentType);
		builder.header("Accept", this.jsonContentType);
		builder.method("PUT", form.build());
		HttpResponse2 rsp = executeAuthorized(builder, 7);
		throwIfFailed(rsp);
		FourSharedItem res = new FourSharedItem(rsp.getJson(), dir);
		return res.downloadPage;
	}

	@Override
	public void login(String grantType, String code, String env) throws AuthException2 {
		// Both values are required; a session already logged in keeps its state and ignores them.
		if (TextUtils.isEmpty(code) || TextUtils.isEmpty(env)) {
			throw new AuthException2();
		}
		if (isLoggedIn()) {
			return;
		}
		// Stored token has the form "<token>#<rootFolderId>"
		String[] d = code.split("#");
		// Without a "#" in code, d has one element and reading d[1] throws
		// ArrayIndexOutOfBoundsException.
		String token = d[0];
		rootFolderId = d[1];
		authCredentials = new Credentials(token, env, 0L);
		initOAuth();
	}

	@Override
	public FileInfoBase getAttributes(String id, String newName, boolean dir) {
		// Renames the item with a PUT of the new name; the reply body is closed unread and null is
		// returned instead of an item.
		if ("root".equals(id) || "shared".equals(id) || "trash".equals(id)) {
			throw notSupported();
		}
		FormBody.Builder form = new FormBody.Builder();
		form.add("name", newName);
		String url = dir ? "https://api.4shared.com/v1_2/folders/%s" : "https://api.4shared.com/v1_2/files/%s";
		url = String.format(url, id);
		Request.Builder builder = newRequest(url);
		builder.header("Content-Type", this.formContentType);
		builder.header("Accept", this.jsonContentType);
		builder.method("PUT", form.build());
		HttpResponse2 rsp = executeAuthorized(builder, 7);
		throwIfFailed(rsp);
		CommonUtils.closeQuietly(rsp.bodyStream);
		return null;
	}

	@Override
	public List<FileInfoBase> listEntries(String path, String query) {
		// Searches files by query on the search host; path, or rootFolderId when path is empty, is
		// sent as the oauth_consumer_key parameter. One page is read and every result is a
		// non-folder item; a reply without a files array gives an empty list.
		if (TextUtils.isEmpty(path)) {
			path = rootFolderId;
		}
		String url = String.format("https://search.4shared.com/v1_2/files.json?oauth_consumer_key=%s&query=%s", path, encodeUrl(query));
		Request.Builder builder = newRequest(url);
		builder.header("Accept", this.jsonContentType);
		HttpResponse2 rsp = executeAuthorized(builder, 7);
		throwIfFailed(rsp);
		JSONObject json = rsp.getJson();
		JSONArray data = json.optJSONArray("files");
		if (data == null) {
			return new ArrayList<>();
		}
		int arrayLen = data.length();
		List<FileInfoBase> res = new ArrayList<>();
		for (int i = 0; i < arrayLen; i++) {
			FourSharedItem p = new FourSharedItem(data.optJSONObject(i), false);
			res.add(p);
		}
		return res;
	}

	@Override
	public boolean isCached(String path) {
		// True when path contains the address getCallbackUrl returns.
		return !TextUtils.isEmpty(path) && path.contains("http://www.filemanager.example");
	}

	@Override
	public List<FileInfoBase> listFolder(String path) throws JSONException {
		// An empty path means "main". For a real folder id, folders are listed first and files
		// second, so folders precede files in the result.
		if (TextUtils.isEmpty(path)) {
			path = "main";
		}
		List<FileInfoBase> items = new ArrayList<>();
		if ("main".equals(path)) {
			// Virtual top level: the account's files and the trash
			String fs = String.format("{\"id\":\"%s\",\"name\":\"%s\"}", rootFolderId, ResourceHelper.getText(R.string.files));
			items.add(new FourSharedItem(new JSONObject(fs), true));
			fs = String.format("{\"id\":\"%s\",\"name\":\"%s\"}", "trash", ResourceHelper.getText(R.string.trash));
			items.add(new FourSharedItem(new JSONObject(fs), true));
			// Returns before initAccount is called, so the virtual top level makes no further
			// request.
			return items;
		} else if ("trash".equals(path)) {
			listTrash(items);
		} else {
			listChildren(items, path, true);
			listChildren(items, path, false);
		}
		initAccount();
		return items;
	}

	@Override
	public Thumbnail getMetadata(String path) {
		// Fetches the small ("s") thumbnail of file path; any failure, including an error status,
		// yields null rather than an exception.
		try {
			Request.Builder builder = newGetRequest(String.format("https://api.4shared.com/v1_2/files/%s/thumbnails/%s", path, "s"));
			builder.header("Accept", this.anyContentType);
			HttpResponse2 rsp = executeRequest(builder);
			throwIfFailed(rsp);
			return rsp.getStream();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public AccountProvider loadAccount() {
		Request.Builder builder = newRequest("https://api.4shared.com/v1_2/user");
		builder.header("Accept", this.jsonContentType);
		HttpResponse2 rsp = executeAuthorized(builder, 7);
		throwIfFailed(rsp);
		return new FourSharedAccount(rsp.getJson());
	}

	@Override
	public String getAuthToken() throws IOException {
		// Starts the OAuth flow with the initiate and authorize endpoints and appends the current
		// language as the locale parameter.
		return requestOAuthToken("https://api.4shared.com/v1_2/oauth/initiate", "https://api.4shared.com/v1_2/oauth/authorize", "http://www.filemanager.example")
				+ "&locale=" + ResourceHelper.currentLocale.getLanguage();
	}

	@Override
	public String getAccountName() {
		return "4Shared";
	}

	@Override
	public String getRefreshToken() {
		return null;
	}
}
