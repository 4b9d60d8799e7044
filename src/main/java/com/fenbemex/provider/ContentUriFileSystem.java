/*
 * Provider for content URIs served through MediaStoreHelper: paths are used unchanged as ids,
 * streams are read and written through the helper, and item details come from a display query with
 * a stream-size fallback. Folder creation, renaming, resolving and refreshItem throw notSupported,
 * findItem throws UnsupportedException, and there are no thumbnails.
 */
package com.fenbemex.provider;

import lombok.SneakyThrows;

import android.net.Uri;
import android.text.TextUtils;

import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.StreamUtils;
import app.util.UriUtils;

import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.fileio.Thumbnail;
import com.fenbemex.resources.MediaStoreHelper;

import errors.UnsupportedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public final class ContentUriFileSystem extends NetExplorer {

	ContentUriFileSystem() {
		super();
	}

	/**
	 * Size estimate: available() of a freshly opened stream clamped at zero, or 0 when no stream
	 * opens; the stream is closed either way.
	 */
	public static long prepareFile(String srcPath) throws IOException {
		InputStream in = null;
		int len;
		try {
			in = MediaStoreHelper.openMediaStream(Uri.parse(srcPath));
			if (in == null) {
				return 0L;
			}
			len = Math.max(0, in.available());
		} finally {
			CommonUtils.closeQuietly(in);
		}
		return len;
	}

	@Override
	public final FileInfo createFolder(FileInfo src, String name) {
		throw notSupported();
	}

	@Override
	public final FileInfo renameItem(FileInfo src, String name, ProgressListener listener) {
		throw notSupported();
	}

	@Override
	@SneakyThrows
	public final FileInfo uploadChunk(StreamChunker streamChunker, long totalWritten, String dstPath, ProgressListener listener, Properties info,
			boolean shouldRelease) {
		final StreamChunker.StreamChunk chunk = streamChunker.nextChunk(totalWritten);
		if (listener != null) {
			listener.onProgress(totalWritten, chunk.start);
		}
		// Resumes the destination when totalWritten is above zero and copies in 262144-byte steps;
		// the listener first sees totalWritten and the chunk's start value.
		final long read = StreamUtils.copyStream(chunk.stream, openOutputStream(dstPath, totalWritten > 0L), totalWritten, chunk.start, 262144, listener, true);
		// Example: a chunk start value of 1000 with 1000 bytes copied returns fresh metadata; 600
		// copied logs a warning and returns null unless the properties hold an encrypt key.
		final boolean atEnd = read == chunk.start;
		if (!atEnd) {
			DebugLog.logWarnTag("Explorer", "dst length != src length");
		}
		final boolean shouldLog = info != null && info.getProperty("encrypt") != null;
		if (shouldLog || atEnd) {
			return getItemMetadata(dstPath);
		}
		return null;
	}

	@Override
	public final FileInfo resolveItem(String name, int mode) {
		throw notSupported();
	}

	@Override
	public final FileInfo findItem(String path, CloudService.ItemFilter filter) {
		throw new UnsupportedException();
	}

	@Override
	public final InputStream openStream(FileInfo src, long offset) {
		Thumbnail in = null;
		try {
			final InputStream stream = MediaStoreHelper.openMediaStream(UriUtils.toUri(src.path));
			in = new Thumbnail(stream);
			// The media stream is wrapped in a Thumbnail and skipped to offset before it is
			// returned.
			in.skip(offset);
			return in;
		} catch (Throwable e) {
			DebugLog.logErrorThrowable("CONTENT", "IS", e);
			CommonUtils.closeQuietly(in);
			return in;
		}
	}

	@Override
	public final OutputStream openOutputStream(String path, boolean resume) {
		OutputStream out = null;
		try {
			final Uri uri = Uri.parse(path);
			out = MediaStoreHelper.openOutputStream(uri, resume);
			return out;
		} catch (Throwable e) {
			DebugLog.logErrorThrowable("CONTENT", "OS", e);
			// Open failures are logged and give null, so callers must check the result.
			return null;
		}
	}

	@Override
	public final String getFileId(FileInfo src) {
		// The content URI string itself is the file id, the remote path and the parent path.
		return src.path;
	}

	@Override
	public final boolean refreshItem(FileInfo src, int omit, ProgressListener listener, boolean create) {
		throw notSupported();
	}

	@Override
	public final String getRemotePath(FileInfo info) {
		return info.path;
	}

	@Override
	public final String getParentPath(String path) {
		return path;
	}

	@Override
	public final InputStream openThumbnail(String path) {
		return null;
	}

	@Override
	public final FileInfo getFileInfo(String path) throws IOException {
		final FileInfo file = FileInfo.create(this, path, false);
		// Mix content URIs count as folders without any query.
		if (MediaStoreHelper.isMixContentUri(path)) {
			file.remote = true;
			return file;
		}
		// Query slots in order: display name, size kept in extraSize, folder flag, and the value
		// given to setSize; an empty name keeps the default.
		final Object[] display = MediaStoreHelper.queryDisplayInfo(UriUtils.toUri(path));
		if (display != null) {
			final String name = (String) display[0];
			if (!TextUtils.isEmpty(name)) {
				file.customName = name;
			}
			file.extraSize = (Long) display[1];
			file.remote = (Boolean) display[2];
			file.setSize((Long) display[3]);
		}
		// A file whose query gave no positive size is measured from its stream, e.g. 5120
		// available bytes sets extraSize to 5120; a stream that won't open makes the result null.
		if (!file.remote && file.extraSize <= 0L) {
			InputStream in = null;
			try {
				in = MediaStoreHelper.openMediaStream(UriUtils.toUri(path));
				if (in == null) {
					return null;
				}
				file.extraSize = Math.max(0, in.available());
			} finally {
				CommonUtils.closeQuietly(in);
			}
			return file;
		}
		return file;
	}
}
