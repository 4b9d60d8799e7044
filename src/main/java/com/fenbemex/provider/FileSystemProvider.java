/*
 * Carries out local file operations: deletion, renaming, copying, chunked writes, directory
 * creation, child lookup, stat and stream opening. Each operation tries back ends in a fixed
 * order. Most check root mode first and hand the work to RootHelper, send secondary-storage paths
 * to SafHelper, then try plain java.io.File, and fall back to RootHelper for paths outside the
 * known storages or to SafHelper on newer SDKs. Results come back as FileInfo objects, with null
 * or false meaning failure. The settings and storage layout are read from AppImpl on every call,
 * so a change there affects the next call.
 */
package com.fenbemex.provider;

import lombok.SneakyThrows;

import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.StreamUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.ProgressListener;
import com.fenbemex.activities.BaseActivity;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.fileio.BufferedFileInput;
import com.fenbemex.fileio.DocumentOutputStream;
import com.fenbemex.fileio.InfoInputStream;
import com.fenbemex.fileio.MiRandomAccessFile;
import com.fenbemex.fileio.TempInputStream;
import com.fenbemex.fileio.TempOutputStream;
import com.fenbemex.resources.MediaStoreHelper;
import com.fenbemex.resources.SafHelper;
import com.fenbemex.resources.RootHelper;
import com.fenbemex.resources.Storages;
import com.fenbemex.resources.UsbHelper;

import errors.DecodeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public final class FileSystemProvider extends AbstractFileSystem {

    /**
     * The external storage root, read once when the provider is built; updateSize uses it to skip
     * one folder under Android/data.
     */
    public final String sdCardPath ;

    FileSystemProvider() {
        sdCardPath = Storages.getExternalStoragePath();
    }

    /**
     * Deletes one item and returns whether it is gone; recursive requests are refused with false.
     */
    @Override
    public final boolean refreshItem(final FileInfo fi, int secureCount, final ProgressListener l,
                                    boolean recursive) {
        if (recursive) {
            return false;
        }
        File f = new File(fi.path);
        // A secureCount of 2 on a non-remote item overwrites the content before deleting it.
        if (secureCount == 2 && !fi.remote) {
            return secureDelete(fi, l);
        }

        // A failed root delete is not final: the plain and helper paths below are still tried.
        if (AppImpl.settings.isRootMode() && RootHelper.getInstance().deleteFile(fi.path, fi.remote, true)) {
            return true;
        }

        // For secondary paths the SafHelper result is final, and File.delete is never attempted.
        if(AppImpl.storages.isSecondaryPath(fi.path)) {
            return SafHelper.deleteDocument(fi.path);
        }
        if (f.delete()) {
            return true;
        }

        // For paths outside the storages the root result is final, so the SDK 19 SafHelper attempt
        // below only runs for paths inside them.
        if(AppImpl.storages.isOutsideStorages(fi.path, false)){
            return RootHelper.getInstance().deleteFile(fi.path, fi.remote, true);
        }

        if(AndroidVersion.atLeastSdk19() && SafHelper.deleteItem(fi)){
            return true;
        }

        // A file that no longer exists counts as deleted even though every attempt above failed.
        boolean exists = f.exists();
        DebugLog.logDebug("Not deleted. Exists: " + exists +
                ", Can read: " + f.canRead() + ", Can write: " + f.canWrite());
        return !exists;
    }

    /**
     * Renames from to to with one back end and returns the new FileInfo, or null. The root-mode
     * and secondary-path branches return their result without falling through. SafHelper receives
     * only the target's name, not its folder. A failed renameTo retries as root only for paths
     * outside the storages.
     */
    private FileInfo moveFile(File from, File to) {
        if (AppImpl.settings.isRootMode()) {
            return RootHelper.getInstance().moveFileSimple(from.getAbsolutePath(), to.getAbsolutePath());
        } else if (AppImpl.storages.isSecondaryPath(from.getPath())) {
            return SafHelper.renameItem(from, to.getName());
        } else if(from.renameTo(to)) {
            return getFileInfo(to.getPath());
        } else if(AppImpl.storages.isOutsideStorages(from.getPath(), false)){
            return RootHelper.getInstance().moveFileSimple(from.getAbsolutePath(), to.getAbsolutePath());
        } else {
            return null;
        }
    }

    /**
     * Renames the item at dir.path to name inside the same parent folder and returns its FileInfo;
     * nothing new is created.
     */
    @Override
    public final FileInfo createFolder(FileInfo dir, String name) {
        String path = dir.path;
        File source = new File(path);
        File target = new File(AppUtils.joinPath(AppUtils.getParentPath(path), name));
        // Case-only change, e.g. "Photos" to "photos": the paths differ but match ignoring case.
        // The item is first moved to "photos" plus the current millis, because a case-insensitive
        // file system may treat the two names as one file.
        if (!source.getPath().equals(target.getPath()) && source.getPath().equalsIgnoreCase(target.getPath())) {
            // Name differs only in case: move through a temporary name first
            File tempFile = new File(AppUtils.joinPath(AppUtils.getParentPath(path), name) + System.currentTimeMillis());
            // If the temporary move fails, the direct move below is still attempted from the
            // original name.
            if (moveFile(source, tempFile) != null) {
                source = tempFile;
            }
        }
        return moveFile(source, target);
    }

    /**
     * Moves the item to the full path dest, so unlike createFolder it can change folders.
     */
    @Override
    public final FileInfo renameItem(final FileInfo fi, String dest, ProgressListener l) {
        File source = new File(fi.path);
        File target = new File(dest);
        if (AppImpl.settings.isRootMode()) {
            return RootHelper.getInstance().moveFile(source, target, true);
        } else if(AppImpl.storages.isSecondaryPath(fi.path)) {
            // From SDK 24 SafHelper moves the item itself. Older SDKs move it as root, honouring
            // the ownership setting, and then reload the result through SafHelper.
            if(AndroidVersion.atLeastSdk24()){
                return SafHelper.moveItem(source, target);
            } else {
                FileInfo moved = RootHelper.getInstance().moveFile(source, target, AppImpl.settings.isPreserveOwnership());
                return moved != null ? SafHelper.getItem(moved.path) : null;
            }
        } else if(source.renameTo(target)){
            return getFileInfo(target.getPath());
        }else if(AppImpl.storages.isOutsideStorages(fi.path, false)){
            return RootHelper.getInstance().moveFile(source, target, true);
        } else {
            // Last resort when renameTo failed inside the storages; the root move's shareInfo is
            // dropped from the result.
            FileInfo moved = RootHelper.getInstance().moveFile(source, target, true);
            if (moved != null) {
                moved.shareInfo = null;
            }
            return moved;
        }
    }

    /**
     * Copies srcFile to dst, or with copy false resumes into an existing dst, and returns the
     * destination's FileInfo or null.
     */
    @Override
    @SneakyThrows
    public final FileInfo transferItem(final FileInfo srcFile, String dst, boolean copy,
                                       final ProgressListener listener,
                                       final Properties prop) {
        FileInfo dstFile = null;
        boolean isSuccess = true;
        // Encryption is requested by the mere presence of an "encrypt" property; its value is
        // never read.
        boolean isEncrypted = prop != null && prop.getProperty("encrypt") != null;
        File dstFinalFile = new File(dst);
        long len = 0;
        boolean isOutsideStorages = AppImpl.storages.isOutsideStorages(dst, false);

        // Streams in-process when the source is local and the destination is inside the storages
        // or encrypted. Otherwise RootHelper does the copy.
        if (!srcFile.remote && (isEncrypted || !isOutsideStorages)) {

            long startOffset = 0;
            // When resuming, the bytes already in dst are the offset. For example, 1000 of 5000
            // bytes present means reading from 1000, appending, and first reporting progress 1000
            // of 5000.
            if (!copy) {
                startOffset = dstFinalFile.length();
            }

            if (listener != null) {
                listener.onProgress(startOffset, srcFile.extraSize);
            }

            len = StreamUtils.copyStream(openStream(srcFile, startOffset),
                    openFileOutputStream(dstFinalFile, startOffset > 0), startOffset,
                    srcFile.extraSize, 262144, listener, true);
            // Success means the bytes copied equal srcFile.extraSize, or srcFile.hashKey equals
            // DebugLog.logSize.
            isSuccess = len == srcFile.extraSize || srcFile.hashKey == DebugLog.logSize;

            // Only destinations outside the storages are stat-ed here. Others get a copy of
            // srcFile below, repointed at dst.
            if ((isSuccess || isEncrypted) && isOutsideStorages) {
                dstFile = getFileInfo(dstFinalFile.getPath());
            }
        } else {
            // A non-empty aliasPath makes the destination a symlink to that alias instead of a
            // copy.
            if (srcFile.aliasPath.length() > 0) {
                dstFile = RootHelper.getInstance().createSymlink(dstFinalFile.getAbsolutePath(),
                        srcFile.aliasPath);
                isSuccess = dstFile != null;
                if (isSuccess) {
                    len = dstFile.extraSize;
                }
            } else {
                // A remote source goes through RootHelper.setPermissions and a local one through
                // RootHelper.copyFile; either way the returned FileInfo's extraSize becomes the
                // length.
                if (srcFile.remote) {
                    dstFile = RootHelper.getInstance().setPermissions(srcFile, dstFinalFile);
                }else {
                    dstFile = RootHelper.getInstance().copyFile(srcFile, dstFinalFile);
                }
                isSuccess = dstFile != null;
                if (isSuccess) {
                    len = dstFile.extraSize;
                }
            }
            // Helper copies give no intermediate progress, only a single "complete" report once
            // they return.
            if (listener != null) {
                listener.onProgress(srcFile.extraSize, srcFile.extraSize);
            }
        }

        // Encrypted transfers return a FileInfo even when the length check failed.
        if ((isSuccess || isEncrypted)) {
            if (dstFile == null) {
                dstFile = srcFile.copy();
            }
            // initQuery rebinds the copied info to this provider and the destination path, so no
            // source fields leak into its identity.
            dstFile.initQuery(this, dstFinalFile.getPath());
            dstFile.extraSize = len;
            // srcFile.size holds a modification time (see toFileInfo). It is applied to dst and
            // stored only if updateSize managed to set it on disk.
            if(updateSize(dstFile, srcFile.size, false)){
                dstFile.setSize(srcFile.size);
            }
            return dstFile;
        }
        DebugLog.logWarnText("NULL or Dst length != Src length");
        return null;
    }

    /**
     * Writes the next chunk from chunker into dst at offset, appending when offset is above 0, and
     * returns the destination's info or null.
     */
    @Override
	@SuppressWarnings("resource")
	@SneakyThrows
	public final FileInfo uploadChunk(StreamChunker chunker, long offset,
			String dst, ProgressListener listener, Properties prop,
			boolean isLast) {
		// chunk.start is used below both as the progress total and as the byte count the copy must
		// reach.
		StreamChunker.StreamChunk chunk = chunker.nextChunk(offset);

		if (listener != null) {
			listener.onProgress(offset, chunk.start);
		}

		OutputStream out = openFileOutputStream(new File(dst), offset > 0);
		// A DocumentOutputStream may write somewhere other than dst, so its own path is used for
		// the lookup and permission changes.
		String outPath = out instanceof DocumentOutputStream ? ((DocumentOutputStream) out).path
				: dst;
		long len = StreamUtils.copyStream(chunk.stream, out, offset,
				chunk.start, 262144, listener, true);

		// A chunk.start of 0 counts as success whatever was copied.
		boolean isSuccess = (len == chunk.start || chunk.start == 0);
		boolean isEncrypted = prop != null
				&& prop.getProperty("encrypt") != null;
		if (isSuccess || isEncrypted) {
			FileInfo dstFile = getFileInfo(outPath);

			if (dstFile != null && prop != null) {
				String modified = prop.getProperty("modified");
				if (modified != null) {
					// The "modified" property is parsed as a long, so a non-numeric value throws
					// NumberFormatException; the result of updateSize is ignored.
					updateSize(dstFile, Long.parseLong(String.valueOf(modified)), false);
				}
			}

			// Runs only for items carrying shareInfo, outside the app directory, and where
			// remountForAppData returns false.
			if (dstFile != null && dstFile.shareInfo != null
					&& !RootHelper.isInAppDir(outPath)
					&& !RootHelper.getInstance().remountForAppData(new File(outPath), false)) {
				// shareInfo is updated only after the chmod or chown command succeeds, so it keeps
				// matching what is on disk.
				if (!"-rw-r--r--".equals(dstFile.getShareName())
						&& RootHelper.getInstance().chmod(outPath, 644, false)) {
					dstFile.shareInfo.flags = "-rw-r--r--";
				}
				if (dstFile.shareInfo.getOwnerId() != -1
						&& RootHelper.getInstance().chown(outPath, 0, 0, false)) {
					dstFile.shareInfo.owner = "0";
					dstFile.shareInfo.group = "0";
				}
			}

			return dstFile;
		}
		DebugLog.logWarnText("NULL or Dst length != Src length");
		return null;
	}

    /**
     * Creates the directory at path if missing and returns its info. The listener hears only about
     * directories created here.
     */
    @Override
    public final FileInfo fetchItemWithRetries(final String path, final ProgressListener listener,
                                               int flags) {
        FileInfo fi = null;
        File f = new File(path);
        // In non-root mode an existing directory skips creation and, with fi still null, is
        // stat-ed by getFileInfo at the end.
        if (!AppImpl.settings.isRootMode()) {
            if (AppImpl.storages.isSecondaryPath(path)) {
                fi = SafHelper.makeDirectory(path);
            } else if (!f.exists()) {
                if(AppImpl.storages.isOutsideStorages(path, false)){
                    fi = RootHelper.getInstance().createDirectory(f, flags);
                } else if (f.mkdir()) {
                    fi = toFileInfo(f);
                } else if (AndroidVersion.atLeastSdk19()) {
                    fi = SafHelper.fromFile(f);
                }
            }
        } else {
            fi = RootHelper.getInstance().createDirectory(f, flags);
        }
        if (fi != null) {
            if (listener != null) {
                listener.onProgressPath(fi.path, true);
                listener.onProgressFi(fi);
            }
            return fi;
        }
        // Also reached when every creation attempt returned null, so a failed mkdir still yields
        // info if something already exists there.
        return getFileInfo(path);
    }

    /**
     * Rethrows a DecodeException unchecked, without declaring it.
     */
    @Override
    public final FileInfo findItem(String path, final ItemFilter filter) {
        try {
            return findItemChecked(path, filter);
        } catch (DecodeException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Lists path and returns the first child that filter.acceptItem accepts, or null.
     */
    private FileInfo findItemChecked(String path, final ItemFilter filter) throws DecodeException {

        // While a permission request is pending, nothing is listed and the result is null.
        if(BaseActivity.permissionRequestPending){
            return  null;
        }

        if (AppImpl.settings.isRootMode()) {
            return RootHelper.getInstance().lookupFile(new File(path), filter, true);
        } else {

            boolean isSaf = AppImpl.storages.isSecondaryPath(path);
            // The true flag, unlike the false used elsewhere, changes how isOutsideStorages judges
            // the path before local listing is chosen.
            if(isSaf || !AppImpl.storages.isOutsideStorages(path, true)){
                String names[] = new File(path).list();
                // A null listing means the folder could not be read: secondary paths retry through
                // SafHelper, and others fail with DecodeException.
                if(names == null){
                    if(isSaf){
                        return SafHelper.listItems(path, filter);
                    }else{
                        throw sneakyThrow(new DecodeException());
                    }
                }else {
                    // The interrupt flag is checked per entry, so a cancelled search returns null
                    // instead of finishing the folder.
                    Thread thread = Thread.currentThread();
                    Storages.Storage storage = AppImpl.storages.getStorageForPath(path);
                    Map<String, MediaStoreHelper.FolderSize> folderSizes = null;
                    for (String name : names) {
                        if (thread.isInterrupted()) {
                            return null;
                        }

                        String file = AppUtils.joinPath(path, name);
                        // The cheap name test runs only when filter.accept() is true; otherwise
                        // every entry is built into a FileInfo.
                        if (filter.accept() && !filter.acceptName(name, new File(file).isDirectory())) {
                            continue;
                        }
                        FileInfo fi = createFileInfo(file);
                        fi.rootPath = storage.path;
                        // Folder sizes are fetched at most once per listing, on the first remote
                        // entry, and looked up by name. totalSize goes into cacheTime and counts
                        // into dimensions.
                        if (fi.remote && AppImpl.settings.isFolderSizeEnabled()) {
                            if(folderSizes == null) {
                                folderSizes = MediaStoreHelper.folderSizes(path);
                            }
                            if (folderSizes != null) {
                                MediaStoreHelper.FolderSize size = folderSizes.get(fi.getName());
                                if(size != null) {
                                    fi.cacheTime = size.totalSize;
                                    fi.dimensions = size.counts;
                                }
                            }
                        }
                        if (filter.acceptItem(fi)) {
                            return fi;
                        }
                    }
                }
            } else {
                return RootHelper.getInstance().lookupFile(new File(path), filter, true);
            }
        }
        return null;
    }

    /**
     * Uses the same back-end order as the other lookups: root mode, then secondary path, then
     * outside storages as root, then plain File.exists.
     */
    public static boolean exists(File f) {
        if (AppImpl.settings.isRootMode()) {
            return RootHelper.getInstance().exists2(f);
        } else {
            if(AppImpl.storages.isSecondaryPath(f.getPath())) {
                return SafHelper.exists3(f.getPath());
            } else if(AppImpl.storages.isOutsideStorages(f.getPath(), false)){
                return RootHelper.getInstance().exists2(f);
            }
            return f.exists();
        }
    }

    /**
     * Matches the last path component against each storage's shortName ignoring case. For example,
     * "/x/SDCARD" against shortName "sdcard" returns that storage's path; no match returns null.
     */
    public static String getVolumeName(String path) {
        path = AppUtils.normalizePath(path);
        Storages storages = AppImpl.storages;
        String name = PathUtils.getFileName(path);
        for (Storages.Storage storage : storages.getStorages(true)) {
            if (name.equalsIgnoreCase(storage.shortName)) {
                return storage.path;
            }
        }
        return null;
    }

    @Override
    public final InputStream openStream(final FileInfo fi, long offset) {
        try {
            File f = new File(fi.path);
            boolean canRead = f.canRead();
            // canRead is confirmed by opening the file and reading one byte; any failure there
            // marks it unreadable and switches to the fallbacks.
            if (canRead) {
                // Make sure the file can really be opened
                FileInputStream probe = null;
                try {
                    probe = new FileInputStream(f);
                    StreamUtils.readByte(probe);
                } catch (Exception e) {
                    canRead = false;
                } finally {
                    CommonUtils.closeQuietly(probe);
                }
            }
            // The permissions found here are written back into fi as a side effect of opening.
            fi.setPermissions(canRead, f.canWrite());
            InputStream in = null;
            if (canRead) {
                in = new FileInputStream(f);
            } else if (AppImpl.storages.isOutsideStorages(fi.path , false)) {
                // Below SDK 21 InfoInputStream is tried first and its errors are swallowed;
                // TempInputStream is the fallback.
                if (!AndroidVersion.atLeastSdk21()) {
                    try {
                        in = new InfoInputStream(fi);
                    } catch (Throwable th) {
                    }
                }
                if (in == null) {
                    RootHelper.getInstance();
                    in = new TempInputStream(fi);
                }
            } else if (AppImpl.storages.isSecondaryPath(f.getPath())) {
                in = SafHelper.openStream(fi.path);
            }

            // Two more fallbacks in order: SafHelper, then a plain FileInputStream, whose
            // exception for a missing file is caught below.
            if(in == null){
                in = SafHelper.openInputStream2(fi);
            }

            if(in == null){
                in = new FileInputStream(fi.path);
            }

            // Buffers with 262144 bytes and then skips to offset, so callers always receive a
            // positioned stream.
            InputStream buffered = new BufferedFileInput(in, 262144);
            StreamUtils.skipFully(buffered, offset);
            return buffered;
        } catch (OutOfMemoryError | Exception e) {
            DebugLog.logError(e);
        }
        return null;
    }

    /**
     * Opens file positioned at offset; any error yields null without logging.
     */
    public static InputStream openInputStream(File file, long offset) {
        try {
            InputStream out = new FileInputStream(file);
            StreamUtils.skipFully(out, offset);
            return out;
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public final InputStream openThumbnail(String path) {
        return null;
    }

    /**
     * Failures are logged and reported as null instead of thrown.
     */
    @Override
    public final OutputStream openOutputStream(String path, boolean append) {
        try {
            return openOutputStream2(path, append);
        } catch (Exception e) {
            DebugLog.logErrorException("OUTPUT", e);
        }
        return null;
    }

    /**
     * Rethrows FileNotFoundException unchecked, so callers that declare nothing still see it.
     */
    @SuppressWarnings("resource")
	public static OutputStream openFileOutputStream(File file, boolean append) {
        try {
            return openFileOutputStreamChecked(file, append);
        } catch (FileNotFoundException e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("resource")
    private static OutputStream openFileOutputStreamChecked(File file, boolean append) throws FileNotFoundException {
        OutputStream out = null;

        // Creating the file first matters because File.canWrite returns false for a missing file,
        // which would force the fallbacks below.
        if(!append){
            createFile(file);
        }

        boolean canWrite = file.canWrite();

        // An append-mode open creates nothing and truncates nothing, so it can probe writability
        // without touching the content.
        if(!canWrite){
            // Open in append mode once, then check again
            FileOutputStream probe = null;
            try {
                probe = new FileOutputStream(file, true);
            } catch (Throwable th) {
            } finally {
                CommonUtils.closeQuietly(probe);
            }
            canWrite = file.canWrite();
        }

        if (canWrite) {
            try {
                out = new FileOutputStream(file, append);
            } catch (Throwable th) {
            }
        }

        // Fallbacks: outside-storage paths get TempOutputStream and secondary paths SafHelper. SDK
        // 19 and 20 try SafHelper and then TempOutputStream; anything else fails with
        // FileNotFoundException.
        if(out == null) {
            if (AppImpl.storages.isOutsideStorages(file.getPath(), false)) {
                out = new TempOutputStream(file.getPath(), true);
            } else if (AppImpl.storages.isSecondaryPath(file.getPath())) {
                out = SafHelper.openOutputStream4(file.getPath(), append);
            } else {
                if(AndroidVersion.atLeastSdk19() && !AndroidVersion.atLeastSdk21()){
                    out = SafHelper.createOutputStream(file.getPath(), append);
                    if(out != null){
                        return out;
                    }
                    DebugLog.logDebug("Os KitKat");
                    out = new TempOutputStream(file.getPath(), false);
                }else {
                    DebugLog.logDebug("Os Why?!");
                    throw sneakyThrow(new FileNotFoundException());
                }
            }
        }
        return out;
    }

	public static OutputStream openOutputStream(File file, boolean append) {
		return openFileOutputStream(file, append);
	}

	public static OutputStream openOutputStream2(String path, boolean append) {
		return openFileOutputStream(new File(path), append);
	}

    /**
     * Returns the children newest first, or an empty array when listFiles gives null for a
     * non-directory or unreadable folder.
     */
    public static File[] listSorted(File f) {
		File[] files = f.listFiles();
		if (files != null) {
			Arrays.sort(files, FileModifiedComparator.INSTANCE);
			return files;
		}
		return new File[0];
    }


    /**
     * Returns info for path, or null when nothing exists inside the storages.
     */
    @Override
    public final FileInfo getFileInfo(String path) {
        File f = new File(path);
        boolean exists = f.exists();
        if (!AppImpl.settings.isRootMode()) {
            if (AppImpl.storages.isSecondaryPath(path)) {
                FileInfo fi = SafHelper.getItem(path);
                // When SafHelper finds nothing but the file exists and is readable, plain File
                // info is used instead.
                if (fi == null && exists && f.canRead()) {
                    return toFileInfo(f);
                }
                return fi;
            } else if (AppImpl.storages.isOutsideStorages(path, false)) {
                return RootHelper.getInstance().statFile(f, true, true);
            } else if (exists) {
                return toFileInfo(f);
            }
        } else {
            return RootHelper.getInstance().statFile(f, true, true);
        }
        return null;
    }

    /**
     * Despite its name, sets the item's modification time to size via RootHelper. It stores the
     * value in fi and returns true only when that succeeds.
     */
    @Override
    public final boolean updateSize(final FileInfo fi, final long size, boolean force) {
        // Zero or negative times are refused before any setting is checked.
        if (size <= 0) {
            return false;
        }
        try {
            if (force || (AppImpl.settings.allowSystemWrite())) {
                // Paths of at most 30 characters always pass. Longer ones are skipped only when
                // they start with sdCardPath + "/Android/data/com.fenbemex".
                if (fi.path.length() <= 30 || !fi.path.startsWith(sdCardPath + "/Android/data/com.fenbemex")) {
                    if (RootHelper.getInstance().setModifiedTime(fi.path, size, force)) {
                        fi.setSize(size);
                        return true;
                    }
                }
            }
        } catch (Throwable th) {
            DebugLog.logErrorTag("SDExplorer", PathUtils.describeError(th));
        }
        return false;
    }

    /**
     * Returns its argument unchanged, not the parent folder.
     */
    @Override
    public final String getParentPath(String path) {
        return path;
    }

    @Override
    public final boolean isReady() {
        return true;
    }

    @Override
    public final Storages.Storage.SpaceStats getCacheEntry(String path) {
        return Storages.getSpaceStats(path);
    }

    /**
     * Applies mode through RootHelper.chmod and reports its result.
     */
    @Override
    public final boolean checkStatus(String path, int mode, boolean force) {
        return RootHelper.getInstance().chmod(path, mode, force);
    }

    /**
     * Builds info for the local filesystem from a File, without RootHelper or SafHelper.
     */
    public static FileInfo toFileInfo(File file) {
        FileInfo fi = FileInfo.create(ArchiveResolver.localFs, file.getPath(), file.isDirectory());
        fi.setPermissions(file.canRead(), file.canWrite());
        fi.hiddenFlag = file.isHidden();
        // setSize receives the modification time; updateSize and transferItem rely on size holding
        // this value.
        fi.setSize(file.lastModified());
        // extraSize gets the byte length unless FileInfo.create marked the item remote; length
        // errors leave it unset.
        if (!fi.remote) {
            try {
                fi.extraSize = file.length();
            } catch (Throwable th) {
            }
        }
        return fi;
    }

    public static FileInfo createFileInfo(String path) {
        return toFileInfo(new File(path));
    }

    // The same as createFileInfo and deleteRecursive, under the names some callers use.

    public static FileInfo getFileInfo2(String path) {
        return createFileInfo(path);
    }

    public static FileInfo resolve(String path) {
        return createFileInfo(path);
    }

    public static boolean delete(File file) {
        return deleteRecursive(file);
    }

    /**
     * Runs argv and then "blockdev --getbsz" as root, appending both into the same builders.
     * Returns {output, error}.
     */
    @Override
    public String[] getLinks(String path, String argv) {
        StringBuilder output = new StringBuilder();
        StringBuilder error = new StringBuilder();
        RootHelper.getInstance().runChecked(argv, output, error, "0", 4000);
        String cmd = "blockdev --getbsz";
        RootHelper.getInstance().runChecked(cmd, output, error, "0", 4000);
        return new String[]{output.toString(), error.toString()};
    }

    @Override
    public boolean supportsRange(String path, int uid, boolean recursive) {
        RootHelper shellRunner = RootHelper.getInstance();
        // An empty path or uid -1 fails before any command runs.
        if (TextUtils.isEmpty(path) || uid == -1) {
            return false;
        }
        // uid is the numeric id; recursive adds -R. Example: uid 1000 with recursive gives chown -R
        // 1000 "path".
        String cmd = String.format(Locale.US, "chown %s%d \"%s\"",
                recursive ? "-R " : "", Integer.valueOf(uid), escapeForShell(path));
        return shellRunner.runChecked(cmd, null, null, path, 4000);
    }

    /**
     * True when RootHelper.createSymlink(src, dst) returns info.
     */
    @Override
    public boolean authorize(String src, String dst) {
        return RootHelper.getInstance().createSymlink(src, dst) != null;
    }

    @Override
    public boolean isAvailable(String path, int gid, boolean recursive) {
        RootHelper shellRunner = RootHelper.getInstance();
        if (TextUtils.isEmpty(path) || gid == -1) {
            return false;
        }
        // Same pattern as supportsRange with chgrp. For example, gid 1015 and recursive gives
        // chgrp -R 1015 "path".
        String cmd = String.format(Locale.US, "chgrp %s%d \"%s\"",
                recursive ? "-R " : "", Integer.valueOf(gid), escapeForShell(path));
        return shellRunner.runChecked(cmd, null, null, path, 4000);
    }

    // Escapes the characters that stay special inside double quotes in a shell
    private static String escapeForShell(String path) {
        // For example, my "a"$b becomes my \"a\"\$b; backslash and backtick get the same prefix.
        return path.replaceAll("([\\\\\"$`])", "\\\\$1");
    }

    /**
     * Returns the constant 262144, the same number this class uses as its copy buffer size.
     */
    @Override
    public int getMaxParallelUploads() {
        return 262144;
    }

    /**
     * Only opens the memory card settings through UsbHelper.
     */
    @Override
    public void refreshToken() {
        UsbHelper.openMemoryCardSettings();
    }

    /**
     * Returns false when the file already exists or creation throws. Only a "File name too long"
     * error is logged.
     */
    private static boolean createFile(File file) {
        try {
            return file.createNewFile();
        } catch (Throwable th) {
            String errMsg = PathUtils.getErrorMessage(th);
            String errDesc = "CNF";
            if(errMsg.equals("File name too long")){
               DebugLog.logErrorFormat("SDExplorer", errDesc, errMsg);
            }
        }
        return false;
    }

    /**
     * mode is parsed by StreamUtils.parseMode. On SDK 21+ a missing plain file is retried as a
     * document; older SDKs rethrow.
     */
    public static ParcelFileDescriptor openFileDescriptor(String path, String mode) throws FileNotFoundException {
        try {
            return ParcelFileDescriptor.open(new File(path),
                    StreamUtils.parseMode(mode));
        }catch (FileNotFoundException e){
            if(AndroidVersion.atLeastSdk21()){
                return openDocumentFileDescriptor(path, mode);
            }
            throw e;
        }
    }

    /**
     * Any helper error becomes FileNotFoundException; below SDK 21 the result is null.
     */
    public static ParcelFileDescriptor openDocumentFileDescriptor(String path, String mode) throws FileNotFoundException {
        try {
            if(AndroidVersion.atLeastSdk21()){
                return SafHelper.openFileDescriptor2(path, mode);
            }
        }catch (Throwable th){
            throw new FileNotFoundException();
        }

        return null;
    }

    public static boolean deletePath(String path){
        File file = new File(path);
        return deleteRecursive(file);
    }

    /**
     * Deletes children depth-first and ignores their results. The return value reflects only
     * file's own delete, which fails while any child remains. A null file returns false.
     */
    public static boolean deleteRecursive(File file) {
        if(file != null) {
            if(file.isDirectory()){
                File files[] = file.listFiles();
                if(files != null){
                    for(File f : files){
                        deleteRecursive(f);
                    }
                }
            }
            return file.delete();
        } else {
            return false;
        }
    }

    public static void clearPath(String path){
        clearDirectory(new File(path));
    }

    /**
     * Empties a directory but keeps it; a non-directory is deleted itself.
     */
    public static void clearDirectory(File dir) {
        if(dir != null) {
            if(dir.isDirectory()){
                File files[] = dir.listFiles();
                if(files != null){
                    for(File f : files){
                        deleteRecursive(f);
                    }
                }
            } else {
                deleteRecursive(dir);
            }
        }
    }

    public static void makeDirs(String path){
        File dir = new File(path);
        makeDirectories(dir);
    }

    /**
     * A null path is ignored, and the result of mkdirs is not checked.
     */
    public static void makeDirectories(File path) {
        if (path == null) {
            return;
        }

        path.mkdirs();
    }

    // Checks write access to a folder with a temporary test file
    public static boolean isWritable(String path) {
        return testWriteWithApacheLib(new File(path, "test" + System.currentTimeMillis()));
    }

    /**
     * Append mode leaves an existing file's content intact. The test file is removed only if this
     * call created it.
     */
    private static boolean testWriteWithApacheLib(File file) {
        FileOutputStream out;
        boolean exists = file.exists();
        try {
            out = new FileOutputStream(file, true);
        } catch (Exception e) {
            // IO exception is thrown if file is not writable
            return false;
        }
        CommonUtils.closeQuietly(out);
        boolean canWrite =  file.canWrite();

        if (!exists) {
            FileSystemProvider.deleteRecursive(file);
        }
        return canWrite;
    }

    /**
     * Overwrites the item with random bytes, renames it twice, then deletes it; returns whether
     * the final delete succeeded.
     */
    private boolean secureDelete(FileInfo f, ProgressListener l) {
        String mode = null;
        boolean success = false;
        // For root-visible items the file and its parent are opened up with 777, and the parent's
        // old mode is kept for restoring in finally.
        if (f.shareInfo != null) {
            RootHelper.getInstance().chmod(f.path, 777, false);
            FileInfo parent = FileOperations.findInfo(f.getParentPath());
            if (parent != null) {
                mode = parent.shareInfo.flags;
                RootHelper.getInstance().chmod(f.getParentPath(), 777, false);
            }
        }
        try {
            try {
                // createFolder renames within the same folder; if the rename fails, the original
                // item is overwritten and deleted anyway.
                FileInfo moved = f.provider.createFolder(f, "sd-" + System.currentTimeMillis());
                if (moved != null) {
                    f = moved;
                }
            } catch (Throwable th) {
                DebugLog.logErrorFormat("SDExplorer", "RENAME", PathUtils.getErrorMessage(th));
            }
            MiRandomAccessFile raf = null;
            try {
                // Overwrite the content with random bytes before deleting
                SecureRandom sc = new SecureRandom();
                raf = new MiRandomAccessFile(f.path, "rw");
                long sizeFinal = f.extraSize;
                // The batch is a quarter of the size rounded down to a multiple of 1024, between
                // 1024 and 65536. For example, 1,000,000 bytes gives 249856, capped to 65536; 3000
                // bytes gives 0, raised to 1024.
                int batchSize = Math.max(1024, ((int) Math.min(Integer.MAX_VALUE, sizeFinal) / 4 / 1024) * 1024); // Must be 1024 * n
                batchSize = Math.min(batchSize, 65536);
                byte[] bytes = new byte[batchSize];
                long totalWriteBytes=0;

                // Only whole batches are written, so 3000 bytes receive 3072 random bytes and
                // progress can pass sizeFinal. A size of 0 writes nothing.
                while (totalWriteBytes<sizeFinal) {
                    sc.nextBytes(bytes);
                    raf.write(bytes);
                    totalWriteBytes+=bytes.length;
                    if (l != null) {
                        l.onProgress(totalWriteBytes, sizeFinal);
                    }
                }
            } finally {
                CommonUtils.closeQuietly(raf);
            }
            // Second rename before deleting; if it fails, the first-renamed item is deleted
            // directly.
            FileInfo renamed = createFolder(f, "new_name_" + System.currentTimeMillis());
            if (renamed != null) {
                success = renamed.delete();
            } else {
                success = f.delete();
            }
            return success;
        } catch (Throwable th) {
            DebugLog.logErrorException("SECURE_DELETE", th);
            return false;
        } finally {
            // The parent stays in the same folder across both renames, so its saved mode is
            // restored at the right path.
            if (!TextUtils.isEmpty(mode)) {
                RootHelper.getInstance().chmodFromString(f.getParentPath(), mode);
            }
            DebugLog.logDebug("Secure delete done.");
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        // The cast to T is erased at runtime, so any Throwable passes through unchecked. The
        // RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) th;
    }

}
