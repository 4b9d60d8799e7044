/*
 * Static entry points that take a path, ask ArchiveResolver for the CloudService serving it and
 * forward to that service, often turning failures into null or false. Lookups go through
 * resolve(path, true) or resolveNoCreate, findInfoNoCreate uses rootFs without resolving, and
 * scanning is handed to FileScanner. collectMatches builds a pre-order list of a tree by passing
 * itself to findItem as a filter that always declines, so every child is visited.
 */
package com.fenbemex.provider;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;

import android.text.TextUtils;

import com.fenbemex.ProgressListener;
import com.fenbemex.dialog.ArchiveDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.scanner.FileScanner;
import com.fenbemex.test.R;

import archive.ArchiveException;

import errors.DecodeException;
import errors.FileException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public final class FileOperations {

	public static CloudService startTransfer(final String name, final List<FileInfo> files, final ArchiveDialog.ArchiveSettings param, final ProgressListener listener) throws ArchiveException, IOException, NoSuchMethodException {
		final CloudService ret = ArchiveResolver.resolve(name, true);
		// A non-empty password goes to removeItem before syncFolder runs; the resolved service is
		// returned.
		if (!TextUtils.isEmpty(param.password)) {
			ret.removeItem(param.password);
		}
		ret.syncFolder(name, files, param, listener);
		return ret;
	}

	public static FileInfo renameFile(final FileInfo info, final String dst) {
		// Copies the item's content to dst through a source that reopens the item from the start;
		// nothing here removes the original.
		return uploadFrom(StreamChunker.of(new InfoRangeProvider(info)), dst);
	}

	public static FileInfo uploadFrom(final StreamChunker streamChunker, final String path) {
		return ArchiveResolver.resolveNoCreate(path).uploadFile(streamChunker, path, null, null);
	}

	public static FileInfo createFile(final String name, final int mode) throws IOException {
		return ArchiveResolver.resolveNoCreate(name).resolveItem(name, mode);
	}

	/**
	 * Makes the folder name in the folder parent; null when it cannot be made.
	 */
	public static FileInfo createFolder(final String parent, final String name) {
		try {
			// The full child path is built with joinPath and no listener is given.
			return ArchiveResolver.resolve(parent, true).createFolder(AppUtils.joinPath(parent, name), (ProgressListener) null);
		} catch (Exception e) {
			DebugLog.logErrorTag("FileOperations", PathUtils.describeError(e));
			return null;
		}
	}

	public static FileInfo findEntry(final String name, CloudService.ItemFilter filter) {
		return ArchiveResolver.resolve(name, true).findItem(name, filter);
	}

	public static FileInfo traverseDir(final String name, CloudService.ItemFilter filter) {
		// traverseDir and listItems both forward to findEntry unchanged.
		return findEntry(name, filter);
	}

	public static FileInfo listItems(final String name, CloudService.ItemFilter filter) {
		return findEntry(name, filter);
	}

	/**
	 * An item for a path or address, served by the file system the path resolves to.
	 */
	public static FileInfo getInfo(final String path, final boolean isFolder) {
		return FileInfo.create(ArchiveResolver.resolveNoCreate(path), path, isFolder);
	}

	public static FileInfo findInfoNoCreate(final String id, final boolean isFolder) {
		// A null or empty id gives null.
		if (TextUtils.isEmpty(id)) {
			return null;
		}
		return FileInfo.create(ArchiveResolver.rootFs, id, isFolder);
	}

	public static String computeDigest(String src, AtomicInteger errors) throws FileException, DecodeException, IOException, InterruptedException, NoSuchMethodException, ExecutionException {
		return ArchiveResolver.resolveNoCreate(src).uploadBlock(src, null, errors, false);
	}

	public static void collectMatches(final CloudService cloud, final FileInfo oF, final List<FileInfo> out, final boolean traces, final Pattern endsWith) {
		// Hidden entries stay only when traces is set, and an entry with a non-empty aliasPath is
		// dropped along with its subtree.
		if (oF.isHidden() && !traces) {
			return;
		}
		if (oF.aliasPath.length() > 0) {
			return;
		}
		// Only remote entries are tested, and matches() needs the whole name to fit: with pattern
		// .*\.d a remote x.d is kept and walked, while x is logged and skipped with its contents.
		if (oF.remote && endsWith != null) {
			final String name = oF.getName();
			if (!endsWith.matcher(name).matches()) {
				DebugLog.logErrorText("FilesInCD Ignored > " + oF.path);
				return;
			}
		}
		out.add(oF);
		// Non-remote entries stop here; remote ones are expanded through cloud.findItem, and
		// because the filter returns false every child is visited.
		if (!oF.remote) {
			return;
		}
		cloud.findItem(oF.path, new CloudService.ItemFilter() {
			@Override
			public final boolean acceptItem(FileInfo info) {
				collectMatches(cloud, info, out, traces, endsWith);
				return false;
			}
		});
	}

	public static void collectAll(final CloudService cloud, final List<FileInfo> src, final List<FileInfo> out) {
		for (final FileInfo oF : src) {
			// With traces on and no pattern, everything except aliased entries and their subtrees
			// is collected, in pre-order.
			collectMatches(cloud, oF, out, true, null);
		}
	}

	public static void executeOn(FileInfo entry, CloudService.ItemListener listener) throws Exception {
		final List<FileInfo> files = new ArrayList<FileInfo>();
		files.add(entry);
		// Scans the single entry with op R.string.contains and no filter.
		executeOnList(files, null, R.string.contains, listener);
	}

	public static void executeOnList(List<FileInfo> oX, String filter, int op, CloudService.ItemListener listener) throws Exception {
		// Zeros for both size and both date bounds and false for the last two flags go straight to
		// FileScanner.
		executeWithFilter(oX, filter, null, true, op, 0L, 0L, 0L, 0L, false, false, listener);
	}

	public static void executeWithFilter(List<FileInfo> fi, String regex, String mime, boolean traces, int op, long fromSize, long toSize, long fromDate, long toDate, boolean shouldRelease, boolean headersOnly, CloudService.ItemListener listener) throws Exception {
		FileScanner.scan(fi, regex, mime, traces, op, fromSize, toSize, fromDate, toDate, shouldRelease, headersOnly, listener);
	}

	public static boolean copyToDestination(final CloudService src, final String name, final ProgressListener listener, final String exclude, boolean reverse, boolean shouldRelease, int bufferSize) {
		if (!TextUtils.isEmpty(exclude)) {
			// A non-empty exclude goes to removeItem before downloadFile.
			src.removeItem(exclude);
		}
		return src.downloadFile(name, listener, reverse, shouldRelease, bufferSize);
	}

	public static boolean deleteRecursively(String name) {
		try {
			final CloudService src = ArchiveResolver.resolveNoCreate(name);
			final FileInfo entry = FileInfo.create(src, name, true);
			// The result is isWritable of a folder item for the path; any exception is logged and
			// gives false.
			return src.isWritable(entry);
		} catch (Exception e) {
			DebugLog.logErrorTag("FileInfo >> Delete Recursively", PathUtils.getErrorMessage(e));
			return false;
		}
	}

	public static boolean copyFile(final String src, final String dst, final int bufferSize) {
		// copyFile sets both flags and passes bufferSize without a listener; copyFileWithListener
		// clears both flags and passes 0.
		return copyFileInternal(src, dst, null, true, true, bufferSize);
	}

	public static boolean copyFileWithListener(final String src, final String dst, final ProgressListener listener) {
		return copyFileInternal(src, dst, listener, false, false, 0);
	}

	private static boolean copyFileInternal(final String src, final String dst, final ProgressListener listener, boolean reverse, boolean shouldRelease, int bufferSize) {
		final CloudService archiveFS = ArchiveResolver.resolve(src, true);
		return copyToDestination(archiveFS, dst, listener, null, reverse, shouldRelease, bufferSize);
	}

	public static FileInfo listEntries(String name, final CloudService.ItemFilter filter) {
		final CloudService client = ArchiveResolver.resolve(name, true);
		return client.findItemByPath(name, filter);
	}

	public static boolean deleteFile(String name) {
		try {
			final CloudService src = ArchiveResolver.resolveNoCreate(name);
			final FileInfo entry = FileInfo.create(src, name, false);
			// Runs refreshItem with create false, which on BluetoothFileSystem deletes the entry
			// through deleteRecursive; exceptions are logged and give false.
			return src.refreshItem(entry, 0, null, false);
		} catch (Exception e) {
			DebugLog.logErrorException("FileInfo >> Delete", e);
			return false;
		}
	}

	public static List<FileInfo> listFiles(String name) {
		final CloudService src = ArchiveResolver.resolve(name, true);
		return src.listFolder(name);
	}

	public static FileInfo getFile(final String name) throws Exception {
		final CloudService src = ArchiveResolver.resolveNoCreate(name);
		return src.getItemByPath(name, (ProgressListener) null);
	}

	public static InputStream openInputStream(final String src) {
		final FileInfo file = findInfo(src);
		// No item gives null instead of a stream; the stream starts at offset 0.
		return file != null ? file.openStream(0L) : null;
	}

	public static OutputStream openOutputStream(final String src) {
		final CloudService provider = ArchiveResolver.resolveNoCreate(src);
		// Null when no provider resolves; the stream opens without resume.
		return provider != null ? provider.openOutputStream(src, false) : null;
	}

	public static FileInfo tryGetInfo(String name) {
		final CloudService src = ArchiveResolver.resolveNoCreate(name);
		FileInfo info;
		try {
			info = src.getFileInfo(name);
		} catch (Exception e) {
			// Any failure from getFileInfo becomes null.
			info = null;
		}
		return info;
	}

	public static FileInfo findInfo(String name) {
		final CloudService service = ArchiveResolver.resolveNoCreate(name);
		// Unlike tryGetInfo, failures from getItemMetadata are not caught.
		return service.getItemMetadata(name);
	}

}
