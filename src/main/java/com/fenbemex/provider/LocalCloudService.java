/*
 * Binds the inherited client to a file system built from the charset and an SDK-level flag. Paths
 * pass through unencoded, so an item's remote path, id and parent are its own path strings. Folder
 * creation, renaming, chunked upload, resolving and refreshing are refused through notSupported().
 * findItem and openThumbnail answer null.
 */
package com.fenbemex.provider;

import android.text.TextUtils;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.CommonUtils;

import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.fileio.Thumbnail;
import com.fenbemex.h.idrivealt.IDriveAltFileSystem;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

final public class LocalCloudService extends com.fenbemex.provider.NetExplorer {

	LocalCloudService(final Charset encoding) {
		client = new IDriveAltFileSystem(encoding, AndroidVersion.atLeastSdk8());
	}

	@Override
	public final InputStream openThumbnail(String path) {
		return null;
	}

	@Override
	public final String getRemotePath(final FileInfo item) {
		return item.path;
	}

	@Override
	public final String getParentPath(String parent) {
		return parent;
	}

	@Override
	public final String getFileId(FileInfo item) {
		return item.path;
	}

	@Override
	public final FileInfo createFolder(FileInfo parent, String name) {
		throw notSupported();
	}

	@Override
	public final FileInfo renameItem(FileInfo item, String to, ProgressListener progressListener) {
		throw notSupported();
	}

	@Override
	public final FileInfo uploadChunk(StreamChunker content, final long appendIndex, String path,
			ProgressListener progressListener, Properties properties, boolean isEnding) {
		throw notSupported();
	}

	@Override
	public final FileInfo resolveItem(String path, int category) {
		throw notSupported();
	}

	@Override
	public final FileInfo findItem(String name, ItemFilter itemFilter) {
		// Returns null for every name and filter, so listEntries on this service never hands any
		// item to its predicate.
		return null;
	}

	@Override
	public final boolean refreshItem(FileInfo item, int refreshToken,
			ProgressListener progressListener, boolean resourceVersion) {
		throw notSupported();
	}

	@Override
	public final FileInfo getFileInfo(String path) throws InterruptedException, ExecutionException {
		// On the main thread the lookup runs as a background task and is waited for
		if (AppUtils.isMainThread()) {
			return (FileInfo) android.a.c.c.c_2.a(new NetTask(), 1, path).e.get();
		}
		// Off the main thread, the item is filled from metadata read from its own stream at offset
		// 0.
		final FileInfo item = FileInfo.create(this, path, false);
		InputStream thumb = null;
		try {
			// The stream must be a Thumbnail. Any other InputStream makes the casts below throw
			// ClassCastException.
			thumb = item.openStream(0L);
			if (thumb == null) {
				return null;
			}
			// Each field is copied only when it holds a value. For example, lastModified 0 leaves
			// the size untouched, and an empty fileName keeps the default name.
			if (((Thumbnail) thumb).lastModified > 0L) {
				item.setSize(((Thumbnail) thumb).lastModified);
			}
			if (!TextUtils.isEmpty(((Thumbnail) thumb).fileName)) {
				item.customName = ((Thumbnail) thumb).fileName;
			}
			if (((Thumbnail) thumb).contentLength > 0L) {
				item.extraSize = ((Thumbnail) thumb).contentLength;
			}
		} finally {
			// Runs on every exit, including the early null return and a thrown exception.
			CommonUtils.closeQuietly(thumb);
		}
		return item;
	}

}
