package com.fenbemex.provider;

import android.text.TextUtils;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;

import com.fenbemex.ProgressListener;
import com.fenbemex.addons.Archive;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.fileinfo.StreamChunker.StreamChunk;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/**
 * Read-only file system of an archive that the archive addon opens (7z, rar, tar and the other
 * formats that are no zip). The addon reads the archive, and any further volumes, through the
 * file system holding it, and gives each item's properties by index.
 */
public final class ArchiveContainer extends AbstractFileSystem {

	// Item property ids of the addon's archive interface.
	private static final int PROP_PATH = 3;
	private static final int PROP_IS_DIR = 6;
	private static final int PROP_SIZE = 7;
	private static final int PROP_MODIFIED = 12;
	private static final int PROP_ENCRYPTED = 15;

	/** One item of the archive, by its index in the archive and its path inside it. */
	public static final class ArchiveItem {
		final int index;
		final String path;
		final boolean directory;
		final long size;
		final long modified;
		final boolean encrypted;

		ArchiveItem(int index, String path, boolean directory, long size, long modified, boolean encrypted) {
			this.index = index;
			this.path = path;
			this.directory = directory;
			this.size = size;
			this.modified = modified;
			this.encrypted = encrypted;
		}
	}

	public final String rootPath;
	private final String type;
	final CloudService parent;
	private String key;
	private Archive archive;
	private Object handle;
	private List<ArchiveItem> items;

	ArchiveContainer(String rootPath, String type, CloudService parent, String key) {
		this.rootPath = rootPath;
		this.type = resolveType(type);
		this.parent = parent;
		this.key = key;
	}

	/**
	 * The type the addon opens an archive of the given extension as.
	 */
	public static String resolveType(String ext) {
		final String type = ext != null ? ext.toLowerCase(Locale.US) : "";
		return "cbr".equals(type) ? "rar" : type;
	}

	private static long toLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		return 0;
	}

	/**
	 * Opens the archive on first use and reads its items, asking the addon for one index after
	 * the other until it has no item there.
	 */
	private synchronized List<ArchiveItem> getItems() {
		if (items != null) {
			return items;
		}
		try {
			if (archive == null) {
				archive = new Archive();
			}
			handle = archive.openArchive(type, key, rootPath, new ArchiveOpenListener(this, FileInfo.create(parent, rootPath, false)));
			final List<ArchiveItem> list = new ArrayList<ArchiveItem>();
			for (int i = 0;; i++) {
				final Object path;
				try {
					path = archive.getProperty(handle, i, PROP_PATH);
				} catch (Throwable e) {
					break;
				}
				if (path == null) {
					break;
				}
				final String entryPath = path.toString().replace('\\', '/');
				// Items that would climb out of the archive's folder are left out, as zips skip them.
				if (("/" + entryPath + "/").contains("/../")) {
					continue;
				}
				list.add(new ArchiveItem(i, entryPath.startsWith("/") ? entryPath.substring(1) : entryPath,
						Boolean.TRUE.equals(archive.getProperty(handle, i, PROP_IS_DIR)), toLong(archive.getProperty(handle, i, PROP_SIZE)),
						toLong(archive.getProperty(handle, i, PROP_MODIFIED)), Boolean.TRUE.equals(archive.getProperty(handle, i, PROP_ENCRYPTED))));
			}
			items = list;
			return items;
		} catch (Throwable t) {
			// The add-on is looked for again next time: it may be installed by then.
			archive = null;
			throw sneakyThrow(t);
		}
	}

	/**
	 * The path inside the archive, "" for the archive itself.
	 */
	private String toEntryPath(String path) {
		if (path.length() <= rootPath.length()) {
			return "";
		}
		return path.substring(rootPath.length() + 1);
	}

	private ArchiveItem findEntry(String entryPath) {
		for (ArchiveItem item : getItems()) {
			if (item.path.equals(entryPath)) {
				return item;
			}
		}
		return null;
	}

	private FileInfo toFileInfo(String path, ArchiveItem item) {
		final FileInfo info = FileInfo.create(this, path, item.directory);
		info.setSize(item.modified);
		if (!info.remote) {
			info.extraSize = item.size;
		}
		info.encrypted = item.encrypted;
		return info;
	}

	/**
	 * Lists the folder at path; folders that only show up in the paths of deeper items are listed
	 * too.
	 */
	@Override
	public FileInfo findItem(String path, ItemFilter filter) {
		final String ePath = toEntryPath(path);
		final String prefix = ePath.length() > 0 ? ePath + "/" : "";
		final Set<String> seen = new HashSet<String>();
		final Thread thread = Thread.currentThread();
		for (ArchiveItem item : getItems()) {
			if (thread.isInterrupted()) {
				return null;
			}
			if (!item.path.startsWith(prefix) || item.path.length() == prefix.length()) {
				continue;
			}
			final String rest = item.path.substring(prefix.length());
			final int slash = rest.indexOf('/');
			final String name = slash < 0 ? rest : rest.substring(0, slash);
			if (!seen.add(name)) {
				continue;
			}
			final boolean dir = slash >= 0 || item.directory;
			if (filter.accept() && !filter.acceptName(name, dir)) {
				continue;
			}
			final String childPath = AppUtils.joinPath(path, name);
			final FileInfo info = slash < 0 ? toFileInfo(childPath, item) : FileInfo.create(this, childPath, true);
			if (filter.acceptItem(info)) {
				return info;
			}
		}
		return null;
	}

	@Override
	public FileInfo getFileInfo(String path) {
		final String ePath = toEntryPath(path);
		if (ePath.length() == 0) {
			return FileInfo.create(this, rootPath, true);
		}
		final ArchiveItem item = findEntry(ePath);
		if (item != null) {
			return toFileInfo(path, item);
		}
		for (ArchiveItem i : getItems()) {
			if (i.path.startsWith(ePath + "/")) {
				return FileInfo.create(this, path, true);
			}
		}
		return null;
	}

	@Override
	public InputStream openStream(FileInfo f, long offset) {
		try {
			final ArchiveItem item = findEntry(toEntryPath(f.path));
			return item != null ? archive.getStream(handle, item.index, offset, key) : null;
		} catch (Throwable e) {
			DebugLog.logErrorText(PathUtils.describeError(e));
			return null;
		}
	}

	@Override
	public InputStream openThumbnail(String path) {
		return openStream(FileInfo.create(this, path, false), 0);
	}

	/**
	 * The item's content to copy out of the archive: each chunk reads it from its start.
	 */
	public final StreamChunker itemSource(FileInfo f) {
		return StreamChunker.of(new ArchiveStreamSource(this, findEntry(toEntryPath(f.path))));
	}

	/**
	 * A chunk reading the item from its start; null when it cannot be opened.
	 */
	final StreamChunk createStreamHandle(ArchiveItem item) {
		try {
			return StreamChunker.newChunk(archive.getStream(handle, item.index, 0, key), item.size, item.modified);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Sets the key the archive is read with; the archive is opened again with it.
	 */
	@Override
	public synchronized void removeItem(String key) {
		this.key = key;
		if (archive != null && handle != null) {
			archive.close2(handle);
		}
		handle = null;
		items = null;
	}

	@Override
	public String getAuthToken() {
		return key;
	}

	/**
	 * For the archive itself, whether it holds encrypted items; for an item, whether it is
	 * encrypted.
	 */
	@Override
	public boolean exists(String path) {
		final String ePath = toEntryPath(path);
		for (ArchiveItem item : getItems()) {
			if (item.encrypted && (ePath.length() == 0 || item.path.equals(ePath))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDisplayName() {
		return rootPath;
	}

	@Override
	public String getRootPath() {
		return rootPath;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public String getParentPath(String path) {
		return path;
	}

	@Override
	public int getMaxParallelUploads() {
		return 64 << 10;
	}

	@Override
	public boolean isReady() {
		return !TextUtils.isEmpty(rootPath);
	}

	@Override
	public FileInfo createFolder(FileInfo parent, String name) {
		throw notSupported();
	}

	@Override
	public FileInfo fetchItemWithRetries(String path, ProgressListener listener, int mode) {
		throw notSupported();
	}

	@Override
	public FileInfo renameItem(FileInfo item, String to, ProgressListener listener) {
		throw notSupported();
	}

	@Override
	public FileInfo uploadChunk(StreamChunker content, long size, String path, ProgressListener listener, Properties properties,
			boolean isEnding) {
		throw notSupported();
	}

	@Override
	public boolean refreshItem(FileInfo item, int mode, ProgressListener listener, boolean keep) {
		throw notSupported();
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
