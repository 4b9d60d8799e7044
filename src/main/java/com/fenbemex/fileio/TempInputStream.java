/*
 * Opens a file for reading. If the direct open fails, it has RootHelper copy the file into a temp
 * file and reads that instead. The copy goes first to a file under AppUtils.getTempPath() and then
 * to one in the cache dir. The temp file is removed on close and after each failure that follows a
 * copy attempt.
 */
package com.fenbemex.fileio;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.resources.RootHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class TempInputStream extends InputStream {
    /**
     * Set only on the copy path. Null means the stream reads the original file and close has
     * nothing to delete.
     */
    private File tempFile;
    private InputStream stream;

    public TempInputStream(FileInfo fi) throws FileNotFoundException {
        try {
            // The direct open uses the resolved path. Any exception here, not only
            // FileNotFoundException, starts the copy fallback.
            String path = fi.getResolvedPath();
            stream = new FileInputStream(path);
        } catch (Exception e) {
            // read from a temporary copy when the file can't be opened directly
            tempFile = new File(AppUtils.getTempPath(), "" + System.nanoTime());
            FileInfo copy = RootHelper.getInstance().copyFile(fi, tempFile);
            if (copy == null) {
                // The first failed target is removed before the copy is tried in the cache dir.
                FileSystemProvider.deleteRecursive(tempFile);
                tempFile = AppUtils.fileInCacheDir("" + System.nanoTime());
                copy = RootHelper.getInstance().copyFile(fi, tempFile);
            }
            // If the second copy also fails, the copy is deleted and FileNotFoundException is thrown.
            if (copy == null) {
                deleteTemp();
                throw new FileNotFoundException();
            }
            String path = copy.path;
            try {
                stream = new FileInputStream(path);
            } catch (Exception ex) {
                DebugLog.logWtfTag("TempInputStream", "InputStream " + PathUtils.describeError(ex));
                deleteTemp();
                // The open failure is rethrown only after the copy is removed.
                throw ex;
            }
        }
    }

    @Override
    public int read() throws IOException {
        return stream.read();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        return stream.read(buffer, byteOffset, byteCount);
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return stream.skip(byteCount);
    }

    @Override
    public void close() {
        try {
            super.close();
        } catch (Exception ignored) {
        }
        // The stream is closed before deletion, so the copy is no longer held open when it is
        // removed.
        CommonUtils.closeQuietly(stream);
        if (tempFile == null) {
            return;
        }
        deleteTemp();
    }

    /**
     * Deletes through RootHelper and clears the field, so a second close finds null and deletes
     * nothing.
     */
    private void deleteTemp() {
        RootHelper.getInstance().deleteFile(tempFile.getPath(), false, true);
        tempFile = null;
    }
}
