/*
 * Base HTTP client for a cloud storage backend, built on one OkHttp client with an in-memory
 * cookie jar and content types precomputed from the chosen charset. Every request sent here goes
 * through execute. It can OAuth-sign the request and tags it with a hash of its method, URL, body
 * length and headers. It can cancel an identical call still in flight, adds an Authorization
 * header and wraps the reply in an HttpResponse2. A path-keyed map of FileInfoBase entries caches
 * remote listings: findEntry fills it lazily through listFolder, and the rename and remove helpers
 * rewrite keys under a prefix. Many provider operations here do nothing, return defaults or throw
 * a bare Exception.
 */
package com.fenbemex.http;

import android.text.TextUtils;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.HashUtils;
import app.util.PathUtils;
import app.util.UriUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.ProgressListener;
import com.fenbemex.UriRecord;
import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.fileio.Thumbnail;
import com.fenbemex.http.oauth.OAuthSession;
import com.fenbemex.http.oauth.OAuthUtils;
import com.fenbemex.http.oauth.core.ConnectionOptions;
import com.fenbemex.http.oauth.core.OAuthConsumer;
import com.fenbemex.provider.AbstractFileSystem;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Storages;
import com.fenbemex.resources.UriDatabase;
import com.fenbemex.test.R;

import errors.AuthException;
import errors.AuthException2;
import errors.NotSupportedException;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import httpkit.auth.digest.NtlmCredentials;
import httpkit.auth.ntlm.NTLMSchemeFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.SSLException;

import lombok.SneakyThrows;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public class HttpBase implements CloudProvider {

	/**
	 * Stays null until initAccount gets an account from loadAccount.
	 */
	public AccountProvider account;
	public String accountName;
	protected final String logTag = "HttpClient";

	public static interface Task {
		void run();
	}

	/**
	 * Returned as is by getCallbackUrl.
	 */
	public String callbackUrl = "https://app.example/callback/";

	/**
	 * Zero-length body with no media type.
	 */
	protected final RequestBody emptyBody = RequestBody.create(null, new byte[0], 0, 0);

	/**
	 * Client key and secret: initOAuth builds the OAuth consumer from them, and execute passes
	 * them to RestUtil.buildAuthHeader on each request.
	 */
	protected Credentials credentials = new Credentials("", "");

	/**
	 * User-level key and secret. Null means not logged in (see isLoggedIn), and requestOAuthToken
	 * resets it to null before fetching a new token.
	 */
	protected Credentials authCredentials = null;

	/**
	 * All content types below are set in the constructor; the text ones end with "; charset=" and
	 * the charset name.
	 */
	public String jsonContentType;
	public String textContentType;
	public String formContentType;
	public String binaryContentType;
	protected Charset charset;
	protected String charsetName;
	protected String anyContentType;
	protected String xmlContentType;
	protected String textXmlContentType;
	public MediaType formMediaType;
	public MediaType binaryMediaType;
	protected MediaType xmlMediaType;
	protected MediaType textXmlMediaType;
	protected MediaType jsonMediaType;
	protected MediaType textMediaType;
	/**
	 * The one jar shared by the client; execute rebuilds the client whenever the client's jar
	 * differs from the jar it is given.
	 */
	private CookieJar cookieJar;

	private HttpBase() {

	}

	/**
	 * Delegates with a zero byte, which the other constructor does not read.
	 */
	public HttpBase(Charset cs, boolean verifier, String proxy, boolean auto, String agent) {
		this(cs, verifier, proxy, auto, agent, (byte) 0);
	}

	/**
	 * verifier, proxy and auto go unchanged to RestUtil.buildClient. A null or empty agent falls
	 * back to a fixed browser user-agent string.
	 */
	public HttpBase(Charset cs, boolean verifier, String proxy, boolean auto, String agent, byte unused) {

		charset = cs;
		charsetName = charset.name();

		cookieJar = new CookieJar() {

			// Ordered by CookieComparator, so two cookies it ranks equal occupy one slot.
			private final TreeSet<Cookie> cookies = new TreeSet<>(new CookieComparator());

			@Override
			public final List<Cookie> loadForRequest(HttpUrl url) {
				List<Cookie> result = new ArrayList<>();
				for (Cookie cookie : cookies) {
					if (cookie.matches(url)) {
						result.add(cookie);
					}
				}
				return result;
			}

			@Override
			public final void saveFromResponse(HttpUrl url, List<Cookie> newCookies) {
				if (newCookies != null) {
					// Each incoming cookie first removes its stored equal and is re-added only if
					// unexpired. An already-expired cookie from the server therefore deletes the
					// stored one.
					for (Cookie cookie : newCookies) {
						cookies.remove(cookie);
						boolean expired = cookie.expiresAt() < System.currentTimeMillis();
						if (!expired) {
							cookies.add(cookie);
						}
					}
				}
			}

		};
		client = RestUtil.buildClient(verifier, proxy, auto, !TextUtils.isEmpty(agent) ? agent : "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36", cookieJar);

		// With UTF-8 as the charset this gives "application/x-www-form-urlencoded; charset=UTF-8",
		// since Charset.name() is the canonical name.
		formContentType = "application/x-www-form-urlencoded; charset=" + charsetName;
		binaryContentType = "application/octet-stream";

		anyContentType = "*/*";

		jsonContentType = "application/json; charset=" + charsetName;
		xmlContentType = "application/xml; charset=" + charsetName;
		textContentType = "text/plain; charset=" + charsetName;
		textXmlContentType = "text/xml; charset=" + charsetName;

		// MediaType.parse needs the full strings above, so these must follow them.
		formMediaType = MediaType.parse(formContentType);
		binaryMediaType = MediaType.parse(binaryContentType);
		jsonMediaType = MediaType.parse(jsonContentType);
		textMediaType = MediaType.parse(textContentType);
		xmlMediaType = MediaType.parse(xmlContentType);
		textXmlMediaType = MediaType.parse(textXmlContentType);
	}

	/**
	 * newBuilder copies the current settings (jar, authenticators, interceptors); only the TLS
	 * setup from RestUtil.configureTls is applied on top.
	 */
	public final void reloadClient() {
		client = RestUtil.configureTls(client.newBuilder(), true).build();
	}

	/**
	 * Does nothing here; it neither throws nor changes any state.
	 */
	@Override
	public void login(String username, String password, String confCode) throws AuthException, AuthException2, UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
	        NoSuchPaddingException, JSONException {
	}

	@Override
	public Credentials authenticate(String code, String state) throws Exception {
		// Always throws; no code flow is supported at this level.
		throw new Exception();
	}

	public boolean supportsParallel() {
		// Reports no support for parallel operations.
		return false;
	}

	public boolean canSeek(String url, long length) throws UnsupportedEncodingException {
		throw AbstractFileSystem.notSupported();
	}

	/**
	 * The URL is run through oauthSession.signUrl for GET, so initOAuth must have run first or
	 * oauthSession is still null.
	 */
	protected final Request.Builder newGetRequest(String url) {
		return new Request.Builder().url(oauthSession.signUrl(url, "GET"));
	}

	public final HttpResponse2 getWithAccept(String url, String accept, boolean encodeUrl) {
		// With encodeUrl set, a URL that does not parse as a URI is fully encoded first.
		Request.Builder rb = newRequest(encodeUrl ? safeUri(url) : url);
		rb.header("Accept", accept);
		// throwIfFailed converts an error status into the response's own exception, so callers
		// only ever receive a successful response.
		HttpResponse2 response = executeRequest(rb);
		throwIfFailed(response);
		return response;
	}

	public final HttpResponse2 executeRequest(Request.Builder rb) {
		// Scheme 0 with tracking: no OAuth signing, and an identical call already running or
		// queued is cancelled first.
		return execute(rb, 0, cookieJar, true);
	}

	protected final HttpResponse2 executeAuthorized(Request.Builder rb, int authScheme) {
		// The scheme reaches both the OAuth signing check and RestUtil.buildAuthHeader.
		return execute(rb, authScheme, cookieJar, true);
	}

	protected final HttpResponse2 executeWithFlag(Request.Builder rb, int authScheme) {
		// Same as executeAuthorized but untracked, so an identical earlier call is left running.
		return execute(rb, authScheme, cookieJar, false);
	}

	public final HttpResponse2 executeChecked(Request.Builder rb, boolean track) {
		return execute(rb, 0, cookieJar, track);
	}

	public final HttpResponse2 postBytes(String url, byte[] data, String contentType, String accept) {
		// safeUri encodes the URL fully only if URI.create rejects it.
		Request.Builder rb = newRequest(safeUri(url));
		rb.header("Content-Type", contentType);
		rb.header("Accept", accept);
		MediaType mediaType = MediaType.parse(contentType);
		// The whole array is sent; the same content type goes into the header and the body's media
		// type.
		rb.method("POST", RequestBody.create(mediaType, data, 0, data.length));
		HttpResponse2 response = executeRequest(rb);
		throwIfFailed(response);
		return response;
	}

	@SneakyThrows
	private HttpResponse2 execute(Request.Builder rb, int authScheme, CookieJar jar, boolean trackOp) {
		if (client.cookieJar() != jar) {
			// newBuilder keeps every other client setting, so only the jar changes.
			client = client.newBuilder().cookieJar(jar).build();
		}
		Request request = rb.build();
		// scheme 7 signs the request with the OAuth session
		if (authScheme == 7) {
			request = (Request) oauthSession.sign(request).toRequest();
		}
		// identical requests get the same hash, so a repeated one can cancel the one still running
		String all = request.method() + request.url() + (request.body() != null ? request.body().contentLength() : 0) + request.headers().toString();
		// For a GET with no body the string is the method, the URL, "0" and the header block. Two
		// such calls with equal headers give equal strings and so equal hashes.
		int hash = Math.abs(HashUtils.javaHash(all));
		if (trackOp) {
			// Cancels a running or queued call carrying the same hash before this one starts.
			cancelOperation(hash);
		}
		Request.Builder nrb = request.newBuilder();
		// Keyed by Object.class, because cancelOperation and failureListener read the tag back
		// with tag(Object.class).
		Class<Object> tag = Object.class;
		Object operationTag = Integer.valueOf(hash);
		// operationTag is a boxed int and is never null here, so the tag is always set.
		nrb.tag(tag, operationTag);
		// Added after hashing, so the Authorization value never changes the tag. A null result
		// means no header is set.
		String authorizationHeader = RestUtil.buildAuthHeader(credentials, authCredentials, authScheme);
		if (authorizationHeader != null) {
			nrb.header("Authorization", authorizationHeader);
		}
		Request taggedRequest = nrb.build();

		Response response;
		// SSL errors are rethrown as a new SSLException carrying only the text.
		// InterruptedIOException, which includes socket timeouts, passes through unchanged. Any
		// other exception is logged and replaced by an IOException with the localized try-again
		// text, without the original cause.
		try {
			DebugLog.logDebugTag(logTag, "Operation started >> " + hash);
			response = client.newCall(taggedRequest).execute();
		} catch (SSLException e) {
			DebugLog.logErrorException(logTag, e);
			SSLException exc = new SSLException(e.toString());
			throw exc;
		} catch (OutOfMemoryError e) {
			throw new OutOfMemoryError();
		} catch (InterruptedIOException e) {
			throw e;
		} catch (Exception e) {
			DebugLog.logErrorTag(logTag, PathUtils.describeError(e));
			throw new IOException(ResourceHelper.getText(R.string.try_again));
		}
		if (response == null) {
			throw new IOException(ResourceHelper.getText(R.string.try_again));
		}
		HttpResponse2 res = new HttpResponse2();
		// When HttpResponse2 invokes this listener, the call is cancelled through its hash tag.
		res.failureListener = () -> {
			cancelOperation(taggedRequest.tag(Object.class));
		};
		ResponseBody responseBody = response.body();

		// With no body, bodyStream and mediaType stay unset.
		if (responseBody != null) {
			// The response is not closed here; the body stream stays open for whoever reads the
			// HttpResponse2.
			res.bodyStream = responseBody.byteStream();
			res.mediaType = responseBody.contentType();
		}
		res.statusCode = response.code();
		res.headers = response.headers();
		// Read after the call, so the list includes cookies this response just saved into the jar.
		res.cookies = client.cookieJar().loadForRequest(taggedRequest.url());

		return res;
	}

	/**
	 * Searches running calls before queued ones and cancels only the first whose tag equals token;
	 * it does nothing when none matches.
	 */
	private void cancelOperation(Object token) {
		Call cc = null;
		for (Call call : client.dispatcher().runningCalls()) {
			if (call.request().tag(Object.class).equals(token)) {
				cc = call;
				break;
			}
		}
		if (cc == null) {
			for (Call call : client.dispatcher().queuedCalls()) {
				if (call.request().tag(Object.class).equals(token)) {
					cc = call;
					break;
				}
			}
		}
		if (cc != null) {
			cc.cancel();
			DebugLog.logDebugTag(logTag, "Operation canceled >> " + token);
		}
	}

	protected OkHttpClient client;

	@Override
	public String getCallbackUrl() {
		return callbackUrl;
	}

	protected OAuthSession oauthSession;

	protected final void setupProxy(String url) {
		// Without valid user credentials the client is left unchanged.
		if (!authCredentials.isValid())
			return;

		OkHttpClient.Builder b = client.newBuilder();
		String domain = UriUtils.toUri(url).getHost();
		NtlmCredentials nc = new NtlmCredentials() {

			@Override
			public String getWorkstation() {
				String ws = domain;
				String user = authCredentials.key;
				if (!TextUtils.isEmpty(user)) {
					int pos = user.indexOf('\\');
					if (pos > 0) {
						ws = user.substring(0, pos);
					}
				}
				return ws;
			}

			@Override
			public String getUserName() {
				String user = authCredentials.key;
				if (!TextUtils.isEmpty(user)) {
					int pos = user.indexOf('\\');
					if (pos > 0) {
						user = user.substring(pos + 1);
					}
				}
				return user;
			}

			@Override
			public String getPassword() {
				return authCredentials.secret;
			}

			@Override
			public String getDomain() {
				// The domain is always empty; any domain part travels as the workstation instead.
				return "";
			}
		};
		// Picks the basic, digest or NTLM handler by the scheme the server's challenge names.
		DispatchingAuthenticator.Builder mBuilder = new DispatchingAuthenticator.Builder().with("basic", new BasicAuthenticator(nc)).with("digest", new DigestAuthenticator(nc)).with("ntlm", new NTLMSchemeFactory(nc));
		DispatchingAuthenticator authRegistry = mBuilder.build();

		// The decorator and AuthenticationCacheInterceptor share this map, so an authenticator
		// that answered a challenge can be applied up front on later requests.
		ConcurrentHashMap<String, CachingAuthenticator> schemes = new ConcurrentHashMap<>();
		b.authenticator(new CachingAuthenticatorDecorator(authRegistry, schemes));
		client = b.addInterceptor(new AuthenticationCacheInterceptor(schemes)).build();
	}

	protected final void initOAuth() {
		// Consumer from the client key and secret; the user token and secret are added only when
		// authCredentials is set.
		oauthSession = new OAuthConsumer(credentials.key, credentials.secret);
		if (authCredentials != null) {
			oauthSession.setCredentials(authCredentials.key, authCredentials.secret);
		}
	}

	public final boolean isLoggedIn() {
		// True only when authCredentials exists and reports itself valid.
		return authCredentials != null && authCredentials.isValid();
	}

	/**
	 * Runs at most until an account is loaded; while account is null each call retries
	 * loadAccount. The quota is stored only when used is positive. Any exception is logged and
	 * swallowed.
	 */
	public final void initAccount() {
		try {
			if (account == null) {
				account = loadAccount();
				if (account != null && accountName != null) {
					AccountProvider.Quota quota = account.getQuota();
					if (quota != null) {
						if (quota.used > 0) {
							UriRecord.updateStorageSpace(accountName, quota.used, quota.total);
						}
					}
				}
			}
		} catch (Exception e) {
			DebugLog.logErrorThrowable(logTag, "SetAccount", e);
		}
	}

	public AccountProvider loadAccount() throws Exception {
		// Always throws here, so initAccount logs the failure and leaves account null.
		throw new Exception();
	}

	/**
	 * With fully false, a string that URI.create accepts is returned unchanged. Otherwise, for
	 * example "/a b" with its space, it goes through UriUtils.encodeUri.
	 */
	protected static String encodeUri(String url, boolean fully) {
		if (!fully) {
			try {
				URI.create(url);
				return url;
			} catch (Exception e) {
				// not a valid URI yet, encode it below
			}
		}
		return UriUtils.encodeUri(url);
	}

	/**
	 * targetPath must already map to a non-null entry, whose query is passed to listFolder. Only
	 * remote children are stored. Example: "/" with child x gives "/x", and "/a" with child x
	 * gives "/a/x".
	 */
	private void loadChildren(String targetPath) throws AuthException2, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		FileInfoBase info = entries.get(targetPath);
		List<FileInfoBase> items = listFolder(info.getQuery());

		for (FileInfoBase item : items) {
			if (item.isRemote()) {
				String childPath = targetPath + (targetPath.equals("/") ? "" : "/") + item.getName();
				putEntry(childPath, item);
			}
		}
	}

	protected static NotSupportedException notSupported() {
		// Message is the localized not-supported text.
		return new NotSupportedException(ResourceHelper.getText(R.string.not_supported));
	}

	/**
	 * SneakyThrows lets a checked exception from toException escape without being declared.
	 */
	@SneakyThrows
	public static void throwIfFailed(HttpResponse2 res) {
		if (res.isError()) {
			Throwable exc = res.toException();
			throw exc;
		}
	}

	public static void assertSuccess(HttpResponse2 res) {
		throwIfFailed(res);
	}

	/** RFC 3986 encoding of a path segment or query value. */
	protected static String encodeUrl(String value) {
		return UriUtils.encode(value);
	}

	public static Request.Builder newRequest(String url) {
		// The URL is used as given, with no encoding.
		return new Request.Builder().url(url);
	}

	/**
	 * Keyed by absolute path with "/" as the root. Placeholder keys map to null.
	 */
	protected Map<String, FileInfoBase> entries = new HashMap<String, FileInfoBase>();

	/**
	 * Adds headers only when offset is positive, so offset 0 sends no range even if toOffset is
	 * set. Offset 100 with toOffset 0 gives "bytes=100-"; 100 to 199 gives "bytes=100-199".
	 */
	public static Request.Builder setRange(Request.Builder builder, long offset, long toOffset) {
		if (offset > 0) {
			builder.header("Accept-Ranges", "bytes");
			builder.header("Range", "bytes=" + offset + "-" + (toOffset > 0 ? toOffset : ""));
		}
		return builder;
	}

	public static String safeUri(String url) {
		try {
			URI.create(url);
		} catch (Exception e) {
			// Unlike encodeUri, an unparsable URL goes through UriUtils.encodeUriFully.
			return UriUtils.encodeUriFully(url);
		}
		return url;
	}

	public static String encodeUriAlways(String url) {
		// Same as encodeUri(url, false): a URL that URI.create accepts comes back unchanged.
		return encodeUri(url, false);
	}

	protected final String requestOAuthToken(String url, String key, String callbackUrl) throws IOException {
		// Clearing authCredentials first makes initOAuth build a consumer with no user token.
		authCredentials = null;
		initOAuth();
		ConnectionOptions options = new ConnectionOptions();
		options.put("oauth_callback", callbackUrl, true);
		fetchOAuthToken(url, options);
		// Returns what OAuthUtils.extractToken yields from key, the "oauth_token" name and the
		// session token that fetchOAuthToken just set.
		key = OAuthUtils.extractToken(key, "oauth_token", oauthSession.token);
		return key;
	}

	/**
	 * POSTs an empty form body signed with scheme 7. Extras replace the session's extras only when
	 * non-null. The reply's oauth_token and oauth_token_secret go into the session, not into
	 * authCredentials.
	 */
	protected final void fetchOAuthToken(String url, ConnectionOptions extras) throws IOException {
		Request.Builder builder = HttpBase.newRequest(url);
		builder.header("Accept", jsonContentType);
		builder.method("POST", RequestBody.create(formMediaType, ""));
		if (extras != null) {
			oauthSession.extras = extras;
		}
		HttpResponse2 response = executeAuthorized(builder, 7);
		throwIfFailed(response);
		ConnectionOptions options = OAuthUtils.parseResponse(response.getStream());
		oauthSession.setCredentials(options.get("oauth_token"), options.get("oauth_token_secret"));
	}

	/**
	 * Finds or creates the root record for path. If AppImpl.keyMap has a key for its URI, the user
	 * name is decrypted with it and prefixed with "locked#". The record is saved before it is
	 * returned.
	 */
	public static UriRecord createFileItem(String path, String label, String userName) {
		UriRecord item = AppImpl.uriDatabase.findOrCreate(Storages.toRootUri(path), 14);
		String key = AppImpl.keyMap.get(item.uri);
		if (key != null) {
			userName = "locked#" + UriDatabase.decryptField(userName, key);
		}
		item.setKindLabel(label, userName);
		AppImpl.uriDatabase.saveUri(item);
		return item;
	}

	/**
	 * Keeps only the "/" key, so findEntry can still walk down from the root.
	 */
	public final void clearEntries() {
		Set<String> keys = entries.keySet();
		for (Iterator<String> it = keys.iterator(); it.hasNext();) {
			String s = it.next();
			if (!s.equals("/")) {
				it.remove();
			}
		}
	}

	public final void putPlaceholder(String path) {
		String placeholder = AppUtils.joinPath(path, "/#%fake%#");
		// The value is null, so containsKey is true for this key while get returns null.
		entries.put(placeholder, null);
	}

	public final void putEntry(String path, FileInfoBase item) {
		// Local items are ignored, so the map holds only remote entries and placeholders.
		if (!item.isRemote()) {
			return;
		}
		entries.put(path, item);
	}

	public final void renamePrefix(String from, String to) {
		Map<String, FileInfoBase> moved = new HashMap<String, FileInfoBase>();
		for (Iterator<String> iterator = entries.keySet().iterator(); iterator.hasNext();) {
			String p = iterator.next();
			if (Storages.isPathInside(p, from)) {
				FileInfoBase value = entries.get(p);
				iterator.remove();
				// The new key is to, the whole new path, then the rest of the path after from. Moved
				// entries go into a side map because the map cannot be changed while its key set
				// is iterated.
				String keyOver = to + p.substring(from.length());
				// Example: from "/a" and to "/b" turn "/a/x/y" into "/b/x/y".
				moved.put(keyOver, value);
			}
		}
		for (String s : moved.keySet()) {
			entries.put(s, moved.get(s));
		}
	}

	public final void renameEntry(String from, String to) {
		// Every key inside from moves under to, keeping the rest of its path, as renamePrefix does.
		renamePrefix(from, to);
	}

	/**
	 * Drops every key that Storages.isPathInside places under prefix.
	 */
	public final void removeEntries(String prefix) {
		for (Iterator<String> iterator = entries.keySet().iterator(); iterator.hasNext();) {
			String s = iterator.next();
			if (Storages.isPathInside(s, prefix)) {
				iterator.remove();
			}
		}
	}

	@Override
	public boolean isCached(String path) {
		// Always false at this level.
		return false;
	}

	/**
	 * Walks path one segment at a time, skipping empty parts, and lists a parent only when it is
	 * known but the child is not. Example: with only "/" known, "/a/b" lists "/", then lists "/a"
	 * if that listing added it, then reads "/a/b". It returns null when the walk never reaches
	 * path.
	 */
	public final FileInfoBase findEntry(String path) throws AuthException2, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		if (!entries.containsKey(path)) {
			StringBuilder buf = new StringBuilder();
			String[] parts = PathUtils.splitByPattern(path, "/");
			for (String part : parts) {
				if (part.length() > 0) {
					String curPath = buf.length() == 0 ? "/" : buf.toString();
					buf.append("/").append(part);
					boolean exists = entries.containsKey(curPath);
					boolean loaded = entries.containsKey(buf.toString());
					// list the parent only when it is known but the child is not
					if (exists && !loaded) {
						loadChildren(curPath);
					}
				}
			}
		}
		return entries.get(path);
	}

	@SneakyThrows
	public void refresh(String path, boolean fool, boolean closeCurrent) throws AuthException2, UnsupportedEncodingException, JSONException {
		throw new Exception();
	}

	public final FileInfoBase newFileInfo(String name, long size, boolean remote) {
		// Only name, remote and size come from the arguments: size is reported by getExtraSize,
		// while the query and all text fields are empty.
		return new FileInfoBase() {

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
				return remote;
			}

			@Override
			public long getSize() {
				return System.currentTimeMillis();
			}

			@Override
			public long getExtraSize() {
				return size;
			}

			@Override
			public AtomicBoolean getBusy() {
				// No busy flag is provided; callers get null.
				return null;
			}

			@Override
			public String getDescription() {
				return "";
			}

			@Override
			public String getSubtitle() {
				return "";
			}

			@Override
			public String getDetail() {
				return "";
			}
		};
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	public String readText(String url, boolean b1, boolean b2) throws Exception {
		throw new Exception();
	}

	public Thumbnail getMetadata(String url) {
		// No metadata at this level; always null.
		return null;
	}

	@Override
	public String getAuthToken() throws Exception {
		throw new Exception();
	}

	@Override
	public String getRefreshToken() {
		// No refresh token at this level.
		return null;
	}

	@Override
	public String getAccountName() {
		return null;
	}

	public List<FileInfoBase> listEntries(String path, String query) throws Exception {
		throw new Exception();
	}

	@SneakyThrows
	public FileInfoBase copy(String path, String name, boolean b1) {
		throw new Exception();
	}

	public FileInfoBase getItem(String path, String name) throws Exception {
		throw new Exception();
	}

	public FileInfoBase getItemChecked(String path, String name, boolean b1) throws Exception {
		throw new Exception();
	}

	/**
	 * Always throws at this level.
	 */
	public HttpResponse2 download(String url, long pos) throws Exception {
		throw new Exception();
	}

	public OutputStream openOutput() {
		// Throws the localized NotSupportedException.
		throw notSupported();
	}

	public FileInfoBase upload(String name, String tag, StreamChunker chunker, boolean flag, ProgressListener listener) {
		// Only the first chunk, from offset 0, is used. If the stream upload returns null a local
		// item named after tag is built with the chunk start as its size.
		StreamChunker.StreamChunk chunk = chunker.nextChunk(0L);
		// chunk.start and chunk.end become the size and chunkSize arguments of the stream
		// overload.
		FileInfoBase info = upload(name, tag, chunk.start, chunk.end, chunk.stream, flag, listener);
		if (info == null) {
			info = newFileInfo(tag, chunk.start, false);
		}
		return info;
	}

	@SneakyThrows
	public FileInfoBase upload(String name, String tag, long size, long chunkSize, InputStream stream, boolean flag, ProgressListener listener) {
		throw new Exception();
	}

	@SneakyThrows
	public List<FileInfoBase> listFolder(String key) throws AuthException2, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		throw new Exception();
	}

	@SneakyThrows
	public FileInfoBase getAttributes(String path, String name, boolean flag) throws Exception {
		throw new Exception();
	}

}
