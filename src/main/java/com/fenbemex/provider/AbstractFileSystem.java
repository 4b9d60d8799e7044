/*
 * Base CloudService whose lookup, listing, search and folder statistics are all built on one
 * overridable walk, findItem. Each of these passes an ItemFilter to it and collects results
 * through the filter's callbacks. Uploads and copies go to uploadChunk through a StreamChunker fed
 * by FileSourceAdapter or ItemSourceAdapter. Capability flags are answered from the concrete
 * subclass type, and many operations throw a localized NotSupportedException by default. Failures
 * inside filters are rethrown unchecked with sneakyThrow, and a FoundException unwinds a search
 * once a match appears.
 */
package com.fenbemex.provider;

import android.app.Activity;
import android.graphics.Point;
import android.text.InputType;
import android.text.TextUtils;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.SettingKeys;
import app.util.StreamUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.ProgressListener;
import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.adapter.GridBase;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.ArchiveDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.fileio.ItemInputStream;
import com.fenbemex.http.CloudProvider;
import com.fenbemex.resources.MediaStoreHelper;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Storages;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.widgets.ListItemView;

import errors.AuthException2;
import errors.CryptoException;
import errors.DecodeException;
import errors.FileException;
import errors.FoundException;
import errors.NotSupportedException;

import archive.ArchiveException;
import transport.TransportException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractFileSystem implements CloudService {
	/**
	 * Shows the key prompt only when the provider's supportsSharing is true (archive file systems
	 * or containers), getAuthToken is empty and the item path exists; otherwise it returns false
	 * and shows nothing. A true result means the dialog is showing, not that a key was accepted.
	 */
	public static boolean promptDecryptKey(final Activity activity, final FileInfo item, final SettingKeys.ArgsPredicate visitor) {
		boolean acceptKey = item.provider.supportsSharing() && TextUtils.isEmpty(item.provider.getAuthToken());

		if (!acceptKey || !item.provider.exists(item.path)) {
			return false;
		}

		FormDialog alert = new AlertDialog(activity, ResourceHelper.getText(R.string.encrypted), null);

		alert.dismissOnOk = false;

		// Masked password-type field labelled by R.string.enter_key and capped at 200 characters;
		// DecryptKeyClickListener finds it later by that same label resource.
		FormDialog ad = alert.addLengthLimitedInput(R.string.enter_key, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 200, true);

		ad.okListener = new DecryptKeyClickListener(activity, item, visitor, ad);
		// Cancel is wired to a listener that only disables the pressed view.
		ad.cancelListener = DisabledClickListener.INSTANCE;

		ad.setCanceledOnTouchOutside(false);

		FormDialog buttons = ad.setOkTextRes(R.string.ok).setCancelTextRes(R.string.cancel);

		// dismissOnOk is cleared here as well, on the dialog returned by the setter chain, so
		// pressing OK leaves the dialog open while DecryptKeyClickListener runs.
		buttons.dismissOnOk = false;

		buttons.show();

		return true;
	}

	// Applies the given key and reads one block to see whether the item opens with it.
	public static boolean verifyReadable(FileInfo extFi, String newName) {
		ItemInputStream fis = null;
		try {
			extFi.provider.removeItem(newName);
			fis = new ItemInputStream(extFi);
			// The read buffer size comes from getProviderType(); one successful read counts as
			// proof that the item opens.
			fis.read(new byte[extFi.getProviderType()]);
			return true;
		} catch (Throwable e) {
			DebugLog.logErrorTag("Explorer", PathUtils.getErrorMessage(e));
			// Any Throwable, not only IOException, is logged and leads to removeItem(null) before
			// false is returned; the stream is closed in every case.
			extFi.provider.removeItem(null);
			return false;
		} finally {
			CommonUtils.closeQuietly(fis);
		}
	}

	public static NotSupportedException notSupported() {
		return new NotSupportedException(ResourceHelper.getText(R.string.not_supported));
	}

	/**
	 * Copies an item into AppUtils.getTempPath()/pathPrefix and returns that file. An existing
	 * file whose length equals file.extraSize is reused without downloading. For example, with
	 * extraSize 4096 a 4096-byte file returns at once, while a 4000-byte file is deleted, or its
	 * whole parent folder is when removeParentTree is set, and the item is downloaded again. Every
	 * failure is rethrown unchecked via sneakyThrow.
	 */
	public static File downloadFile(FileInfo file, String pathPrefix, boolean removeParentTree, ProgressListener listener) {
		InputStream in = null;
		try {
			File toSave = new File(AppUtils.getTempPath(), pathPrefix);
			if (toSave.exists()) {
				if (toSave.length() == file.extraSize) {
					return toSave;
				} else {
					FileSystemProvider.deleteRecursive(removeParentTree ? toSave.getParentFile() : toSave);
				}
			}

			if (removeParentTree) {
				// The parent directory is recreated only in the mode where a mismatch deletes it.
				FileSystemProvider.makeDirs(toSave.getParent());
			}

			in = file.openStream(0);
			if (in != null) {

				try {
					// Copies extraSize bytes from offset 0, passing the provider's
					// getMaxParallelUploads value and the listener on to StreamUtils.
					StreamUtils.copyStream(in, FileSystemProvider.openOutputStream(toSave, false), 0, file.extraSize, file.provider.getMaxParallelUploads(), listener, true);

					if (toSave.exists()) {
						return toSave;
					}

				} catch (Throwable e) {
					// The partial file is removed before rethrowing; interrupts and I/O errors are
					// replaced by new exceptions that carry only localized text.
					FileSystemProvider.deleteRecursive(removeParentTree ? toSave.getParentFile() : toSave);
					if (e instanceof InterruptedException) {
						throw new InterruptedException(ResourceHelper.getText(R.string.operation_aborted));
					}
					if (e instanceof IOException) {
						throw new IOException(ResourceHelper.getText(R.string.failed));
					}
					throw e;
				}
			}
			// Reached when openStream returns null, or when the copy finishes but the target file
			// does not exist.
			throw notSupported();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		} finally {
			CommonUtils.closeQuietly(in);
		}
	}

	/**
	 * Creates a new empty document. The bundled template default/empty.<extension for _id_,
	 * lower-cased> is copied with a 64 KiB buffer into temp_format_<_id_> under the temp path,
	 * then uploaded as name. The temp file is deleted whether or not the upload succeeds.
	 */
	@Override
	public FileInfo resolveItem(String name, int _id_) throws IOException {
		File tempFile = new File(AppUtils.getTempPath(), "temp_format_" + _id_);
		InputStream in = null;
		try {
			in = Theme.openThemeStream("default/empty." + SettingKeys.extensionForType(_id_).toLowerCase());
			StreamUtils.copyStream(in, FileSystemProvider.openOutputStream(tempFile, false), 64 * 1024);
		} finally {
			CommonUtils.closeQuietly(in);
		}
		try {
			return uploadFile(StreamChunker.of(new FileSourceAdapter(tempFile)), name, null, null);
		} finally {
			FileSystemProvider.deleteRecursive(tempFile);
		}
	}

	@Override
	public InputStream openThumbnail(String thumb) {
		return null;
	}

	/**
	 * Always starts at offset 0 with sourceOwned false; transferItem differs only in feeding the
	 * chunker from another item and passing its own sourceOwned flag.
	 */
	@Override
	public final FileInfo uploadFile(StreamChunker chunker, String name, ProgressListener listener, Properties extra) {
		return uploadChunk(chunker, 0, name, listener, extra, false);
	}

	@Override
	public FileInfo transferItem(FileInfo item, String dest, boolean sourceOwned, ProgressListener listener, Properties extra) {
		return uploadChunk(StreamChunker.of(new ItemSourceAdapter(this, item)), 0, dest, listener, extra, sourceOwned);
	}

	@Override
	public final FileInfo getItemByPath(String path, ProgressListener listener) throws Exception {
		return fetchItemWithRetries(path, listener, 755);
	}

	/**
	 * "/" maps to a directory item on ArchiveResolver.localFs. Otherwise getItemMetadata is tried
	 * first; on a miss the parent is fetched recursively and, if it exists, the path is retried
	 * through getItemByPath. Recursion stops when getParentPath returns the path itself. Any
	 * exception yields null, and the listener only hears about items found directly.
	 */
	@Override
	public FileInfo fetchItem(final String path, ProgressListener listener) {
		try {
			if ("/".equals(path)) {
				return FileInfo.createForPath(ArchiveResolver.localFs, path, true);
			}

			FileInfo fi = getItemMetadata(path);

			if (fi == null) {
				String parent = AppUtils.getParentPath(path);
				if (path.equals(parent)) {
					return null;
				}

				FileInfo p = fetchItem(parent, listener);

				if (p != null) {
					return getItemByPath(path, listener);
				} else {
					return null;
				}
			}

			if (listener != null) {
				listener.onProgressFi(fi);
			}
			return fi;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Depth-first search for the first item that origin_ accepts, descending into subfolders
	 * through nested findItemByPath calls. A match deep in the tree is thrown as FoundException,
	 * which unwinds each findItem walk and is caught below at every level, so the outermost call
	 * returns it. Other throwables pass through unchecked.
	 */
	@Override
	public final FileInfo findItemByPath(final String fPath, final ItemFilter origin_) {
		try {
			return findItem(fPath, new ItemFilter() {
				// Searches below the given path and stops the walk once a match is found.
				private boolean check(String nPath) {
					try {
						FileInfo f = findItemByPath(nPath, origin_);
						if (f != null) {
							throw new FoundException(f);
						}
						return false;
					} catch (Throwable t) {
						throw sneakyThrow(t);
					}
				}

				@Override
				public final boolean acceptName(String name, boolean dir) {
					if (origin_.acceptName(name, dir)) {
						return true;
					} 
					if (!dir) {
						return false;
					}
					return check(AppUtils.joinPath(fPath, name));
				}

				@Override
				public final boolean acceptItem(FileInfo f) {
					if (origin_.acceptItem(f)) {
						return true;
					} 
					if (!f.remote) {
						return false;
					}
					return check(f.path);
				}

				@Override
				public final boolean accept() {
					return origin_.accept();
				}
			});
		} catch (Throwable t) {
			if (t instanceof FoundException) {
				return (FileInfo) ((FoundException) t).result;
			}
			throw sneakyThrow(t);
		}
	}

	/**
	 * Never calls the filter and returns null. listFolder, getFileInfo, findItemByPath and
	 * scanChildren all get their results only through an override of this method.
	 */
	public FileInfo findItem(String path, FileInfoBase filter) {
		return null;
	}

	/**
	 * Gathers folder statistics into fi while walking pfi, which starts as fi and becomes each
	 * nested folder on recursion. fi's fields serve as counters: extraSize counts visible children
	 * at the first level, cacheTime sums the sizes of children without remote set, and, when
	 * previews are allowed, dimensions.x and dimensions.y count non-remote and remote children.
	 * The walk aborts through an unchecked InterruptedException once fi becomes visible,
	 * holder.size no longer equals fi.getUniqueId(), or scanThread is interrupted.
	 */
	final void scanChildren(final FileInfo fi, final ListItemView holder, final FileInfo pfi, final GridBase.ItemCallback callback, final Thread scanThread, final boolean addPermission) {

		// dimensions must exist before the preview branch increments x and y.
		if (holder.item.isPreviewAllowed() && fi.dimensions == null) {
			fi.dimensions = new Point();
		}

		findItem(pfi.path, new ItemFilter() {
			boolean first = true;

			@Override
			public final boolean acceptItem(FileInfo f) {
				try {
					if (fi.visible || fi.getUniqueId() != holder.size || scanThread.isInterrupted()) {
						throw new InterruptedException();
					}

					if (!BrowseActivity.isVisibleEntry(f.remote, f.extension)) {
						return false;
					}

					// The classification below runs only while fi.hashKey equals pfi.hashKey,
					// which holds at the first level, where pfi is fi itself.
					if (fi.hashKey == pfi.hashKey) {
						fi.extraSize++;
						if (!f.remote) {
							boolean isThumbArt = ".preview".equalsIgnoreCase(f.getName());
							int media = MediaStoreHelper.categoryForExtension(f.extension);

							// bufferSize holds the first child's media category and switches to
							// the 1048576 marker as soon as a later child's category differs:
							// categories A then A keep A, while A then B give 1048576.
							if (first) {
								fi.bufferSize = media;
							} else if (media != fi.bufferSize) {
								fi.bufferSize = 1048576; // different types
							}

							if (AppImpl.settings.useMediaFolderThumbs()) {

								// Only the first child whose category is 524288, 16384 or 65536
								// sets the description and fires onItemClicked. Until a
								// description is set, blockSize is overwritten with each child's
								// category; after that, later children are ignored here.
								if (fi.description.length() <= 0) {
									fi.blockSize = media;
									if (media == 524288 || media == 16384 || media == 65536) {
										fi.setDescription(fi.path + "/" + f.getName());
										callback.onItemClicked(fi, holder);
									}
								}

							} else {
								// Without media-folder thumbs, only a child named .preview
								// (compared ignoring case) becomes the description.
								if (isThumbArt) {
									fi.setDescription(fi.path + "/" + f.getName());
									callback.onItemClicked(fi, holder);
								}
							}
						}

						first = false;
					}

					// In view modes 128, 16 and 32 there is no recursion or size summing; the
					// result only reports whether a description has been found so far.
					boolean nonRecursive = holder.item.viewMode == 128 || holder.item.viewMode == 16 || holder.item.viewMode == 32;

					if (nonRecursive) {
						return fi.description.length() > 0;
					}

					// Child folders (remote set) are recursed into with the same fi, so deeper
					// levels keep adding to the same counters; onItemLoading fires after every
					// increment.
					if (holder.item.isPreviewAllowed()) {
						if (!f.remote) {
							fi.cacheTime += f.extraSize;
						}
						if (f.remote) {
							fi.dimensions.y = fi.dimensions.y + 1;
							callback.onItemLoading(fi, holder);
							scanChildren(fi, holder, f, callback, scanThread, addPermission);

							return false;
						} else {
							fi.dimensions.x = fi.dimensions.x + 1;
							callback.onItemLoading(fi, holder);

							return false;
						}
					} else if (addPermission) {
						if (!f.remote) {
							fi.cacheTime += f.extraSize;
						}
					}

					return false;
				} catch (Throwable t) {
					// Rethrown unchecked so that the InterruptedException escapes findItem and
					// ends the scan.
					throw sneakyThrow(t);
				}
			}
		});

	}

	@Override
	public OutputStream openOutputStream(String path, boolean resume) {
		return null;
	}

	/**
	 * Looks up a path by walking its parent. For /a/b.txt, if getParentPath gives /a, findItem(/a)
	 * is asked to accept the name b.txt and then the item whose path equals the full string. An
	 * empty path gives null; a path with no parent, or one that is its own parent, yields a
	 * directory item without any lookup.
	 */
	@Override
	public FileInfo getFileInfo(final String incompletePath) throws FileException, DecodeException, IOException, InterruptedException, NoSuchMethodException, ExecutionException {
		if (TextUtils.isEmpty(incompletePath)) {
			return null;
		}

		final String fsPath = incompletePath;
		final String fsName = PathUtils.getFileName(fsPath);
		final String parent = AppUtils.getParentPath(fsPath);

		if (TextUtils.isEmpty(parent) || fsPath.equals(parent)) {
			return FileInfo.createForPath(this, fsPath, true);
		} else {
			return findItem(parent, new ItemFilter() {
				@Override
				public boolean acceptName(String n, boolean dir) {
					return n.equals(fsName);
				}

				@Override
				public boolean acceptItem(FileInfo f) {
					return f.path.equals(fsPath);
				}

				@Override
				public boolean accept() {
					return true;
				}
			});
		}
	}

	/**
	 * Turns every failure of getFileInfo into null, which fetchItem treats as not found.
	 */
	@Override
	public FileInfo getItemMetadata(String child) {
		try {
			return getFileInfo(child);
		} catch (Throwable e) {
			return null;
		}
	}

	@Override
	public FileInfo getRootItem(ProgressListener listener) {
		throw notSupported();
	}

	@Override
	public boolean checkStatus(String path, int flags, boolean write) {
		throw notSupported();
	}

	@Override
	public boolean authorize(String email, String password) throws com.jcraft.jsch.JSchException, com.jcraft.jsch.SftpException, CryptoException, DecodeException, AuthException2, IOException,
			InterruptedException, ExecutionException {
		throw notSupported();
	}

	@Override
	public FileInfo getAccountInfo() {
		throw notSupported();
	}

	@Override
	public String getAuthToken() {
		return null;
	}

	@Override
	public String getDownloadUrl(FileInfo f, boolean getLink) throws Exception {
		return null;
	}

	@Override
	public String[] getLinks(String fPath, String linkType) throws com.jcraft.jsch.JSchException, CryptoException, DecodeException, AuthException2, TransportException, IOException {
		throw notSupported();
	}

	/**
	 * Deletes dir and returns true. An item with remote set is listed first, and each child is
	 * passed to isWritable recursively before dir.delete() runs. A null dir gives false; a failed
	 * delete throws with the path, rethrown unchecked.
	 */
	@Override
	public final boolean isWritable(FileInfo dir) {
		try {
			if (dir == null) {
				return false;
			}

			if (dir.remote) {
				dir.listSorted(new ItemFilter() {
					@Override
					public final boolean acceptItem(FileInfo f) {
						isWritable(f);
						return false;
					}
				});
			}

			if (!dir.delete()) {
				throw new Exception("Failed to delete file: " + dir.path);
			}

			return true;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public void syncFolder(String dPath, List<FileInfo> items, ArchiveDialog.ArchiveSettings archive, ProgressListener listener) throws ArchiveException, IOException, NoSuchMethodException {
		throw notSupported();
	}

	/**
	 * Finds a free name. Without slice, the bare pathPrefix is tried first. Otherwise, or when
	 * that name is taken, indexed names are built from indexer until getFileInfo finds nothing.
	 * The counter advances on every try: if indexer is 1 and indices 1 and 2 are taken, index 3 is
	 * returned and indexer is left at 4.
	 */
	@Override
	public final String uploadBlock(String pathPrefix, String extension, AtomicInteger indexer, boolean slice) throws FileException, DecodeException, IOException, InterruptedException,
			NoSuchMethodException, ExecutionException {

		String nameToUse;

		if (!slice) {
			nameToUse = pathPrefix;
			if (getFileInfo(nameToUse) == null) {
				return nameToUse;
			}
		}

		do {
			nameToUse = PathUtils.buildIndexedName(pathPrefix, indexer.getAndIncrement(), extension);
		} while (getFileInfo(nameToUse) != null);

		return nameToUse;
	}

	@Override
	public boolean isAvailable(String userName, int flags, boolean write) {
		throw notSupported();
	}

	@Override
	public boolean supportsRange(String path, int flags, boolean write) {
		throw notSupported();
	}

	@Override
	public boolean downloadFile(String from, ProgressListener listener, boolean createDst, boolean overWrite, int bufferSize) {
		throw notSupported();
	}

	@Override
	public void moveItems(List<FileInfo> from, String destPath, ProgressListener listener) throws ArchiveException {
		throw notSupported();
	}

	@Override
	public void removeItem(String key) {}

	@Override
	public void refreshToken() {}

	@Override
	public boolean deleteItems(List<FileInfo> items, ProgressListener listener) {
		throw notSupported();
	}

	@Override
	public boolean updateSize(FileInfo fi, long newSize, boolean move) {
		throw notSupported();
	}

	@Override
	public boolean supportsThumbnails() {
		return false;
	}

	@Override
	public String getDisplayName() {
		throw new NullPointerException();
	}

	public Map<String, String> getExtras() {
		return new LinkedHashMap<String, String>();
	}

	/**
	 * Appends each extra as a key=value line unless the token already contains key=, then strips
	 * one trailing newline. For example, incomingId a=1 with extras {a=1, b=2} gives a=1\nb=2, and
	 * null with no extras gives an empty string.
	 */
	@Override
	public final String getLinkToken(final String incomingId) {
		String id = incomingId != null ? incomingId : "";

		Map<String, String> ex = getExtras();

		if (ex.size() > 0) {
			// Makes the first appended pair start on its own line.
			if (id.length() > 0 && !id.endsWith("\n")) {
				id += "\n";
			}

			for (String key : ex.keySet()) {
				if (!id.contains(key + "=")) {
					id += key + "=" + ex.get(key) + "\n";
				}
			}
		}

		if (id.length() > 0 && id.endsWith("\n")) {
			id = id.substring(0, id.length() - 1);
		}

		return id;
	}

	/**
	 * Only items with remote set are scanned. Sizes are summed in the non-preview path only while
	 * fi.cacheTime is still 0. When getOwnerPackage returns a value, it replaces the description,
	 * sets the 2097152 marker in blockSize and notifies the callback. Returns true for every
	 * remote item.
	 */
	@Override
	public boolean applyPermissions(FileInfo fi, ListItemView holder, GridBase.ItemCallback callback) {
		if (!fi.remote) {
			return false;
		}

		scanChildren(fi, holder, fi, callback, Thread.currentThread(), fi.cacheTime == 0);

		String detail = AppUtils.getOwnerPackage(fi);
		if (detail != null) {
			fi.blockSize = 2097152;
			fi.setDescription(detail);
		}

		if (detail != null) {
			callback.onItemClicked(fi, holder);
		}

		return true;
	}

	@Override
	public final boolean supportsTrash() {
		// EncFsExplorer defers to its backend; any subclass not listed here reports false.
		return this instanceof FileSystemProvider 
				|| this instanceof ContentUriFileSystem 
				|| this instanceof SmbFileSystem 
				|| this instanceof UsbFileProvider 
				|| (this instanceof EncFsExplorer && ((EncFsExplorer) this).backend.supportsTrash());
	}

	@Override
	public final boolean supportsSearch() {
		return this instanceof EncFsExplorer;
	}

	@Override
	public final boolean supportsSharing() {
		return this instanceof ArchiveFileSystem || this instanceof ArchiveContainer;
	}

	@Override
	public boolean exists(String userName) {
		return false;
	}

	@Override
	public Storages.Storage.SpaceStats getCacheEntry(String path) {
		return new Storages.Storage.SpaceStats(0, 0);
	}

	@Override
	public final boolean supportsVersions() {
		return this instanceof ArchiveFileSystem;
	}

	@Override
	public boolean isAuthenticated() {
		return true;
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public CloudProvider getSettings() {
		return null;
	}

	/**
	 * Collects every non-null item passed to the filter; the list is only as full as findItem
	 * makes it, and stays empty with the base findItem.
	 */
	@Override
	public final List<FileInfo> listFolder(String path) {
		final List<FileInfo> items = new ArrayList<FileInfo>();

		findItem(path, new ItemFilter() {
			@Override
			public final boolean acceptItem(FileInfo f) {
				if (f != null) {
					items.add(f);
				}
				return false;
			}
		});

		return items;
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the original throwable propagates unchanged; the
		// RuntimeException return type only lets callers write throw sneakyThrow(e) to satisfy
		// flow analysis.
		throw (T) thrown;
	}
}
