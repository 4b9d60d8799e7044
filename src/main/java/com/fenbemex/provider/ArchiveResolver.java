package com.fenbemex.provider;

import android.net.Uri;
import android.text.TextUtils;

import app.util.DebugLog;
import app.util.PathUtils;
import app.util.Schemes;
import app.util.UriUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.UriRecord;
import com.fenbemex.cloud.mega.crypto.MegaStorage;
import com.fenbemex.cloud.onedrive.OneDriveFileSystem;
import com.fenbemex.h.onedrive.OneDriveBusinessFileSystem;
import com.fenbemex.h.a.mediafire.MediaFireCloud;
import com.fenbemex.h.a.meocloud.MeoCloud;
import com.fenbemex.h.pcloud.PCloudFileSystem;
import com.fenbemex.resources.MediaStoreHelper;
import com.fenbemex.test.R;
import com.fenbemex.resources.ResourceHelper;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Finds the file system that serves a path, and keeps the ones it opened.
 * <p>
 * A path is a local path ("/sdcard/a"), a "file://" path, or "scheme://authority/path" for
 * content URIs, servers and clouds. A path may lead into an archive ("/sdcard/a.zip/dir/b.txt")
 * or an EncFS volume ("/sdcard/Docs.encfs/a.txt"): the deepest such container serves it, and the
 * container reads its own file through the file system that serves the container's path.
 * Containers are kept by their path, servers and clouds by "scheme://authority".
 */
public final class ArchiveResolver {

	/** The local file system; plain paths resolve to it. */
	public static final FileSystemProvider localFs = new FileSystemProvider();

	/** The file system of the device's root, which is the local one. */
	public static final CloudService rootFs = localFs;

	/**
	 * Paths of files opened as archives whatever their name, with the archive type to open them
	 * as; a null type opens them as zip.
	 */
	public static final Map<String, String> archiveTypes = Collections.synchronizedMap(new HashMap<String, String>());

	/** The search modes, in the order the search dialog lists them. */
	private static final int[] searchModes = { R.string.contains, R.string.prefix, R.string.suffix, R.string.words,
			R.string.regex };

	private static final Pattern zipExtensions = Pattern.compile("(?i)zip|mib|mtz|mil|mit|mia|pak|klwp|obb|mib0|apk|cbz|jar|epub|maff|acsm|hwt|opf");

	private static final Pattern volumeExtensions = Pattern.compile("(?i)encfs|encdroid");

	private static final Map<String, CloudService> cache = new HashMap<String, CloudService>();

	/** Keys entered for archives and volumes, by their path. */
	private static final Map<String, String> keys = new HashMap<String, String>();

	private static ContentUriFileSystem contentFs;

	private static NullFileSystem nullFs;

	private ArchiveResolver() {
	}

	/**
	 * The file system serving path. With openArchive, an archive or volume path itself resolves
	 * to the container, so that its entries are listed; without, to the file system holding the
	 * archive file.
	 */
	public static CloudService resolve(String path, boolean openArchive) {
		if (TextUtils.isEmpty(path)) {
			return localFs;
		}
		path = UriUtils.toFilePath(path);
		final String root = findContainer(path, openArchive);
		if (root != null) {
			return openContainer(root);
		}
		return resolveScheme(path);
	}

	public static CloudService resolveNoCreate(String path) {
		return resolve(path, false);
	}

	public static CloudService getProvider(String path) {
		return resolve(path, false);
	}

	/**
	 * The file system already opened for path, or null when none is; a path inside a container
	 * finds the container.
	 */
	public static CloudService lookup(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		path = UriUtils.toFilePath(path);
		final String root = findContainer(path, true);
		synchronized (cache) {
			if (root != null) {
				return cache.get(root);
			}
			if (PathUtils.isLocalPath(path)) {
				return localFs;
			}
			return cache.get(UriUtils.getRootKey(path));
		}
	}

	/**
	 * The path of the archive that path lies in, or null when it lies in none. The archive file
	 * itself lies in none.
	 */
	public static String getArchiveType(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		final String root = findContainer(UriUtils.toFilePath(path), false);
		return root != null && !isVolume(root) ? root : null;
	}

	public static boolean isArchive(String path) {
		return getArchiveType(path) != null;
	}

	/**
	 * True for a path inside an EncFS volume, whose file system searches by itself.
	 */
	public static boolean isQueryRoot(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		final String root = findContainer(UriUtils.toFilePath(path), false);
		return root != null && isVolume(root);
	}

	/**
	 * The path of the EncFS volume that path lies in or is, null when none.
	 */
	public static String extractQueryPath(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		final String root = findContainer(UriUtils.toFilePath(path), true);
		return root != null && isVolume(root) ? root : null;
	}

	/**
	 * True for items in a recycle bin, which keeps them under ".recycle" in each storage.
	 */
	public static boolean isTrash(String path) {
		return !TextUtils.isEmpty(path) && (path.contains("/.recycle/") || path.endsWith("/.recycle"));
	}

	/**
	 * True for web addresses that are read as a stream: http and https URIs with no saved server
	 * behind them.
	 */
	public static boolean isStreamPath(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		final String scheme = UriUtils.getScheme(Uri.parse(path));
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && getProfile(UriUtils.getRootKey(path)) == null;
	}

	/**
	 * Applies a key to the archive or volume at path and keeps it for when the container is opened
	 * again.
	 */
	public static void saveKey(String path, String key) {
		final String root = findContainer(UriUtils.toFilePath(path), true);
		final String at = root != null ? root : path;
		synchronized (keys) {
			keys.put(at, key);
		}
		resolve(at, true).removeItem(key);
	}

	/**
	 * Applies the key just entered for the item at path, before the item is opened.
	 */
	public static void rename(String path, String key) {
		saveKey(path, key);
	}

	/**
	 * Drops the container that path lies in or is, so that it is read again when next used.
	 */
	public static void removeCache(String path) {
		if (TextUtils.isEmpty(path)) {
			return;
		}
		final String root = findContainer(UriUtils.toFilePath(path), true);
		if (root == null) {
			return;
		}
		synchronized (cache) {
			// containers inside the dropped one go with it
			for (Iterator<String> it = cache.keySet().iterator(); it.hasNext();) {
				final String key = it.next();
				if (key.equals(root) || key.startsWith(root + "/")) {
					it.remove();
				}
			}
		}
	}

	/**
	 * Drops the file system of a server or cloud whose settings changed, and the containers read
	 * through it.
	 */
	public static void invalidate(Uri uri) {
		if (uri == null) {
			return;
		}
		final String rootKey = UriUtils.getRootKey(uri.toString());
		synchronized (cache) {
			for (Iterator<String> it = cache.keySet().iterator(); it.hasNext();) {
				final String key = it.next();
				if (!TextUtils.isEmpty(rootKey) && (key.equals(rootKey) || key.startsWith(rootKey + "/"))) {
					it.remove();
				}
			}
		}
	}

	public static void clearCache() {
		synchronized (cache) {
			cache.clear();
		}
	}

	public static String[] getSearchModeNames() {
		final String[] names = new String[searchModes.length];
		for (int i = 0; i < searchModes.length; i++) {
			names[i] = ResourceHelper.getText(searchModes[i]);
		}
		return names;
	}

	/**
	 * The search mode at index in getSearchModeNames. A mode is passed through; anything else is
	 * the first mode, contains.
	 */
	public static int toSearchMode(int index) {
		for (int mode : searchModes) {
			if (mode == index) {
				return mode;
			}
		}
		return index >= 0 && index < searchModes.length ? searchModes[index] : searchModes[0];
	}

	/**
	 * The index of a search mode, which stays the same between builds, so it is what search URIs
	 * carry.
	 */
	public static int modeToIndex(int mode) {
		for (int i = 0; i < searchModes.length; i++) {
			if (searchModes[i] == mode) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * The path of a file of a scheme: the local path for file URIs, otherwise the path put below
	 * the scheme's root.
	 */
	public static String getFileFromUri(int schemeId, Uri rootUri, String path) {
		if (TextUtils.isEmpty(path) || schemeId == 52 || UriUtils.getRootKey(path).length() > 0) {
			return UriUtils.toFilePath(path);
		}
		return UriUtils.getRootKey(rootUri.toString()) + (path.startsWith("/") ? path : "/" + path);
	}

	/**
	 * The path of the deepest archive or volume that path leads into, or null. The last segment
	 * counts only when whole is set. Local folders that only carry an archive extension are no
	 * archives.
	 */
	private static String findContainer(String path, boolean whole) {
		// A content uri is an archive only when registered as one, as the VIEW intent's type says.
		final boolean content = path.startsWith("content://");
		// the server or account part of a path names no archive
		final int min = UriUtils.getRootKey(path).length();
		int end = whole ? path.length() : path.lastIndexOf('/');
		while (end > min) {
			final String prefix = path.substring(0, end);
			final int slash = prefix.lastIndexOf('/');
			final String name = prefix.substring(slash + 1);
			if (slash >= 0 && name.length() > 0 && (content ? archiveTypes.containsKey(prefix) : isContainer(prefix, name))) {
				return prefix;
			}
			end = slash;
		}
		return null;
	}

	private static boolean isContainer(String prefix, String name) {
		if (archiveTypes.containsKey(prefix)) {
			return true;
		}
		final int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return false;
		}
		final String ext = name.substring(dot + 1).toLowerCase(Locale.US);
		final boolean local = PathUtils.isLocalPath(prefix);
		if (volumeExtensions.matcher(ext).matches()) {
			return !local || new File(prefix).isDirectory();
		}
		// Compiled help files are opened as archives too, by the add-on, for the content viewer.
		if (!MediaStoreHelper.archiveExtensions.contains(ext) && !zipExtensions.matcher(ext).matches() && !"chm".equals(ext)) {
			return false;
		}
		return !local || !new File(prefix).isDirectory();
	}

	private static boolean isVolume(String root) {
		return !archiveTypes.containsKey(root) && volumeExtensions.matcher(PathUtils.getFileExtension(root)).matches();
	}

	/**
	 * The archive type to open root as: the one registered for it, else its extension.
	 */
	private static String typeOf(String root) {
		if (archiveTypes.containsKey(root)) {
			final String type = archiveTypes.get(root);
			return type != null ? type : "zip";
		}
		return PathUtils.getFileExtension(root).toLowerCase(Locale.US);
	}

	private static CloudService openContainer(String root) {
		synchronized (cache) {
			CloudService fs = cache.get(root);
			if (fs != null) {
				return fs;
			}
		}
		// The container's own file, or folder, is read through whatever serves its path.
		final CloudService parent = resolve(root, false);
		final String key;
		synchronized (keys) {
			key = keys.get(root);
		}
		final String type = typeOf(root);
		final CloudService fs;
		if (isVolume(root)) {
			fs = new EncFsExplorer(root, parent);
		} else if ("arsc".equals(type)) {
			fs = new ArscArchive(true, root, parent);
		} else if (zipExtensions.matcher(type).matches()) {
			fs = new ArchiveFileSystem(true, root, parent, key);
		} else {
			fs = new ArchiveContainer(root, type, parent, key);
		}
		synchronized (cache) {
			final CloudService known = cache.get(root);
			if (known != null) {
				return known;
			}
			cache.put(root, fs);
		}
		return fs;
	}

	private static CloudService resolveScheme(String path) {
		if (PathUtils.isLocalPath(path)) {
			return localFs;
		}
		if (path.regionMatches(true, 0, "content://", 0, 10)) {
			synchronized (cache) {
				if (contentFs == null) {
					contentFs = new ContentUriFileSystem();
				}
				return contentFs;
			}
		}
		final String rootKey = UriUtils.getRootKey(path);
		synchronized (cache) {
			final CloudService fs = cache.get(rootKey);
			if (fs != null) {
				return fs;
			}
		}
		int schemeId;
		try {
			schemeId = Schemes.getSchemeId(path);
		} catch (RuntimeException e) {
			// a scheme no Scheme is registered for
			schemeId = 53;
		}
		final CloudService fs = createForScheme(schemeId, rootKey, getProfile(rootKey));
		if (fs instanceof NullFileSystem) {
			return fs;
		}
		synchronized (cache) {
			final CloudService known = cache.get(rootKey);
			if (known != null) {
				return known;
			}
			cache.put(rootKey, fs);
		}
		return fs;
	}

	private static UriRecord getProfile(String rootKey) {
		try {
			return AppImpl.serverProfiles != null ? AppImpl.serverProfiles.getProfile(rootKey, 14) : null;
		} catch (Throwable e) {
			DebugLog.logErrorTag("ArchiveResolver", PathUtils.getErrorMessage(e));
			return null;
		}
	}

	private static Charset charsetOf(UriRecord profile) {
		try {
			return Charset.forName(profile != null ? profile.getEncoding() : "UTF-8");
		} catch (Exception e) {
			return Charset.forName("UTF-8");
		}
	}

	private static boolean isTrue(UriRecord profile, String key) {
		return profile != null && profile.isPropertyTrue(key);
	}

	private static String valueOf(UriRecord profile, String key) {
		return profile != null ? profile.getProperties().getProperty(key) : null;
	}

	/**
	 * A new file system for the server or cloud at rootKey, set up from its saved profile. Web
	 * addresses with no saved server are read as plain streams; schemes with no file system get
	 * the empty one.
	 */
	private static CloudService createForScheme(int schemeId, String rootKey, UriRecord profile) {
		final Charset charset = charsetOf(profile);
		final boolean trust = isTrue(profile, "trust");
		final boolean keepAlive = isTrue(profile, "keep_alive");
		final String proxy = profile != null ? profile.getProxy() : null;
		final String userAgent = valueOf(profile, "user_agent");
		final boolean thumbnails = isTrue(profile, "thumbnail");
		switch (schemeId) {
			case 0:
			case 1:
			case 2:
				return new FtpFileSystem(rootKey, thumbnails);
			case 3:
			case 4:
				return new SftpFileSystem(schemeId == 4 || isTrue(profile, "scp"), rootKey, thumbnails);
			case 5:
				return new SmbFileSystem(rootKey, profile != null ? charset : null, false, isTrue(profile, "system_files"),
						isTrue(profile, "smb1"));
			case 7:
				return new BluetoothFileSystem();
			case 12:
			case 13:
				if (profile == null) {
					return new LocalCloudService(charset);
				}
				// a saved server behind a web address is a WebDAV server
			case 8:
			case 9:
			case 10:
			case 11:
				final HttpOptionsProvider dav = new HttpOptionsProvider(thumbnails, charset, trust, proxy, keepAlive, userAgent);
				try {
					// the saved server's user and password answer its challenges
					if (profile != null) {
						dav.getSettings().login(rootKey, profile.kind, profile.label);
					}
				} catch (Exception e) {
					DebugLog.logErrorTag("ArchiveResolver", PathUtils.getErrorMessage(e));
				}
				return dav;
			case 14:
				return new DirectLinkFileSystem(charset, trust, proxy, keepAlive, userAgent);
			case 15:
				return new ShortUrlFileSystem(charset, trust, proxy, keepAlive, userAgent);
			case 16:
				return new GoogleDriveAuthClient(charset, trust, proxy, keepAlive, String.valueOf(isTrue(profile, "external_login")));
			case 17:
				return new NetExplorer(new OneDriveFileSystem("YOUR_CLIENT_ID", charset, trust, proxy, keepAlive, userAgent));
			case 18:
				return new NetExplorer(new OneDriveBusinessFileSystem("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", charset, trust, proxy, keepAlive,
						userAgent, false, "https://app.example/callback/"));
			case 19:
				return new SmbConfigProvider(charset, trust, proxy, keepAlive, userAgent);
			case 20:
				return new NetExplorer(new MegaStorage("YOUR_APP_KEY", charset, trust, proxy, keepAlive, userAgent));
			case 21:
				return new PlainTextFileSystem(charset, trust, proxy, keepAlive, userAgent);
			case 23:
				return new NetExplorer(new MediaFireCloud("YOUR_APP_ID", "YOUR_APP_KEY", charset, trust, proxy, keepAlive, userAgent));
			case 24:
				return new BoxAuthClient(charset, trust, proxy, keepAlive, userAgent);
			case 25:
				return new DropboxAuthClient(charset, trust, proxy, keepAlive, userAgent);
			case 26:
				return new MegaAuthClient(charset, trust, proxy, keepAlive, userAgent);
			case 27:
				return new ApiKeyFileSystem(charset, trust, proxy, keepAlive, userAgent);
			case 28:
				return new CharsetKeyedProvider(charset, trust, proxy, keepAlive, userAgent);
			case 31:
				return new HubicAuthClient(charset, trust, proxy, keepAlive, userAgent);
			case 32:
				return new NetExplorer(new MeoCloud("YOUR_APP_KEY", "YOUR_APP_SECRET", charset, trust, proxy, keepAlive, userAgent));
			case 33:
				return new OneDriveAuthClient(charset, trust, proxy, keepAlive, userAgent);
			case 35:
				return new CharsetKeyedProviderB(charset, trust, proxy, keepAlive, userAgent);
			case 36:
				return new AmazonAuthClient(charset, trust, proxy, keepAlive, userAgent);
			case 37:
				return new NetExplorer(new PCloudFileSystem("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", charset, trust, proxy, keepAlive,
						userAgent));
			case 39:
				return new MailRuAuthClient(charset, trust, proxy, keepAlive, userAgent);
			case 49:
				return new UsbFileProvider(rootKey);
			case 52:
				return localFs;
			default:
				synchronized (cache) {
					if (nullFs == null) {
						nullFs = new NullFileSystem();
					}
					return nullFs;
				}
		}
	}
}
