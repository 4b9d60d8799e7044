package app.util;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Conversions between the app's path strings and URIs.
 * <p>
 * A path is either a local file path ("/sdcard/a b.txt") or "scheme://authority/path" with the
 * path part kept raw, not percent-encoded (names are appended as they are). URI strings made for
 * intents, players and web views are encoded here; URI strings that come from outside (callback
 * URLs, content URIs) are parsed as they are.
 */
public final class UriUtils {

	/**
	 * Characters left as they are when a whole URL is encoded: the URL delimiters and existing
	 * escapes.
	 */
	private static final String URL_SAFE_CHARS = "@#&=*+-_.,:!?()/~'%;$[]";

	/**
	 * Parses a URI string as it is.
	 */
	public static Uri parseUri(String uri) {
		return Uri.parse(uri);
	}

	public static Uri parse(String uri) {
		return parseUri(uri);
	}

	public static Uri stringToUri(String uri) {
		return parseUri(uri);
	}

	/**
	 * The URI of a path: a local path becomes a file URI with its path encoded, anything with a
	 * scheme is parsed as it is.
	 */
	public static Uri toUri(String path) {
		if (getSchemeEnd(path) < 0) {
			return Uri.fromFile(new File(path));
		}
		return Uri.parse(path);
	}

	public static Uri toFileUri(String path) {
		// A folder's trailing slash stays: search URIs put their query right after it.
		return getSchemeEnd(path) < 0 && path.length() > 1 && path.endsWith("/") ? Uri.parse(toUri(path) + "/") : toUri(path);
	}

	public static Uri fromPath(String path) {
		return toUri(path);
	}

	/**
	 * The encoded URI string of a path. Local paths and "file://" paths give a file URI; for other
	 * schemes the authority is kept and the raw path part is encoded, keeping its slashes.
	 */
	public static String toUriString(String path) {
		int end = getSchemeEnd(path);
		if (end < 0) {
			return Uri.fromFile(new File(path)).toString();
		}
		if (path.regionMatches(true, 0, "file://", 0, 7)) {
			return Uri.fromFile(new File(path.substring(7))).toString();
		}
		int pathStart = path.indexOf('/', end + 3);
		if (pathStart < 0) {
			return path;
		}
		return path.substring(0, pathStart) + Uri.encode(path.substring(pathStart), "/");
	}

	/**
	 * A URL that a web view or URLConnection can load: local paths become file URLs, others are
	 * encoded like encodeUri.
	 */
	public static String toUrl(String path) {
		if (getSchemeEnd(path) < 0) {
			return toProxyUrl(path);
		}
		return encodeUri(path);
	}

	/**
	 * The URL a content web view loads: URLs pass unchanged, local paths become file URLs whose
	 * path is the item path, so the view's request interception finds the item again (a relative
	 * path, such as an entry of an open book or help file, is taken from the root, not the working
	 * folder).
	 */
	public static String toProxyUrl(String path) {
		if (getSchemeEnd(path) < 0) {
			return new Uri.Builder().scheme("file").authority("").path(path).build().toString();
		}
		return path;
	}

	/**
	 * The content URI of a file URI, so other apps may read it: the media store's, else the app's
	 * own file provider's (MediaStoreHelper.uriForItem); the URI itself when it is no file URI.
	 */
	public static Uri toContentUri(Uri uri) {
		if (!"file".equalsIgnoreCase(uri.getScheme())) {
			return uri;
		}
		com.fenbemex.fileinfo.FileInfo item = com.fenbemex.provider.FileOperations.findInfo(uri.getPath());
		return item != null ? com.fenbemex.resources.MediaStoreHelper.uriForItem(item) : uri;
	}

	/**
	 * The path an opened URI stands for: the decoded file path of a file URI (or of a URI without
	 * scheme), the whole URI string otherwise.
	 */
	public static String toPath(Uri uri) {
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		if (scheme == null || "file".equalsIgnoreCase(scheme)) {
			return uri.getPath();
		}
		return uri.toString();
	}

	public static String normalize(Uri uri) {
		return toPath(uri);
	}

	public static String decode(Uri uri) {
		return toPath(uri);
	}

	/**
	 * The decoded path part of any URI, without scheme and authority; "/" for a server's root.
	 */
	public static String uriToPath(Uri uri) {
		return TextUtils.isEmpty(uri.getPath()) && uri.getAuthority() != null ? "/" : uri.getPath();
	}

	public static String getPath(Uri uri) {
		return uri.getPath();
	}

	/**
	 * A "file://" path as a plain file path; any other path unchanged.
	 */
	public static String toFilePath(String path) {
		if (path != null && path.regionMatches(true, 0, "file://", 0, 7)) {
			return Uri.decode(path.substring(7));
		}
		return path;
	}

	/**
	 * The path on the server: what follows "scheme://authority", "/" when nothing does. A local
	 * path is returned as it is.
	 */
	public static String toRemotePath(String path) {
		int end = getSchemeEnd(path);
		if (end < 0) {
			return path;
		}
		int pathStart = path.indexOf('/', end + 3);
		return pathStart < 0 ? "/" : path.substring(pathStart);
	}

	/**
	 * The server path with percent escapes decoded.
	 */
	public static String decodePath(String path) {
		return Uri.decode(toRemotePath(path));
	}

	/**
	 * The server path with repeated slashes merged and no trailing slash, "/" for the root.
	 */
	public static String normalizePath(String path) {
		String remote = toRemotePath(path).replaceAll("/{2,}", "/");
		if (remote.length() > 1 && remote.endsWith("/")) {
			remote = remote.substring(0, remote.length() - 1);
		}
		return remote.isEmpty() ? "/" : remote;
	}

	/**
	 * The full URI form of a path, "scheme://authority" followed by the normalized server path.
	 */
	public static String toUriPath(String path) {
		int end = getSchemeEnd(path);
		if (end < 0) {
			return path;
		}
		return getRootKey(path) + normalizePath(path);
	}

	/**
	 * "scheme://authority" of a path, identifying a server or account; "" for local paths.
	 */
	public static String getRootKey(String path) {
		if (TextUtils.isEmpty(path)) {
			return "";
		}
		int end = getSchemeEnd(path);
		if (end < 0) {
			return "";
		}
		int pathStart = path.indexOf('/', end + 3);
		return pathStart < 0 ? path : path.substring(0, pathStart);
	}

	public static String getScheme(Uri uri) {
		return uri.getScheme();
	}

	public static String getSchemeName(Uri uri) {
		return getScheme(uri);
	}

	/**
	 * Encodes a URL that may hold raw characters (spaces, non-ASCII names), keeping its delimiters
	 * and existing escapes.
	 */
	public static String encodeUri(String url) {
		return Uri.encode(url, URL_SAFE_CHARS);
	}

	/**
	 * Encodes everything after "scheme://authority" except slashes and the query's delimiters
	 * ('?', '&', '='), so a raw path or query value with spaces, quotes, '#' or '%' becomes a
	 * valid URI.
	 */
	public static String encodeUriFully(String url) {
		int end = getSchemeEnd(url);
		if (end < 0) {
			return Uri.encode(url, "/");
		}
		int pathStart = url.indexOf('/', end + 3);
		if (pathStart < 0) {
			return url;
		}
		return url.substring(0, pathStart) + Uri.encode(url.substring(pathStart), "/?&=");
	}

	/**
	 * Percent-encodes a path, leaving the characters in allow as they are.
	 */
	public static String encodePath(String path, String allow) {
		return Uri.encode(path, allow);
	}

	public static String joinPath(String path, String allow) {
		return encodePath(path, allow);
	}

	/**
	 * Percent-encodes every reserved character, slashes included.
	 */
	public static String encodePath(String path) {
		return Uri.encode(path);
	}

	public static String encodeSegment(String segment) {
		return Uri.encode(segment);
	}

	public static String encodeFileName(String name) {
		return Uri.encode(name);
	}

	public static String encodeQuery(String query) {
		return Uri.encode(query);
	}

	/**
	 * RFC 3986 encoding of a query or OAuth value: spaces as %20, "*" as %2A, "~" kept.
	 */
	public static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (Exception e) {
			return value;
		}
	}

	/**
	 * Form encoding (application/x-www-form-urlencoded), spaces as '+'.
	 */
	public static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	public static String decode(String value) {
		return Uri.decode(value);
	}

	public static String decodeUri(String uri) {
		return Uri.decode(uri);
	}

	/**
	 * Decodes percent escapes with the given charset; a '+' stays a '+', as in URL paths. Returns
	 * the input when it cannot be decoded.
	 */
	public static String decodeUrl(String url, String charset) {
		if (url == null) {
			return null;
		}
		try {
			return URLDecoder.decode(url.replace("+", "%2B"), charset);
		} catch (Exception e) {
			return url;
		}
	}

	/**
	 * The decoded last segment of a WebDAV href, a trailing slash ignored.
	 */
	public static String getNameFromHref(String href) {
		String path = href;
		while (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return Uri.decode(path.substring(path.lastIndexOf('/') + 1));
	}

	/**
	 * Shortens text for a log line to at most 500 characters.
	 */
	public static String abbreviate(String text) {
		if (text == null || text.length() <= 500) {
			return text;
		}
		return text.substring(0, 497) + "...";
	}

	/**
	 * Index of "://" when the path starts with a scheme, else -1.
	 */
	private static int getSchemeEnd(String path) {
		int end = path.indexOf("://");
		if (end <= 0) {
			return -1;
		}
		for (int i = 0; i < end; i++) {
			char c = path.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.') {
				return -1;
			}
		}
		return end;
	}
}
