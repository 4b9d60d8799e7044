/*
 * Implements a Backblaze B2 file system over the B2 HTTP API. It authorizes once, then uses the
 * returned API URL, download URL and token for every later request. Buckets appear as folders
 * under "/", and each bucket has one ListingState that caches a flat listing of the whole bucket,
 * grouped by parent path. Every public operation first decodes its query string with loadChildren,
 * which overwrites the shared per-bucket state. Create, upload and delete operations then update
 * the cached listing directly instead of fetching it again.
 */
package com.fenbemex.backblaze;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.HashUtils;
import app.util.PathUtils;

import android.text.TextUtils;

import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.fileinfo.StreamChunker.StreamChunk;
import com.fenbemex.fileio.LimitedStream;
import com.fenbemex.http.AccountProvider;
import com.fenbemex.http.Credentials;
import com.fenbemex.http.HttpBase;
import com.fenbemex.http.HttpResponse2;
import com.fenbemex.http.RequestBodies;

import errors.AuthException2;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class B2FileSystem extends HttpBase {

	/**
	 * Per-bucket state, reused for every query inside that bucket; loadChildren rewrites path,
	 * name, fileId and folderName on each call, so these fields describe only the most recent
	 * query.
	 */
	final class ListingState {
		String name;

		String path;

		String bucketId;

		String fileId;

		String folderName;

		boolean isBucketRoot;

		boolean isBucket;

		/**
		 * True until a full paginated listing has completed; after that fetchListing returns the
		 * cached listing without calling the server.
		 */
		boolean hasMorePages = true;

		BackblazeFile root;

		/**
		 * Maps a parent path such as "/photos/a" to its entries, for every folder level of the
		 * bucket at once.
		 */
		Map<String, List<FileInfoBase>> listing = new HashMap<String, List<FileInfoBase>>();

		/**
		 * Builds the object key relative to the bucket: for path "/photos/a" and folderName
		 * "photos", the substring drops "/photos" to leave "/a", the name is joined on, and the
		 * leading slash is cut off. When isEmpty is set, it appends the folder placeholder suffix.
		 */
		final String buildFileName(String name, boolean isEmpty) {
			return (AppUtils.joinPath(path.substring(folderName.length() + 1), name) + (isEmpty ? "/.bzEmpty" : "")).substring(1);
		}

		ListingState() {

		}

		ListingState(BackblazeFile root) {
			this.root = root;
		}
	}

	/**
	 * All four values come from the authorize response, or from login's extras string, and are
	 * read by every later request.
	 */
	private String accountId, apiUrl, authorizationToken, downloadUrl;

	/**
	 * Only recommendedPartSize is read here; it sets the part length for large uploads.
	 */
	private long absoluteMinimumPartSize, minimumPartSize, recommendedPartSize;

	/**
	 * Keyed by bucket name; an empty map makes listFolder fetch the bucket list, and adding a
	 * bucket under an existing name replaces its cached listing.
	 */
	private final Map<String, ListingState> bucketsByName = new HashMap<String, ListingState>();

	public B2FileSystem(String keyId, String applicationKey, Charset charset, boolean readonly, String userAgent, boolean trust, String proxy) {
		super(charset, readonly, userAgent, trust, proxy);
		// Seeds the account root entry so "/" resolves before any bucket is loaded.
		entries.put("/", new BackblazeFile("", new JSONObject()));
		this.credentials = new Credentials(keyId, applicationKey);
	}

	/**
	 * Builds a directory entry for a bucket whose fileId is the bucketId; loadChildren later reads
	 * the bucketId back from this entry's query.
	 */
	private BackblazeFile addBucket(JSONObject bObject) throws JSONException {
		String bkName = bObject.optString("bucketName");
		JSONObject ni = new JSONObject();
		ni.put("fileId", bObject.optString("bucketId"));
		ni.put("fileName", bkName);
		ni.put("dir", true);
		BackblazeFile bf = new BackblazeFile("/", ni);

		bucketsByName.put(bkName, new ListingState(bf));

		return bf;
	}

	/**
	 * Places a newly created server object under "/" + bucket name and adds it to the cached
	 * listing, so it shows up without a refetch.
	 */
	private static BackblazeFile createEntry(ListingState ls, JSONObject result) {
		BackblazeFile file = new BackblazeFile("/" + ls.folderName, result);
		addToListing(ls, file);
		return file;

	}

	/**
	 * Always sends the authorize request, because accountId is cleared first.
	 */
	@Override
	public final Credentials authenticate(String username, String password) throws AuthException2 {
		accountId = null;
		authCredentials = new Credentials(username, password);
		if (accountId == null) {
			Request.Builder req = newRequest("https://api.backblaze.com/b2api/v1/b2_authorize_account");
			req.header("Accept", this.jsonContentType);
			HttpResponse2 res = executeAuthorized(req, 1);
			if (res.isError()) {
				throw new AuthException2(res.toException());
			}
			JSONObject result = res.getJson();

			accountId = result.optString("accountId");
			apiUrl = result.optString("apiUrl");
			authorizationToken = result.optString("authorizationToken");
			downloadUrl = result.optString("downloadUrl");

			minimumPartSize = result.optLong("minimumPartSize");
			recommendedPartSize = result.optLong("recommendedPartSize");
			absoluteMinimumPartSize = result.optLong("absoluteMinimumPartSize");

			// The extras half of the credentials is pipe-joined in the exact order that login
			// splits it: accountId, apiUrl, downloadUrl, then the three part sizes.
			this.authCredentials = new Credentials(authorizationToken, accountId + "|" + apiUrl + "|" + downloadUrl + "|" + minimumPartSize + "|"
					+ recommendedPartSize + "|" + absoluteMinimumPartSize);

		}
		return authCredentials;
	}

	/**
	 * Pages through b2_list_file_names at most 1000 names per request, passing the previous page's
	 * nextFileName as startFileName, and files every entry under its parent path.
	 */
	private void fetchListing(ListingState listingState) throws JSONException {
		if (!listingState.hasMorePages) {
			return;
		}
		// Clearing first keeps entries from an interrupted earlier run from being added twice.
		listingState.listing.clear();
		Thread current = Thread.currentThread();
		String nextFileName = null;
		do {
			JSONObject req = new JSONObject();
			req.put("bucketId", listingState.bucketId);
			if (nextFileName != null) {
				req.put("startFileName", nextFileName);
			}
			req.put("maxFileCount", 1000);
			Request.Builder r = newRequest(apiUrl + "/b2api/v1/b2_list_file_names");
			r.header("Content-Type", jsonContentType);
			r.header("Accept", jsonContentType);
			r.header("Authorization", authorizationToken);
			r.method("POST", RequestBody.create(jsonMediaType, req.toString()));
			HttpResponse2 rs = executeRequest(r);
			throwIfFailed(rs);
			JSONObject page = rs.getJson();
			JSONArray files = page.optJSONArray("files");
			int len = files.length();
			for (int i = 0; i < len; i++) {
				// An interrupt stops the listing, which stays incomplete and is fetched again on the
				// next call.
				if (current.isInterrupted()) {
					return;
				}
				BackblazeFile backblazeFile = new BackblazeFile("/" + listingState.folderName, files.getJSONObject(i));
				addToListing(listingState, backblazeFile);
			}

			// The loop ends when nextFileName is empty, or is the text "null", which is how a JSON
			// null can come back from optString.
			nextFileName = page.optString("nextFileName");
		} while (!TextUtils.isEmpty(nextFileName) && !"null".equalsIgnoreCase(nextFileName));
		// Reached only when every page was read, so the cache is now treated as complete.
		listingState.hasMorePages = false;

	}

	/**
	 * Creates the parent's list on first use; duplicates are not checked.
	 */
	private static void addToListing(ListingState ls, BackblazeFile file) {
		List<FileInfoBase> files = ls.listing.get(file.parentPath);
		if (files == null) {
			files = new ArrayList<FileInfoBase>();
			ls.listing.put(file.parentPath, files);
		}
		files.add(file);
	}

	/**
	 * Drops the first entry in the parent list whose fileId matches ls.fileId, then drops the
	 * child list stored under ls.path itself, which only exists for a folder.
	 */
	private static void removeFromListing(ListingState ls) {
		List<FileInfoBase> files = ls.listing.get(AppUtils.getParentPath(ls.path));
		if (files != null) {
			for (Iterator<FileInfoBase> iterator = files.iterator(); iterator.hasNext();) {
				BackblazeFile bf = (BackblazeFile) iterator.next();
				if (bf.fileId.equals(ls.fileId)) {
					iterator.remove();
					break;
				}
			}

		}
		ls.listing.remove(ls.path);
	}

	/**
	 * Decodes "fileId:compressedPath". An empty path or "/" gives a fresh account-root state
	 * marked as a bucket list. "/photos" gives the photos bucket root. "/photos/a/b" gives the
	 * photos state with name "b". The bucket must already be in bucketsByName, otherwise the map
	 * lookup yields null.
	 */
	private ListingState loadChildren(String query) {
		ListingState state;
		String[] split = PathUtils.splitByPattern(query, ":");
		String fileId = split[0];
		String path = CommonUtils.decompressString(split[1]);
		String bucketId;
		if (TextUtils.isEmpty(path) || "/".equals(path)) {
			bucketId = "";
			state = new ListingState();
			state.isBucket = true;
			state.isBucketRoot = true;
			state.path = "/";
			state.name = "";
			state.folderName = "";
			state.fileId = fileId;

		} else {
			// Searches from index 1 so the leading slash is skipped; no second slash means the
			// path names a bucket itself.
			int indexOf = path.indexOf("/", 1);
			if (indexOf == -1) {
				String bkName = path.substring(1);
				state = bucketsByName.get(bkName);
				state.isBucketRoot = true;
				state.path = path;
				state.folderName = bkName;
				state.name = state.folderName;
			} else {
				String bucketName = path.substring(1, indexOf);
				state = bucketsByName.get(bucketName);
				state.isBucketRoot = false;
				state.path = path;
				state.name = PathUtils.getFileName(path);
				state.folderName = path.substring(1, indexOf);
			}
			state.fileId = fileId;
			// The bucket root's query starts with its fileId, which addBucket set to the bucketId.
			bucketId = PathUtils.splitByPattern(bucketsByName.get(state.folderName).root.getQuery(), ":")[0];
		}
		state.bucketId = bucketId;
		return state;

	}

	/**
	 * Downloads by file id from the download URL, asking setRange to start at offset.
	 */
	@Override
	public final HttpResponse2 download(String query, long offset) {
		ListingState ls = loadChildren(query);
		Request.Builder req = newRequest(downloadUrl + "/b2api/v1/b2_download_file_by_id?fileId=" + ls.fileId);
		req.header("Authorization", authorizationToken);
		req.header("Accept", anyContentType);
		setRange(req, offset, 0);

		HttpResponse2 rs = executeChecked(req, false);
		throwIfFailed(rs);
		return rs;
	}

	@Override
	public final AccountProvider loadAccount() {

		return this.account = new DefaultAccount();
	}

	/**
	 * Restores a session from the token and from the extras string that authenticate built,
	 * without contacting the server.
	 */
	@Override
	public final void login(String username, String authToken, String extras) throws AuthException2 {
		if (TextUtils.isEmpty(authToken) || TextUtils.isEmpty(extras)) {
			throw new AuthException2();
		}
		// Once an account is loaded, further logins are ignored.
		if (this.accountId != null) {
			return;
		}
		try {
			this.authorizationToken = authToken;
			String[] split = PathUtils.splitByPattern(extras, "\\|");
			this.accountId = split[0];
			this.apiUrl = split[1];
			this.downloadUrl = split[2];
			this.minimumPartSize = Long.parseLong(split[3]);
			this.recommendedPartSize = Long.parseLong(split[4]);
			this.absoluteMinimumPartSize = Long.parseLong(split[5]);
			this.authCredentials = new Credentials(this.authorizationToken, this.accountId);
		} catch (Throwable e) {
			// Clearing accountId lets a later login try again rather than return early.
			this.accountId = null;

			throw new AuthException2(PathUtils.getErrorMessage(e));
		}

	}

	/**
	 * Single-request upload. The query must carry a third ":"-separated field holding the SHA-1 of
	 * the content. It first asks for an upload URL and token for the bucket, then posts the stream
	 * there.
	 */
	@Override
	@SneakyThrows
	public final FileInfoBase upload(String query, String name, long contentLength, long lastModified, InputStream fi, boolean overwrite,
			ProgressListener listener) {
		ListingState ls = loadChildren(query);
		String sha1 = PathUtils.splitByPattern(query, ":")[2];
		JSONObject qo = new JSONObject();
		qo.put("bucketId", ls.bucketId);

		Request.Builder req = newRequest(apiUrl + "/b2api/v1/b2_get_upload_url");
		req.header("Content-Type", jsonContentType);
		req.header("Accept", jsonContentType);
		req.header("Authorization", authorizationToken);
		req.method("POST", RequestBody.create(jsonMediaType, qo.toString()));

		HttpResponse2 rs = executeRequest(req);
		throwIfFailed(rs);

		JSONObject result = rs.getJson();
		String uploadUrl = result.getString("uploadUrl");
		String authToken = result.getString("authorizationToken");

		Request.Builder r = newRequest(uploadUrl);
		r.header("Accept", this.jsonContentType);
		r.header("Authorization", authToken);
		// The name is made relative to the bucket via buildFileName, then passed through safeUri
		// before use as a header value.
		r.header("X-Bz-File-Name", safeUri(ls.buildFileName(name, false)));
		r.header("X-Bz-Content-Sha1", sha1);

		r.method("POST", RequestBodies.createBody(MediaType.parse("b2/x-auto"), fi, contentLength, listener));

		rs = executeRequest(r);
		throwIfFailed(rs);

		return createEntry(ls, rs.getJson());

	}

	/**
	 * Deletes the queried item. For a bucket root it deletes the whole bucket; otherwise it
	 * deletes one file version by name and id. The bucket map or the cached listing is then
	 * updated to match.
	 */
	@Override
	public final void refresh(String query, boolean isEmpty, boolean force) throws JSONException {

		ListingState ls = loadChildren(query);

		JSONObject rs = new JSONObject();

		String url = apiUrl + "/b2api/v1/b2_delete_file_version";
		if (ls.isBucketRoot) {
			rs.put("accountId", this.accountId);
			rs.put("bucketId", ls.bucketId);

			url = apiUrl + "/b2api/v1/b2_delete_bucket";
		} else {
			// Strips "/" + bucket name + "/": for "/photos/a/b.txt" with folderName "photos",
			// substring(8) gives "a/b.txt". Folders append the placeholder suffix so the
			// placeholder object is named.
			rs.put("fileName", ls.path.substring(ls.folderName.length() + 2) + (isEmpty ? "/.bzEmpty" : ""));
			rs.put("fileId", ls.fileId);
		}

		Request.Builder r = newRequest(url);
		r.header("Content-Type", jsonContentType);
		r.header("Accept", jsonContentType);
		r.header("Authorization", this.authorizationToken);

		r.method("POST", RequestBody.create(jsonMediaType, rs.toString()));

		HttpResponse2 res = executeRequest(r);
		throwIfFailed(res);

		if (ls.isBucketRoot) {
			bucketsByName.remove(ls.name);
		} else {
			removeFromListing(ls);
		}

		// Dropping the cached account makes the next loadAccount build a new one.
		this.account = null;

		CommonUtils.closeQuietly(res.bodyStream);
	}

	/**
	 * Fetches the bucket list on first use. It then returns every bucket root for the account
	 * root, or the cached entries whose parent is the queried path; an empty list is returned when
	 * none match.
	 */
	@Override
	public final List<FileInfoBase> listFolder(String path) throws JSONException {
		if (bucketsByName.size() == 0) {
			JSONObject q = new JSONObject();
			q.put("accountId", accountId);

			Request.Builder b = newRequest(apiUrl + "/b2api/v1/b2_list_buckets");
			b.header("Content-Type", formContentType);
			b.header("Accept", jsonContentType);
			b.header("Authorization", authCredentials.key);
			b.method("POST", RequestBody.create(jsonMediaType, q.toString()));

			HttpResponse2 res = executeRequest(b);
			throwIfFailed(res);
			JSONObject r = res.getJson();

			JSONArray opt = r.optJSONArray("buckets");

			for (int i = 0, len = opt.length(); i < len; i++) {
				addBucket(opt.optJSONObject(i));
			}

		}
		// The bucket map must be filled before this call, because loadChildren looks up bucket
		// states by name.
		ListingState ls = loadChildren(path);
		if (ls.isBucket) {
			List<FileInfoBase> list = new ArrayList<FileInfoBase>();
			for (ListingState statee : bucketsByName.values()) {
				list.add(statee.root);
			}
			return list;
		}

		fetchListing(ls);

		String znPath = ls.path;

		if ("".equals(znPath)) {
			znPath = "/";
		}
		List<FileInfoBase> allFilesByBucketId = ls.listing.get(znPath);
		if (allFilesByBucketId == null) {
			allFilesByBucketId = new ArrayList<FileInfoBase>();
		}
		initAccount();

		return allFilesByBucketId;
	}

	/**
	 * Creates a folder named name inside the queried location. At the account root it creates a
	 * private bucket instead. Elsewhere it uploads an empty placeholder object that BackblazeFile
	 * turns back into a directory entry.
	 */
	@Override
	public final FileInfoBase getItem(String query, String name) throws JSONException {

		ListingState ls = loadChildren(query);

		Request.Builder r;
		HttpResponse2 res;
		if (ls.isBucket) {
			r = newRequest(apiUrl + "/b2api/v1/b2_create_bucket");
			r.header("Content-Type", jsonContentType);
			r.header("Accept", jsonContentType);
			r.header("Authorization", authorizationToken);
			JSONObject bo = new JSONObject();
			bo.put("accountId", accountId);
			// Spaces become hyphens, so "my files" is created as "my-files".
			bo.put("bucketName", name.replace(" ", "-"));
			bo.put("bucketType", "allPrivate");
			r.method("POST", RequestBody.create(jsonMediaType, bo.toString()));

		} else {
			JSONObject ui = new JSONObject();
			ui.put("bucketId", ls.bucketId);

			r = newRequest(apiUrl + "/b2api/v1/b2_get_upload_url");
			r.header("Content-Type", jsonContentType);
			r.header("Accept", jsonContentType);
			r.header("Authorization", authorizationToken);
			r.method("POST", RequestBody.create(jsonMediaType, ui.toString()));

			res = executeRequest(r);
			throwIfFailed(res);

			JSONObject uiObj = res.getJson();
			String uploadUrl = uiObj.getString("uploadUrl");
			String authToken = uiObj.getString("authorizationToken");

			r = newRequest(uploadUrl);
			r.header("Accept", this.jsonContentType);
			r.header("Authorization", authToken);
			// Passing true appends "/.bzEmpty", so folder "x" under "/photos/a" is stored as
			// "a/x/.bzEmpty".
			r.header("X-Bz-File-Name", safeUri(ls.buildFileName(name, true)));
			// SHA-1 of empty content
			r.header("X-Bz-Content-Sha1", "da39a3ee5e6b4b0d3255bfef95601890afd80709");

			r.method("POST", RequestBody.create(textMediaType, ""));

		}

		res = executeRequest(r);
		throwIfFailed(res);

		JSONObject rs = res.getJson();
		if (ls.isBucket) {
			return addBucket(rs);
		}

		return createEntry(ls, rs);
	}

	@Override
	public final boolean isCached(String query) {
		return false;
	}

	/**
	 * Chunked upload. Content below the size threshold is handed to the single-request upload;
	 * larger content uses the B2 large-file sequence. That sequence is start_large_file, one
	 * upload-part URL, each part in order, then finish_large_file with the part hashes.
	 */
	@Override
	@SneakyThrows
	public final FileInfoBase upload(String query, String name, StreamChunker chunker, boolean overwrite, ProgressListener listener) {

		ListingState ls = loadChildren(query);
		if (ls.isBucket) {
			throw notSupported();
		}
		StreamChunk sc = chunker.nextChunk(0);
		// The first chunk's start field is used as the total length here, and its end field as the
		// modification time.
		long total = sc.start;
		String sha1 = HashUtils.digestStream(sc.stream, 0x2000, "SHA-1");
		// smaller files go up in a single request
		if (total < 104857600L) {
			// Hashing consumed the first stream, so a fresh chunk from offset 0 is taken. The hash
			// is appended to the query as the third field that the other upload reads.
			StreamChunk lc = chunker.nextChunk(0);
			return upload(query + ":" + sha1, name, total, lc.end, lc.stream, overwrite, listener);
		}
		JSONObject qo = new JSONObject();
		qo.put("bucketId", ls.bucketId);
		qo.put("fileName", ls.buildFileName(name, false));
		qo.put("contentType", "b2/x-auto");
		JSONObject ru = new JSONObject();
		ru.put("src_last_modified_millis", "" + sc.end);

		qo.put("fileInfo", ru);

		Request.Builder req = newRequest(apiUrl + "/b2api/v1/b2_start_large_file");
		req.header("Content-Type", this.jsonContentType);
		req.header("Accept", this.jsonContentType);
		req.header("Authorization", authorizationToken);
		req.method("POST", RequestBody.create(jsonMediaType, qo.toString()));

		HttpResponse2 rs = executeRequest(req);
		throwIfFailed(rs);
		String fileId = rs.getJson().getString("fileId");

		qo = new JSONObject();
		qo.put("fileId", fileId);
		req = newRequest(apiUrl + "/b2api/v1/b2_get_upload_part_url");
		req.header("Accept", jsonContentType);
		req.header("Authorization", authorizationToken);
		req.method("POST", RequestBody.create(jsonMediaType, qo.toString()));

		rs = executeRequest(req);
		throwIfFailed(rs);

		JSONObject resp = rs.getJson();
		long start = 0;
		int part = 1;
		String uploadUrl = resp.getString("uploadUrl");
		String authToken = resp.getString("authorizationToken");

		JSONArray partArray = new JSONArray();
		do {
			// Parts have recommendedPartSize bytes except the last one. For example, with total
			// 250000000 and a part size of 100000000, three parts are sent: 100000000, 100000000
			// and 50000000 bytes, numbered 1 to 3.
			long difference = Math.min(total - start, recommendedPartSize);
			sc = chunker.nextChunk(start);
			sha1 = HashUtils.digestStream(new LimitedStream(sc.stream, difference), 0x2000, "SHA-1");
			partArray.put(sha1);

			StreamChunk stream;
			// The hash read used up the previous chunk's stream, so the same range is opened again
			// for the actual send.
			sc = chunker.nextChunk(start);
			stream = sc;

			Request.Builder r = newRequest(uploadUrl);
			r.header("Accept", this.jsonContentType);
			r.header("Authorization", authToken);
			r.header("Content-Length", String.valueOf(total));
			r.header("X-Bz-Part-Number", String.valueOf(part));
			r.header("X-Bz-Content-Sha1", sha1);

			r.method("POST", RequestBodies.createBody(binaryMediaType, new LimitedStream(stream.stream, difference), difference, listener));

			HttpResponse2 res = executeRequest(r);
			throwIfFailed(res);

			start += difference;

			part++;

		} while (start < total);

		// partArray holds the part hashes in part-number order, which is the order the finish call
		// receives them in.
		resp = new JSONObject();
		resp.put("fileId", fileId);
		resp.put("partSha1Array", partArray);
		req = newRequest(apiUrl + "/b2api/v1/b2_finish_large_file");
		req.header("Accept", this.jsonContentType);
		req.header("Authorization", authorizationToken);

		req.method("POST", RequestBody.create(jsonMediaType, resp.toString()));

		rs = executeRequest(req);
		throwIfFailed(rs);
		return createEntry(ls, rs.getJson());
	}

	/**
	 * No separate auth token is offered; the session lives in authenticate's credentials.
	 */
	@Override
	public final String getAuthToken() throws Exception {
		throw new Exception();
	}

	@Override
	public final String getRefreshToken() {
		return null;
	}

	@Override
	public final String getAccountName() {
		return "Backblaze";
	}
}
