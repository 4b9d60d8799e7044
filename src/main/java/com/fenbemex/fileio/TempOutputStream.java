/*
 * Sends writes meant for a target path into a temp file and moves that file onto the target when
 * the stream closes. The temp file goes to the internal cache dir or the external cache depending
 * on preferCache, and is named after the target plus a nanoTime suffix. After a successful move,
 * the target's permissions and owner are set unless remountForAppData returns true.
 */
package com.fenbemex.fileio;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.RootHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class TempOutputStream extends OutputStream {
	/**
	 * Null after close, so a repeated close returns early without moving or deleting anything.
	 */
	private File tempFile;
	private final File targetFile;
	private OutputStream stream;

	public TempOutputStream(String path, boolean preferCache) throws FileNotFoundException {
		targetFile = new File(path);
		tempFile = preferCache ? AppUtils.fileInCacheDir(targetFile.getName() + "_" + System.nanoTime()) : AppUtils.fileInExternalCache(targetFile.getName() + "_" + System.nanoTime());
		RootHelper.getInstance().chmod(tempFile.getPath(), 777, false);
		try {
			stream = new FileOutputStream(tempFile, false);
		} catch (Exception e) {
			DebugLog.logWtfThrowable("TempOutputStream", "OutputStream", e);
			// Any temp file left by the failed open is removed before the exception is rethrown.
			if (tempFile.exists()) {
				RootHelper.getInstance().deleteFile(tempFile.getPath(), false, true);
			}
			tempFile = null;
			throw e;
		}
	}

	/**
	 * Every write goes straight to the temp file; the target stays untouched until close.
	 */
	@Override
	public void write(int byteVal) throws IOException {
		stream.write(byteVal);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		stream.write(buffer);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		stream.write(buffer, offset, count);
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} catch (Exception ignored) {
		}
		CommonUtils.closeQuietly(stream);
		if (tempFile == null) {
			return;
		}
		// If the move fails, the temp file is deleted and close throws, so the data is not
		// delivered and the caller learns it.
		File moved = tempFile;
		FileInfo fi = RootHelper.getInstance().moveFile(tempFile, targetFile, true);
		// Cleared before the result is checked, so a later close neither moves nor deletes again.
		tempFile = null;
		if (fi != null) {
			if (!RootHelper.getInstance().remountForAppData(targetFile, false)) { 
				RootHelper.getInstance().chmod(targetFile.getPath(), 644, false);
				RootHelper.getInstance().chown(targetFile.getPath(), 0, 0, false);
			}
		} else {
			DebugLog.logErrorTag("TempOutputStream", "Couldn't move!!");
			RootHelper.getInstance().deleteFile(moved.getPath(), false, true);
			throw new IOException("Couldn't move " + moved.getName() + " to " + targetFile.getPath());
		}
	}
}
