/*
 * Exposes local and remote files through a content provider. buildUri turns a file's path into a
 * compressed URI segment with its extension appended, and each provider method decodes that
 * segment back into a path to look up a FileInfo. Lookups are kept in a static map keyed by the
 * compressed name; buildUri clears a stale entry, and closing a descriptor from openFile clears it
 * again. openFile returns the read end of a pipe, while a copy thread writes the file's stream
 * into the write end.
 */
package com.fenbemex.providers;

import static app.util.AndroidVersion.atLeastSdk9;
import static app.util.CommonUtils.compressString;
import static app.util.CommonUtils.copyOf;
import static app.util.CommonUtils.decompressString;
import static app.util.DebugLog.logErrorFormat;
import static app.util.PathUtils.getErrorMessage;
import static app.util.PathUtils.isRemotePath;
import static app.util.StreamUtils.parseMode;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;
import android.provider.OpenableColumns;

import com.fenbemex.AppImpl;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileio.StreamPump;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.provider.FileSystemProvider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {
	public static final String AUTHORITY = AppImpl.getAppPackageName() + ".fileProvider";
	/**
	 * Shared by every instance and static call, keyed by the compressed path with the extension
	 * removed, as getKeyFromUri returns it.
	 */
	private static final Map<String, FileInfo> cache = new HashMap<String, FileInfo>();
	/**
	 * Columns used when query receives a null projection.
	 */
	private static final String[] PROJECTION = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaColumns.DATA };

	public static Uri buildUri(FileInfo mi) {
		// With extension "txt" the segment is compressString(path) + ".txt"; with an empty
		// extension no dot is added.
		String name = compressString(mi.path) + (mi.extension.length() > 0 ? "." + mi.extension : "");
		// Drops any cached FileInfo for this key, so the next lookup rebuilds it from the path.
		cache.remove(name);
		return new Uri.Builder().scheme("content").authority(AUTHORITY).path(String.valueOf(name)).build();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		FileInfo mi = getFileInfo(uri);
		// Returns 1 only when the file resolves and its own delete succeeds.
		return mi != null && mi.delete() ? 1 : 0;
	}

	@Override
	public String getType(Uri uri) {
		FileInfo mi = getFileInfo(uri);
		String type = (mi != null) ? mi.getMimeType() : null;
		// Falls back to a generic binary type when the file is unknown or reports no MIME type.
		return (type != null) ? type : "application/octet-stream";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The key is kept so that PipeDescriptor can evict the cache entry when the descriptor
		// closes.
		String name = getKeyFromUri(uri);
		FileInfo mi = getFileInfo(uri);
		if (mi == null) {
			throw new FileNotFoundException();
		}
		return new PipeDescriptor(open(mi, mode), name);
	}

	private ParcelFileDescriptor open(FileInfo mi, String mode) throws FileNotFoundException {
		// Directories from non-virtual providers are opened directly by path and skip the pipe.
		if (mi.directory && !mi.provider.isVirtual()) {
			return FileSystemProvider.openFileDescriptor(mi.path, mode);
		}
		if (atLeastSdk9()) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					// PipeTask's S_STREAM case returns openStream(0), or null on any error; null
					// is turned into FileNotFoundException.
					InputStream in = (InputStream) android.a.c.c.c_2.a(new PipeTask(), PipeTask.S_STREAM, mi).e.get();
					if (in == null) {
						throw new FileNotFoundException();
					}
					parseMode(mode);
					int type = mi.getProviderType();
					// createPipe returns the read end first and the write end second.
					final ParcelFileDescriptor[] pipes = ParcelFileDescriptor.createPipe();
					ParcelFileDescriptor pipeIn = pipes[0];
					ParcelFileDescriptor pipeOut = pipes[1];
					// pump the file stream into the write end of the pipe
					new StreamPump.CopyThread(in, new ParcelFileDescriptor.AutoCloseOutputStream(pipeOut), type).start();
					return pipeIn;
				}
			} catch (Throwable e) {
				// Any failure, including pipe creation, is reported as file not found.
				throw new FileNotFoundException();
			}
		}
		return null;
	}

	public static String getFileNameFromUri(Uri uri) {
		return decompressString(getKeyFromUri(uri));
	}

	private FileInfo getFileInfo(Uri uri) {
		String name = getKeyFromUri(uri);
		// A cache hit skips decoding and lookup.
		FileInfo mi = cache.get(name);
		if (mi == null) {
			String path = decompressString(name);
			try {
				// Local paths are resolved directly; remote paths go through PipeTask's S_FILE
				// case.
				if (!isRemotePath(path)) {
					mi = FileOperations.findInfo(path);
				} else {
					mi = (FileInfo) android.a.c.c.c_2.a(new PipeTask(), PipeTask.S_FILE, path).e.get();
				}
				if (mi != null) {
					// Only successful lookups are cached, so a miss is retried on the next call.
					cache.put(name, mi);
				}
			} catch (Throwable e) {
				mi = null;
			}
		}
		return mi;
	}

	private static String getKeyFromUri(Uri uri) {
		String key = uri.getLastPathSegment();
		// With lastIndexOf, "a.b.txt" gives "a.b"; a segment with no dot is returned unchanged.
		int idx = key.lastIndexOf(".");
		if (idx >= 0) {
			key = key.substring(0, idx);
		}
		return key;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		FileInfo mi = getFileInfo(uri);
		if (mi == null) {
			return null;
		}
		if (projection == null) {
			projection = PROJECTION;
		}
		// Sized to the projection, but unknown columns are skipped, so i counts the matched
		// columns and both arrays are trimmed to i afterwards.
		String[] cols = new String[projection.length];
		Object[] values = new Object[projection.length];
		int i = 0;
		for (String col : projection) {
			if (OpenableColumns.DISPLAY_NAME.equals(col)) {
				cols[i] = OpenableColumns.DISPLAY_NAME;
				values[i++] = mi.getName();
			} else if (OpenableColumns.SIZE.equals(col)) {
				cols[i] = OpenableColumns.SIZE;
				values[i++] = mi.extraSize;
			} else if (MediaColumns.DATA.equals(col)) {
				cols[i] = MediaColumns.DATA;
				values[i++] = mi.path;
			}
		}
		cols = copyOf(cols, i);
		values = copyOf(values, i);
		// Holds a single row describing the file.
		final MatrixCursor c = new MatrixCursor(cols, 1);
		c.addRow(values);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * Wraps the pipe's read end so that closing it evicts the file's cache entry.
	 */
	final class PipeDescriptor extends ParcelFileDescriptor {
		String cacheKey;

		PipeDescriptor(ParcelFileDescriptor p, String name) {
			super(p);
			cacheKey = name;
		}

		@Override
		public final void close() throws IOException {
			super.close();
			cache.remove(cacheKey);
		}
	}

	/**
	 * Dispatches on params[0]: S_FILE expects a path and returns findInfo, S_STREAM expects a
	 * FileInfo and returns its stream.
	 */
	final class PipeTask extends android.a.c.c.a_2<Object, Object, Object> {
		final static int S_FILE = 0, S_STREAM = 1;

		@Override
		public final Object a(Object... params) {
			try {
				switch ((Integer) params[0]) {
				case S_FILE:
					return FileOperations.findInfo((String) params[1]);
				case S_STREAM:
					return ((FileInfo) params[1]).openStream(0);
				}
			} catch (Throwable e) {
				// Errors are logged and null is returned, which callers treat as not found.
				logErrorFormat("PIPE", "TASK", getErrorMessage(e));
			}
			return null;
		}
	}
}
