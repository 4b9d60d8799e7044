/*
 * Exports the current page in the given format, passes the result to MediaNotifier.notifyAdded and
 * shows done; any throwable shows a failure toast and is logged.
 */
package com.fenbemex.activities;

import app.util.AppUtils;
import app.util.DebugLog;
import com.fenbemex.MediaNotifier;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.Storages;
import com.fenbemex.test.R;

final class SaveCurrentPageTask implements Runnable {
    private final EBookReaderActivity activity;
    private final FileInfo book;
    private final String format;

    SaveCurrentPageTask(EBookReaderActivity eBookReaderActivity, FileInfo fileInfo, String format) {
        this.activity = eBookReaderActivity;
        this.book = fileInfo;
        this.format = format;
    }

    @Override
    public final void run() {
        try {
            // The book's parent folder is used only when the book is a directory on a provider
            // that is neither virtual nor read-only; otherwise the page goes to external storage.
            MediaNotifier.notifyAdded(this.activity.exportPage(this.book.directory && !this.book.provider.isVirtual() && !this.book.provider.isReadOnly() ? this.book.getParentPath() : Storages.getExternalStoragePath(), this.format));
            AppUtils.postToast(Integer.valueOf(R.string.done));
        } catch (Throwable th) {
            AppUtils.postToast(Integer.valueOf(R.string.failed));
            DebugLog.logErrorException("EBookReaderActivity", th);
        }
    }
}
