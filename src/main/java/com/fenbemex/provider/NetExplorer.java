package com.fenbemex.provider;

import android.text.TextUtils;

import app.util.AppUtils;
import app.util.UriUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.ProgressListener;
import com.fenbemex.UriRecord;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.http.CloudProvider;
import com.fenbemex.http.HttpBase;
import com.fenbemex.http.HttpResponse2;
import com.fenbemex.scanner.FileScanner;
import com.fenbemex.test.R;

import errors.AuthException;
import errors.AuthException2;
import errors.CloudException;
import errors.CryptoException;
import errors.DecodeException;
import errors.FileException;

import transport.ParseException2;
import transport.TransportException;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * File system of a server or cloud. Cloud file systems hand every operation to their HTTP client,
 * addressing items by the id the cloud gave them (kept as their query; the client keeps the ids
 * of the folders it listed by their paths) or, where a subclass says so, by their paths; the
 * client first signs in with what the storage's record keeps. Server file systems (FTP, SFTP,
 * SMB, USB, Bluetooth) and content URIs override the operations with their own.
 */
public class NetExplorer extends AbstractFileSystem {

	/** The cloud's client; null for the file systems that do their own transfers. */
	protected HttpBase client;

	/** Set once the client has signed in with what the storage's record keeps. */
	private volatile boolean signedIn;

	NetExplorer() {
	}

	NetExplorer(HttpBase client) {
		this.client = client;
	}

	/**
	 * Runs one operation of this file system on a worker thread, for calls made on the main
	 * thread. The first parameter picks the operation, the others are its arguments: 0 openStream,
	 * 1 getFileInfo, 2 findItem, 3 getCacheEntry, 4 supportsRange, 5 isAvailable, 6 checkStatus, 7
	 * authorize, 8 updateSize.
	 */
	final class NetTask extends android.a.c.c.a_2<Object, Void, Object> {

		@Override
		protected final Object a(Object... params) {
			try {
				switch ((Integer) params[0]) {
					case 0:
						return openStream((FileInfo) params[1], (Long) params[2]);
					case 1:
						return getFileInfo((String) params[1]);
					case 2:
						return findItem((String) params[1], (ItemFilter) params[2]);
					case 3:
						return getCacheEntry((String) params[1]);
					case 4:
						return supportsRange((String) params[1], (Integer) params[2], (Boolean) params[3]);
					case 5:
						return isAvailable((String) params[1], (Integer) params[2], (Boolean) params[3]);
					case 6:
						return checkStatus((String) params[1], (Integer) params[2], (Boolean) params[3]);
					case 7:
						return authorize((String) params[1], (String) params[2]);
					case 8:
						return updateSize((FileInfo) params[1], (Long) params[2], (Boolean) params[3]);
					default:
						throw new IllegalArgumentException("NetTask " + params[0]);
				}
			} catch (Throwable t) {
				throw sneakyThrow(t);
			}
		}
	}

	/**
	 * Signs the client in, once, with what the record of the storage at path keeps: the key and
	 * secret that the web sign-in gave, or the user name and password typed. With none the client
	 * refuses (AuthException2), and the browse screen asks the user to log in.
	 */
	final void login(String path) throws Exception {
		if (client == null || signedIn) {
			return;
		}
		final String root = UriUtils.getRootKey(path);
		final UriRecord record = AppImpl.serverProfiles != null ? AppImpl.serverProfiles.getProfile(root, 14) : null;
		client.login(root, record != null ? record.kind : null, record != null ? record.label : null);
		signedIn = true;
	}

	/**
	 * The item as the client takes it: the id the cloud gave it, else its path on the server.
	 */
	public String getRemotePath(FileInfo item) {
		return TextUtils.isEmpty(item.query) || "0".equals(item.query) ? UriUtils.toRemotePath(item.path) : item.query;
	}

	/**
	 * The id the cloud gave the item, kept as its query; its remote path when it has none.
	 */
	public String getFileId(FileInfo item) {
		return TextUtils.isEmpty(item.query) || "0".equals(item.query) ? getRemotePath(item) : item.query;
	}

	/**
	 * The folder at path as the client takes it: the id the cloud gave it, which the client keeps
	 * for the folders it listed (and the root from the start), else its path on the server.
	 */
	@Override
	public String getParentPath(String path) {
		try {
			final String remote = UriUtils.toRemotePath(path);
			final FileInfoBase entry = client.findEntry(remote);
			return entry == null || TextUtils.isEmpty(entry.getQuery()) && !"/".equals(remote) ? remote : entry.getQuery();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	final FileInfo findItemByInfo(String path, FileInfoBase entry) {
		final FileInfo fi = FileInfo.create(this, path, entry.getQuery(), entry.isRemote());
		// setSize takes the modification time; the length is the extra size
		fi.setSize(entry.getSize());
		fi.extraSize = entry.getExtraSize();
		fi.subtitle = entry.getSubtitle() != null ? entry.getSubtitle() : "";
		fi.detail = entry.getDetail() != null ? entry.getDetail() : "";
		if (!TextUtils.isEmpty(entry.getDescription())) {
			fi.setDescription(entry.getDescription());
		}
		return fi;
	}

	@Override
	public FileInfo getFileInfo(String path) throws FileException, DecodeException, IOException, InterruptedException, NoSuchMethodException,
			ExecutionException {
		try {
			if (client == null) {
				// the servers list the parent themselves
				return super.getFileInfo(path);
			}
			if (AppUtils.isMainThread()) {
				return (FileInfo) android.a.c.c.c_2.a(new NetTask(), 1, path).e.get();
			}
			login(path);
			// folders are known to the client; a file is looked up in its folder
			final String remote = UriUtils.toRemotePath(path);
			final FileInfoBase entry = client.findEntry(remote);
			if ("/".equals(remote)) {
				return FileInfo.create(this, path, entry != null ? entry.getQuery() : "", true);
			}
			if (entry != null) {
				return findItemByInfo(path, entry);
			}
			final String name = app.util.PathUtils.getFileName(path);
			return findItem(AppUtils.getParentPath(path), new ItemFilter() {
				@Override
				public boolean accept() {
					return true;
				}

				@Override
				public boolean acceptName(String n, boolean dir) {
					return name.equals(n);
				}

				@Override
				public boolean acceptItem(FileInfo item) {
					return true;
				}
			});
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Lists the folder at path and returns the first child the filter accepts.
	 */
	@Override
	public FileInfo findItem(String path, ItemFilter filter) {
		try {
			if (AppUtils.isMainThread()) {
				return (FileInfo) android.a.c.c.c_2.a(new NetTask(), 2, path, filter).e.get();
			}
			login(path);
			final Thread thread = Thread.currentThread();
			final List<FileInfoBase> entries = client.listFolder(getParentPath(path));
			if (entries == null) {
				return null;
			}
			for (FileInfoBase entry : entries) {
				if (thread.isInterrupted()) {
					return null;
				}
				if (filter.accept() && !filter.acceptName(entry.getName(), entry.isRemote())) {
					continue;
				}
				// the client keeps the folders by their paths, for the operations inside them
				client.putEntry(AppUtils.joinPath(UriUtils.toRemotePath(path), entry.getName()), entry);
				final FileInfo fi = findItemByInfo(AppUtils.joinPath(path, entry.getName()), entry);
				if (filter.acceptItem(fi)) {
					return fi;
				}
			}
			return null;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public InputStream openStream(FileInfo item, long offset) {
		try {
			if (AppUtils.isMainThread()) {
				return (InputStream) android.a.c.c.c_2.a(new NetTask(), 0, item, offset).e.get();
			}
			login(item.path);
			final HttpResponse2 response = client.download(getRemotePath(item), offset);
			return response != null ? response.getStream() : null;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public InputStream openThumbnail(String path) {
		try {
			login(path);
		} catch (Throwable t) {
			return null;
		}
		return supportsThumbnails() ? client.getMetadata(getParentPath(path)) : null;
	}

	/**
	 * Creates the folder at path.
	 */
	@Override
	public FileInfo fetchItemWithRetries(String path, ProgressListener listener, int mode) throws Exception {
		login(path);
		final String parent = AppUtils.getParentPath(path);
		final FileInfoBase entry = client.getItem(getParentPath(parent), app.util.PathUtils.getFileName(path));
		client.removeEntries(UriUtils.toRemotePath(path));
		final FileInfo fi = entry != null ? findItemByInfo(path, entry) : getFileInfo(path);
		if (fi != null && listener != null) {
			listener.onProgressPath(fi.path, true);
			listener.onProgressFi(fi);
		}
		return fi;
	}

	/**
	 * Gives the item the new name in its folder.
	 */
	@Override
	public FileInfo createFolder(FileInfo item, String name) throws Exception {
		login(item.path);
		final String path = AppUtils.joinPath(AppUtils.getParentPath(item.path), name);
		final FileInfoBase entry = client.getAttributes(getRemotePath(item), name, item.remote);
		client.renamePrefix(UriUtils.toRemotePath(item.path), UriUtils.toRemotePath(path));
		if (entry != null) {
			return findItemByInfo(path, entry);
		}
		final FileInfo renamed = item.copy();
		return renamed.init(this, path, item.query);
	}

	/**
	 * Moves the item to dest, the new path of the item.
	 */
	@Override
	public FileInfo renameItem(FileInfo item, String dest, ProgressListener listener) throws com.jcraft.jsch.JSchException, CloudException,
			CryptoException, DecodeException, AuthException2, AuthException, TransportException, IOException, NoSuchMethodException,
			JSONException {
		try {
			login(item.path);
			final FileInfoBase entry = client.getItemChecked(getRemotePath(item), getParentPath(AppUtils.getParentPath(dest)), item.remote);
			client.renamePrefix(UriUtils.toRemotePath(item.path), UriUtils.toRemotePath(dest));
			if (entry != null) {
				return findItemByInfo(dest, entry);
			}
			final FileInfo moved = item.copy();
			return moved.init(this, dest, item.query);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Deletes the item; with the last argument set nothing is deleted.
	 */
	@Override
	public boolean refreshItem(FileInfo item, int mode, ProgressListener listener, boolean keep) throws com.jcraft.jsch.JSchException,
			CryptoException, DecodeException, AuthException2, ParseException2, ProtocolException, AuthException, TransportException,
			IOException, NoSuchMethodException, JSONException {
		if (keep) {
			return false;
		}
		try {
			login(item.path);
			client.refresh(getFileId(item), item.remote, true);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
		client.removeEntries(UriUtils.toRemotePath(item.path));
		return true;
	}

	/**
	 * Uploads the content to path, a chunk at a time from offset; the client writes the file
	 * into its folder.
	 */
	@Override
	public FileInfo uploadChunk(StreamChunker content, long offset, String path, ProgressListener listener, Properties properties,
			boolean isEnding) {
		try {
			login(path);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
		final FileInfoBase entry = client.upload(getParentPath(AppUtils.getParentPath(path)), app.util.PathUtils.getFileName(path),
				content, true, listener);
		if (entry == null) {
			return getItemMetadata(path);
		}
		return findItemByInfo(path, entry);
	}

	@Override
	public String getDownloadUrl(FileInfo item, boolean link) throws Exception {
		login(item.path);
		return client.readText(link ? getRemotePath(item) : getFileId(item), link, item.remote);
	}

	@Override
	public int getMaxParallelUploads() {
		return 256 * 1024;
	}

	@Override
	public boolean isAuthenticated() {
		return client == null || client.isLoggedIn();
	}

	@Override
	public CloudProvider getSettings() {
		return client;
	}

	@Override
	public boolean supportsIds() {
		return client != null;
	}

	@Override
	public void refreshToken() {
		if (client != null) {
			client.clearEntries();
		}
	}

	@Override
	public String getDisplayName() {
		return client != null ? client.getAccountName() : super.getDisplayName();
	}

	/**
	 * Asks the cloud for the items below the given folders whose names match the query, and hands
	 * those within the size limits to the listener.
	 */
	public void search(List<FileInfo> paths, String query, String term, boolean directSearch, int matchingStrategy, long maxSize,
			long minSize, long minExtra, long maxExtra, boolean matchContent, boolean searchArchives, ItemListener listener) {
		try {
			final Matcher matcher = matchingStrategy == R.string.regex && !TextUtils.isEmpty(query)
					? Pattern.compile(query, Pattern.CASE_INSENSITIVE).matcher("") : null;
			final Thread thread = Thread.currentThread();
			for (FileInfo root : paths) {
				login(root.path);
				final List<FileInfoBase> entries = client.listEntries(getParentPath(root.path), query);
				if (entries == null) {
					continue;
				}
				for (FileInfoBase entry : entries) {
					if (thread.isInterrupted()) {
						return;
					}
					final FileInfo fi = findItemByInfo(AppUtils.joinPath(root.path, entry.getName()), entry);
					if (!FileScanner.matchesQuery(fi.getName(), query, matcher, matchingStrategy, fi)) {
						continue;
					}
					// a size of 0 is unknown and passes; a maximum of 0 is no limit
					if (maxSize > 0 && fi.size > 0 && fi.size > maxSize || fi.size > 0 && fi.size < minSize) {
						continue;
					}
					if (maxExtra > 0 && fi.extraSize > maxExtra || fi.extraSize < minExtra) {
						continue;
					}
					listener.onItem(fi);
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
