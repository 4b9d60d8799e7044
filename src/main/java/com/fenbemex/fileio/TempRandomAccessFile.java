/*
 * Gives RandomAccessFile access to a path through a temp working copy that RootHelper creates and
 * moves. With a mode containing "r", the file is first copied to a temp file named after the
 * original plus a nanoTime suffix; otherwise an empty cache-dir file is used. On close, a mode
 * containing "w" moves the copy over the original and sets its permissions and owner, and any
 * other mode deletes the copy.
 */
package com.fenbemex.fileio;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.resources.RootHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public final class TempRandomAccessFile implements Closeable {
	private boolean readable, writable;
	private File tempFile;
	private final File file;
	/**
	 * Package-visible so that MiRandomAccessFile can call the working copy directly.
	 */
	RandomAccessFile raf;

	public TempRandomAccessFile(String path, String mode) throws FileNotFoundException {
		file = new File(path);
		// Flags are tested by substring, so "rw" sets both flags and a null mode sets neither.
		readable = mode != null && mode.contains("r");
		writable = mode != null && mode.contains("w");
		if (readable) {
			tempFile = new File(AppUtils.getTempPath(), file.getName() + "_" + System.nanoTime());
			RootHelper.getInstance().chmod(tempFile.getPath(), 777, false);
			RootHelper.getInstance().copyFile(FileInfo.createInfo(ArchiveResolver.localFs, path, false), tempFile);
		} else {
			tempFile = AppUtils.fileInCacheDir(System.nanoTime() + "");
		}
		try {
			raf = new RandomAccessFile(tempFile, mode);
		} catch (Exception e) {
			DebugLog.logWtfThrowable("TempRAF", "RandomAccessFile", e);
			RootHelper.getInstance().deleteFile(tempFile.getPath(), false, true);
			tempFile = null;
			throw e;
		}
	}

	@Override
	public void close() {
		try {
			raf.close();
		} catch (Exception ignored) {
		}
		CommonUtils.closeQuietly(raf);
		if (tempFile == null) {
			return;
		}
		// Without "w" the copy is not written back, and the temp file is deleted.
		if (writable) {
			// Clearing tempFile here makes a second close stop at the null check.
			FileInfo fi = RootHelper.getInstance().moveFile(tempFile, file, true);
			tempFile = null;
			if (fi != null) {
				RootHelper.getInstance().chmod(file.getPath(), 644, false);
				RootHelper.getInstance().chown(file.getPath(), 0, 0, false);
			} else {
				DebugLog.logErrorTag("TempRAF", "Couldn't move!!");
			}
		} else {
			RootHelper.getInstance().deleteFile(tempFile.getPath(), false, true);
			tempFile = null;
		}
	}
}
