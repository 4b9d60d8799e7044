/*
 * Provider that stores and returns nothing: folder creation, renaming, resolving and getFileInfo
 * throw notSupported, uploads, lookups, streams and thumbnails give null, and refreshItem gives
 * false.
 */
package com.fenbemex.provider;

import app.util.DebugLog;
import app.util.UriUtils;

import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;

import java.io.InputStream;
import java.util.Properties;

final class NullFileSystem extends NetExplorer {

	/**
	 * openStream returns null whether or not marker is set.
	 */
	Object marker;

	@Override
	public final FileInfo createFolder(FileInfo src, String name) {
		throw notSupported();
	}

	@Override
	public final FileInfo renameItem(final FileInfo info, String dst, ProgressListener listener) {
		throw notSupported();
	}

	@Override
	public final FileInfo uploadChunk(StreamChunker streamChunker, long totalWritten, String dst, ProgressListener listener, Properties info, boolean bool) {
		return null;
	}

	@Override
	public final FileInfo resolveItem(String data, int mode) {
		throw notSupported();
	}

	@Override
	public final FileInfo getFileInfo(String path) {
		throw notSupported();
	}

	@Override
	public final FileInfo findItem(String path, CloudService.ItemFilter filter) {
		// The path is converted and the result dropped; no item is ever found.
		UriUtils.toRemotePath(path);
		return null;
	}

	@Override
	public final InputStream openStream(FileInfo src, long offset) {
		try {
			if (marker != null) {
				return null;
			}
		} catch (Exception e) {
			DebugLog.logError(e);
		}
		return null;
	}

	@Override
	public final boolean refreshItem(FileInfo src, int omit, ProgressListener listener, boolean create) {
		return false;
	}

	@Override
	public final String getFileId(FileInfo src) {
		// File id, remote path and parent path are each the remote form of the given path.
		return UriUtils.toRemotePath(src.path);
	}

	@Override
	public final String getRemotePath(FileInfo info) {
		return UriUtils.toRemotePath(info.path);
	}

	@Override
	public final String getParentPath(String path) {
		return UriUtils.toRemotePath(path);
	}

	@Override
	public final InputStream openThumbnail(String path) {
		return null;
	}

	@Override
	public final int getMaxParallelUploads() {
		// Fixed at 32768 (32 KiB), whereas BluetoothFileSystem reports the buffer size of its last
		// connection.
		return 32 * 1024;
	}
}
