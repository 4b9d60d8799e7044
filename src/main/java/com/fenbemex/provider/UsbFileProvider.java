/*
 * Exposes a USB storage device as a NetExplorer by forwarding each operation to static UsbStorage
 * calls keyed by devicePath. toFileInfo turns UsbEntry results into FileInfo objects, joining
 * devicePath onto each entry's folder and name. findItem walks a folder until an ItemFilter
 * accepts an entry. deleteTree reuses findItem with a filter that never accepts, so every child is
 * recursed into before the folder itself is deleted. Several reads log failures and return null or
 * zero stats instead of throwing.
 */
package com.fenbemex.provider;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.StreamUtils;

import com.fenbemex.ProgressListener;
import com.fenbemex.adapter.GridBase;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.fileio.BufferedFileInput;
import com.fenbemex.resources.Storages;
import com.fenbemex.resources.UsbHelper;
import com.fenbemex.widgets.ListItemView;
import errors.DecodeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.SneakyThrows;
import usb.UsbCache;
import usb.UsbStorage;
import usb.fs.UsbEntry;

final class UsbFileProvider extends NetExplorer {
	private UsbCache cache;// Cache
	/**
	 * Passed to every UsbStorage call, and prefixed onto each entry path built in toFileInfo.
	 */
	private String devicePath;

	UsbFileProvider(String lunPath) {
		devicePath = lunPath;
		cache = new UsbCache();
	}

	/**
	 * Returns null for a null entry. If any UsbEntry accessor throws, it logs the error and
	 * returns null, so callers must handle null results.
	 */
	private FileInfo toFileInfo(UsbEntry dirItem) {
		if (dirItem == null)
			return null;

		try {
			String dirPath = dirItem.getParentPath();
			String name = dirItem.getName();
			String parentPath = AppUtils.joinPath(devicePath, dirPath);
			boolean isDir = dirItem.isDirectory();

			boolean hidden = dirItem.isHidden();

			boolean readable = true;
			boolean writable = dirItem.canWrite();

			long lastModified = dirItem.lastModified();
			long size = isDir ? 0 : dirItem.length();

			FileInfo fi = FileInfo.create(this, AppUtils.joinPath(parentPath, name), isDir);
			fi.hiddenFlag = hidden;
			fi.setPermissions(readable, writable);
			fi.setSize(lastModified);

			if (!fi.remote) {
				fi.extraSize = size;
			}

			return fi;
		} catch (Exception e) {
			DebugLog.logErrorException("UsbExplorer", e);
		}

		return null;
	}

	@Override
	public final FileInfo createFolder(FileInfo parent, String name) throws IOException {
		// The storages' rename: the item gets the new name in its folder
		UsbStorage.rename(devicePath, parent.path, name);
		FileInfo nfi = parent.copy();
		nfi.initQuery(this, AppUtils.joinPath(parent.getParentPath(), name));
		return nfi;
	}

	@Override
	public final FileInfo renameItem(FileInfo fi, String newPath, ProgressListener monitor) throws IOException {
		String newName = AppUtils.getParentPath(newPath);
		UsbStorage.move(devicePath, fi.path, newName);
		FileInfo nfi = fi.copy();
		nfi.initQuery(this, newPath);
		return nfi;
	}

	@Override
	public final FileInfo uploadChunk(StreamChunker chunk, long chunkSize, String cachePath, ProgressListener monitor, Properties chunkProps, boolean lastChunk) {

		// Copies the next chunk into an output stream opened at cachePath, passing the chunk's
		// start and a 32768 buffer size. It then reads the written entry back from the device to
		// build the result.
		StreamChunker.StreamChunk c = chunk.nextChunk(chunkSize);

		StreamUtils.copyStream(c.stream, UsbStorage.openOutputStream(devicePath, cachePath), chunkSize, c.start, 32768, monitor, true);

		UsbEntry item = UsbStorage.getEntry(devicePath, cachePath);

		return toFileInfo(item);

	}

	@Override
	public final boolean refreshItem(FileInfo inputFi, int resourceId, ProgressListener monitor, boolean thumbOnly) {
		return deleteTree(inputFi.path, inputFi.remote, thumbOnly);
	}

	@Override
	public final FileInfo fetchItemWithRetries(String cachePath, ProgressListener monitor, int resourceId) throws IOException {
		// Splits cachePath into its parent folder and last name and creates that folder. It then
		// looks up the new child to build its FileInfo.
		String parent = AppUtils.getParentPath(cachePath);
		String name = PathUtils.getFileName(cachePath);
		// The storages' new folder
		UsbStorage.createDirectory(devicePath, parent, name);
		UsbEntry item = UsbStorage.getChildEntry(devicePath, parent, name);
		FileInfo nfi = toFileInfo(item);

		if (nfi != null && monitor != null) {
			monitor.onProgressPath(nfi.path, true);
			monitor.onProgressFi(nfi);
		}
		return nfi;

	}

	@Override
	public final boolean applyPermissions(FileInfo fi, ListItemView iv, GridBase.ItemCallback ic) {

		if (fi.remote) {
			scanChildren(fi, iv, fi, ic, Thread.currentThread(), true);
			return true;
		}

		return false;

	}

	@Override
	@SneakyThrows
	public final FileInfo findItem(String parentPath, ItemFilter listener) {

		List<UsbEntry> items;
		try {
			// Listing failures reach the caller: a DecodeException is rethrown as is, and any
			// other exception is logged first. @SneakyThrows lets checked exceptions pass without
			// a throws clause.
			items = UsbStorage.listEntries(devicePath, parentPath);
		} catch (DecodeException e) {
			throw e;
		} catch (Exception e) {
			DebugLog.logErrorException("UsbExplorer", e);
			throw e;
		}

		// Stop if thread interrupted!
		Thread curThread = Thread.currentThread();

		for (UsbEntry item : items) {
			// Checked before each entry, so an interrupted walk returns null even if a later entry
			// would match. isInterrupted leaves the interrupt flag set.
			if (curThread.isInterrupted()) {
				return null;
			}
			FileInfo nfi = toFileInfo(item);
			if (listener.acceptItem(nfi)) {
				return nfi;
			}

		}

		return null;

	}

	@Override
	public final InputStream openStream(FileInfo fi, long bytes) {
		try {
			InputStream in = UsbStorage.openInputStream(devicePath, fi.path);
			// Skips ahead so that reading starts at that offset; for example, bytes = 1000 starts
			// at the byte at index 1000. Zero or a negative value reads from the start.
			if (bytes > 0) {
				StreamUtils.skipFully(in, bytes);
			}

			return new BufferedFileInput(in, 32768);
		} catch (Exception e) {
			DebugLog.logErrorException("UsbExplorer", e);
		}
		return null;

	}

	@Override
	public final InputStream openThumbnail(String cachePath) {
		try {
			// Treats cachePath as a file and reads it from offset 0. Exceptions here are dropped
			// without logging and yield null.
			FileInfo afi = FileInfo.create(this, cachePath, false);
			return openStream(afi, 0);
		} catch (Exception e) {
		}

		return null;
	}

	@Override
	public final String getFileId(FileInfo fi) {
		return fi.path;
	}

	@Override
	public final String getRemotePath(FileInfo fi) {
		return fi.path;
	}

	@Override
	public final int getMaxParallelUploads() {
		return 32768;
	}

	@Override
	public final FileInfo getFileInfo(String cachePath) {
		UsbEntry item = UsbStorage.getEntry(devicePath, cachePath);
		return toFileInfo(item);
	}

	@Override
	public final Map<String, String> getExtras() {
		return new LinkedHashMap<String, String>();
	}

	@Override
	public final void refreshToken() {
		UsbStorage.release(devicePath);
		UsbHelper.openMemoryCardSettings();
	}

	@Override
	public final Storages.Storage.SpaceStats getCacheEntry(String path) {
		try {
			long[] mem = UsbStorage.getSpace(devicePath);
			// Built from mem[0] and mem[0] - mem[1]; for example, {1000, 400} gives 1000 and 600.
			// A shorter array throws, and the catch below turns that into 0, 0.
			return new Storages.Storage.SpaceStats(mem[0], mem[0] - mem[1]);
		} catch (Exception e) {
			DebugLog.logErrorException("UsbExplorer", e);
		}

		return new Storages.Storage.SpaceStats(0, 0);

	}

	/**
	 * With thumbOnly the walk still recurses, but nothing is deleted and false is returned. Each
	 * child's remote flag decides whether it is walked as a folder.
	 */
	final boolean deleteTree(String cachePath, final boolean isDir, final boolean thumbOnly) {
		if (isDir) {
			final ItemFilter f = new ItemFilter() {

				@Override
				public final boolean acceptItem(FileInfo fi) {
					deleteTree(AppUtils.joinPath(cachePath, fi.getName()), fi.remote, thumbOnly);
					return false;
				}
			};
			// The result is ignored because the filter never accepts. An interrupt stops the walk
			// early, but the folder delete below still runs.
			findItem(cachePath, f);
		}

		if (thumbOnly) {
			return false;
		}

		UsbStorage.delete(devicePath, cachePath);
		return true;
	}

	@Override
	public final String getParentPath(String path) {
		return path;
	}
}
