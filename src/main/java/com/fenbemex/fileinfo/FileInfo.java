/*
 * Holds one file-system entry as a mutable record: its path, name, category, size, flags and
 * cached display strings, together with the CloudService that owns it. The static create methods
 * build an instance and run init, which normalizes the path, derives name, extension and category,
 * then calls setQuery to compute hashKey. hashKey drives equals, hashCode and compareTo, so two
 * records with the same path, query and remote flag are equal. Operations such as delete,
 * openStream, listChildren and reload are forwarded to provider, so each needs provider set.
 * Several getters cache derived strings lazily, and init clears most of those caches.
 */
package com.fenbemex.fileinfo;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.HashUtils;
import app.util.MimeTypes;
import app.util.PathUtils;
import app.util.UriUtils;

import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.ProgressListener;
import com.fenbemex.fileio.MiRandomAccessFile;
import com.fenbemex.provider.AbstractFileSystem;
import com.fenbemex.provider.CloudService;
import com.fenbemex.resources.MediaStoreHelper;
import com.fenbemex.resources.RecycleHelper;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.RootHelper;
import com.fenbemex.resources.Storages;
import com.fenbemex.scanner.FileScanner;
import com.fenbemex.test.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FileInfo extends FileInfoBase implements Cloneable, Comparable<FileInfo> {
	/**
	 * hashKey is the hash of the path, plus the query unless the query is "0"; setQuery sets it
	 * and it serves as the identity of the entry.
	 */
	public int hashKey, type, bufferSize, blockSize, readBufferSize, writeBufferSize;
	public boolean visible = true, readable = true, writable = true, directory, executable,
			checked, remote, scanned, symlink, encrypted, bookmarked;
	public long size, extraSize, cacheTime;
	public AtomicBoolean busy;
	/** The storage the item lies on, where known. */
	public String rootPath;
	/**
	 * An empty aliasPath means no alias, and a query of "0" means no query.
	 */
	public String aliasPath = "", mimeCache, fileName, extension, path, customName, tag,
			query = "0", subtitle="", detail="", description="";
	public FileScanner.SearchOptions sortOrder;
	public RootHelper.FileOwnership shareInfo;
	public CloudService provider;
	public Point dimensions;
	public boolean hiddenFlag;
	public Uri docUri;

	private Uri uri;
	/**
	 * When present, getLabel in detailed mode formats its batchTime in place of size.
	 */
	public RecycleHelper.RecycleItem fri;
	private String note = "", parentPath, displayPath;
	/**
	 * These are the options nameCache was last built with, so a change in either one forces a
	 * rebuild.
	 */
	private boolean lastShowHidden, lastShowExt;
	private String lowerName, nameCache;

	/**
	 * Each stays null until it is first read or set, and null means the database has not been
	 * consulted yet.
	 */
	private AtomicBoolean favorite, pinned;

	/**
	 * Only the create methods call this, and every field keeps its default until init runs.
	 */
	private FileInfo(boolean remote) {
		this.remote = remote;
	}

	public static FileInfo create(CloudService p, String path, boolean remote) {
		return create(p, path, "", remote);
	}

	public static FileInfo create(
			CloudService provider, String fullpath, String query, boolean remote) {
		FileInfo f = new FileInfo(remote);
		// A null fullpath skips init, so the result has a null path and fileName and a hashKey of
		// 0.
		return fullpath != null ? f.init(provider, fullpath, query) : f;
	}

	// The same as create, under the names some callers use.

	public static FileInfo createForPath(CloudService p, String path, boolean remote) {
		return create(p, path, remote);
	}

	public static FileInfo fromPath(CloudService p, String path, boolean remote) {
		return create(p, path, remote);
	}

	public static FileInfo createInfo(CloudService p, String path, boolean remote) {
		return create(p, path, remote);
	}

	public static FileInfo createFromFs(CloudService p, String path, boolean remote) {
		return create(p, path, remote);
	}

	public static FileInfo createFromPath(CloudService p, String path, boolean remote) {
		return create(p, path, remote);
	}

	/**
	 * This static overload differs from the instance init, which takes a String query and fills in
	 * the fields.
	 */
	public static FileInfo init(CloudService p, String path, boolean remote) {
		return create(p, path, remote);
	}

	public boolean deleteRecursively() {
		try {
			return provider.isWritable(this);
		} catch (Throwable th) {
			DebugLog.logErrorTag("FileInfo >> Delete Recursively", PathUtils.describeError(th));
		}
		return false;
	}

	/**
	 * Any Throwable from the provider, including one from a null provider, is logged and turned
	 * into false.
	 */
	public boolean delete() {
		try {
			return provider.removeEntry(this, 0, null, false);
		} catch (Throwable th) {
			DebugLog.logErrorTag("FileInfo >> Delete", PathUtils.describeError(th));
		}
		return false;
	}

	public FileInfo getParent() {
		return provider.getItemMetadata(path);
	}

	public FileInfo findItem(CloudService.ItemFilter itemfilter) {
		return provider.findItem(path, itemfilter);
	}

	public FileInfo listSorted(CloudService.ItemFilter itemfilter) {
		return findItem(itemfilter);
	}

	/**
	 * Re-initializes with query "0", so the hash covers the path alone.
	 */
	public FileInfo initQuery(CloudService p, String fullpath) {
		return init(p, fullpath, "0");
	}

	public FileInfo init(CloudService provider, String fullpath, String query) {
		this.provider = provider;
		this.subtitle = "";
		this.detail = "";
		this.note = "";
		this.mimeCache = null;
		this.parentPath = null;
		this.customName = null;
		this.lowerName = null;
		this.displayPath = null;
		// Root "/" keeps its slash and takes the localized root label as its name. Any other path
		// loses one trailing slash, e.g. "/sdcard/Music/" becomes "/sdcard/Music". fullpath must
		// be non-empty, since its last character is read.
		final boolean shouldTrailingSlash = "/".equals(fullpath);
		if (!shouldTrailingSlash && fullpath.charAt(fullpath.length() - 1) == '/') {
			fullpath = fullpath.substring(0, fullpath.length() - 1);
		}
		this.path = fullpath;
		this.uri = null;
		fileName = shouldTrailingSlash ? ResourceHelper.getText(R.string.root)
				: PathUtils.getFileName(fullpath);
		// Remote entries skip extension parsing and get a fixed type value, so getMimeType later
		// looks up an empty extension for them.
		extension = remote ? "" : PathUtils.getExtension(fileName);
		type = remote ? 1048576 : MediaStoreHelper.categoryForExtension(extension);
		directory = PathUtils.isLocalPath(fullpath);
		symlink = Storages.isLocalOrLegacyNetwork(fullpath);
		// This must run after path is assigned, because the hash includes the path.
		setQuery(query);
		docUri = null;
		return this;
	}

	public File toFile(ProgressListener pl) throws InterruptedException {
		// hashKey and size are added as numbers before the text is joined, e.g. hashKey 100, size
		// 20 and name "a.txt" give "120/a.txt".
		return AbstractFileSystem.downloadFile(this, hashKey + size + "/" + getName(), true, pl);
	}

	public File toFileWithSuffix(String predicate, ProgressListener pl) {
		String ext = extension;
		// The suffix is everything from the first dot of fileName, e.g. "a.tar.gz" gives
		// ".tar.gz", and it stays empty when there is no extension.
		if (!TextUtils.isEmpty(ext)) {
			ext = fileName.substring(fileName.indexOf('.'));
		}
		// Here the numbers are joined as text, not added: predicate "thumb", hashKey 100 and size
		// 20 give "thumb-10020.tar.gz", and a null predicate gives "10020.tar.gz".
		return AbstractFileSystem
				.downloadFile(this, (predicate != null ? predicate + "-" : "") + hashKey + size + ext, false,
						pl);
	}

	public final String getQuery() {
		return query;
	}

	public String getLabel(boolean showHidden, boolean showExt, boolean detailed) {
		// Only showHidden and showExt are compared with the last call; setSize clears the cache so
		// the next call rebuilds it.
		if (nameCache == null || lastShowHidden != showHidden || lastShowExt != showExt) {
			lastShowHidden = showHidden;
			lastShowExt = showExt;
			long size = this.size;
			if (detailed && fri != null)
				size = fri.batchTime;
			nameCache = ResourceHelper.formatDateTimeOptional(size, showHidden, showExt);
		}
		return nameCache;
	}

	public void setSize(long size) {
		this.size = size;
		nameCache = null;
	}

	public void setQuery(String query) {
		// A null or empty query becomes "0". The hash input is then the path alone, otherwise path
		// + "?" + query, e.g. "/a/b?x", and the bookmark flag is re-read for the new key.
		this.query = !TextUtils.isEmpty(query) ? query : "0";
		hashKey = HashUtils.javaHash(path + ("0".equals(this.query) ? "" : "?" + query));
		bookmarked = AppImpl.settings.isBookmarked(hashKey);
	}

	public void setShareInfo(String permissions, String owner, String group) {
		shareInfo = new RootHelper.FileOwnership(permissions, owner, group);
	}

	public void setFavorite(boolean favorite) {
		// Setting the value before any isFavorite call creates the holder, so isFavorite then
		// skips the database lookup for this instance.
		if (this.favorite == null)
			this.favorite = new AtomicBoolean();
		this.favorite.set(favorite);
	}

	public void setPermissions(boolean readable, boolean writable) {
		this.readable = readable;
		this.writable = writable;
	}

	public InputStream openStream(long start) {
		return provider.openStream(this, start);
	}

	@Override
	public String getName() {
		// customName overrides fileName wherever getName is used, including getLowerName,
		// getBaseName and toFile.
		if (customName != null) return customName;
		return fileName;
	}

	public void setDescription(String value) {
		description = value == null ? "" : value;
	}

	public void setPinned(boolean pinned) {
		if (this.pinned == null)
			this.pinned = new AtomicBoolean();
		this.pinned.set(pinned);
	}

	public MiRandomAccessFile openEntry(String mode) throws IOException {
		return new MiRandomAccessFile(this, mode);
	}

	/**
	 * Clears scan results; dimensions and cacheTime survive only when the keepMediaInfo setting is
	 * on and retainInfo is false.
	 */
	public void reset(boolean retainInfo) {
		scanned = false;
		type = 1048576;
		bufferSize = 1048576;
		description = "";
		extraSize = 0;
		if (!AppImpl.settings.keepMediaInfo() || retainInfo) {
			dimensions = null;
			cacheTime = 0;
		}
	}

	public boolean isRemote() {
		return remote;
	}

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public int compareTo(FileInfo p) {
		// Orders by hash key.
		return Integer.compare(hashKey, p.hashKey);
	}

	@Override
	public boolean equals(Object o) {
		// Both remote and hashKey must match. hashCode uses hashKey alone, which stays consistent
		// because equal objects share hashKey.
		if (o != null && o instanceof FileInfo) {
			final FileInfo other = (FileInfo) o;
			return other.remote == this.remote && other.hashKey == this.hashKey;
		}
		return false;
	}

	@Override
	public AtomicBoolean getBusy() {
		return busy;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getSubtitle() {
		return subtitle;
	}

	@Override
	public int hashCode() {
		return hashKey;
	}

	@Override
	public String getDetail() {
		return detail;
	}

	@Override
	public long getSize() {
		return size;
	}

	public OutputStream openOutputStream(boolean append) {
		return provider.openOutputStream(path, append);
	}

	@Override
	public final long getExtraSize() {
		return extraSize;
	}

	public final String getLowerName() {
		// This is computed once from getName, so customName counts, and only init clears it.
		if (lowerName == null) {
			lowerName = getName().toLowerCase();
		}
		return lowerName;
	}

	public String getPath() {
		return path;
	}

	public Uri getUri() {
		if (uri == null) {
			uri = UriUtils.toUri(path);
		}
		return uri;
	}

	public boolean isFavorite() {
		if (favorite == null) {
			// The database flag for path is read on the first call only, and later reads return
			// the held value.
			favorite = new AtomicBoolean(AppImpl.database.hasFlag(path, 5));
		}
		return favorite.get();
	}

	public boolean isPinned() {
		if (pinned == null) {
			pinned = new AtomicBoolean(AppImpl.database.hasFlag(path, 14));
		}
		return pinned.get();
	}

	public boolean isHidden() {
		// Names starting with a dot count as hidden, e.g. ".nomedia"; the empty check avoids
		// reading a first character that isn't there.
		return hiddenFlag || bookmarked
				|| !fileName.isEmpty() && fileName.charAt(0) == '.';
	}

	public String getShareName() {
		return shareInfo != null ? shareInfo.flags : "";
	}

	public boolean hasAlias() {
		return aliasPath.length() > 0;
	}

	public String getResolvedPath() {
		// With an empty aliasPath this falls back to path.
		return hasAlias() ? aliasPath : path;
	}

	public String getParentPath() {
		if (parentPath == null) {
			parentPath = AppUtils.getParentPath(path);
		}
		return parentPath;
	}

	public String getDisplayPath() {
		if (displayPath == null) {
			displayPath = AppUtils.getItemName(this);
		}
		return displayPath;
	}

	@Override
	public String toString() {
		return path;
	}

	public FileInfo copy() {
		FileInfo copy = null;
		try {
			// Object.clone makes a shallow copy, so the copy shares busy, favorite, pinned,
			// provider, dimensions and shareInfo with the original. Cloneable is implemented, so
			// the empty catch is not reached.
			copy = (FileInfo) super.clone();
		} catch (CloneNotSupportedException ex) {
		}
		return copy;
	}

	public long getUniqueId() {
		// The int hashKey is widened to long before the addition, e.g. 100 and 20 give 120.
		return hashKey + size;
	}

	public String getMimeType() {
		if (mimeCache == null)
			mimeCache = MimeTypes.getMimeType(extension);
		return mimeCache;
	}

	public CloudService getProvider() {
		return provider;
	}

	public int getProviderType() {
		return provider.getMaxParallelUploads();
	}

	public List<FileInfo> listChildren() {
		return provider.listFolder(path);
	}

	// Accessors under the names some callers use.

	public final String getSortName() {
		return getLowerName();
	}

	public long getId() {
		return getUniqueId();
	}

	public long length() {
		// Returns extraSize, whereas getSize returns size.
		return extraSize;
	}

	public String getDetails() {
		return getDetail();
	}

	public String getType() {
		return getMimeType();
	}

	/**
	 * The name without its extension; folders keep their whole name.
	 */
	public String getBaseName() {
		// Remote entries return their whole name; others have the extension stripped.
		return remote ? getName() : AppUtils.stripExtension(getName());
	}

	/**
	 * The item as its file system sees it now, or null when it is gone.
	 */
	public FileInfo reload() {
		return provider.getItemMetadata(path);
	}

}
