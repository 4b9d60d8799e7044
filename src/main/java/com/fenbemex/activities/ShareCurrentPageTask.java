/*
 * Exports the current page to the temp folder in the first export format, lower-cased so that PNG
 * gives png, then posts a task that opens the exported file with a VIEW intent.
 */
package com.fenbemex.activities;

import app.util.AppUtils;
import app.util.DebugLog;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

final class ShareCurrentPageTask implements Runnable {
    private final EBookReaderActivity activity;

    ShareCurrentPageTask(EBookReaderActivity eBookReaderActivity) {
        this.activity = eBookReaderActivity;
    }

    @Override
    public final void run() {
        try {
            // Opening is posted to ownHandler after export; any export error only shows a toast.
            this.activity.ownHandler.post(new OpenExportedFileTask(this.activity, this.activity.exportPage(AppUtils.getTempPath(), this.activity.exportFormats[0].toLowerCase())));
        } catch (Throwable th) {
            DebugLog.logErrorException("EBookReaderActivity", th);
            AppUtils.postToast(ResourceHelper.getText(R.string.failed));
        }
    }
}
