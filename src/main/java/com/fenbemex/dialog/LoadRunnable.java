/*
 * Background load for the browse dialog: reads currentPath through fileSource into a new list,
 * sorts it and posts the results to the dialog's handler. The posted tasks run in order: show
 * progress, show list, hide progress.
 */
package com.fenbemex.dialog;

import app.util.DebugLog;

import com.fenbemex.DirectoryLoader;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;

final class LoadRunnable implements Runnable {
    private final BrowseDialog dialog;

    LoadRunnable(BrowseDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        BrowseDialog brDialog = this.dialog;
        Thread worker = Thread.currentThread();

        try {
            brDialog.handler.post(new ShowProgressRunnable(brDialog));
            ArrayList list = new ArrayList();
            brDialog.fileSource.findItem(brDialog.currentPath, new FileCollector(brDialog, list));
            // A newer navigateTo interrupted this load, so the list is dropped; an older folder
            // cannot replace the newer one.
            if (worker.isInterrupted()) {
                return;
            }

            Collections.sort(list, brDialog.sorter);
            brDialog.handler.post(new ShowListRunnable(brDialog, list));
            brDialog.handler.post(new HideProgressRunnable(brDialog));
        } catch (Throwable error) {
            // Interruption while reading ends silently. Any other error is logged under the
            // BrowseDialog tag and its message is posted as a DeferredAction.
            if (error instanceof InterruptedException) {
                return;
            }

            if (error instanceof InterruptedIOException) {
                return;
            }

            String errorDeets = DirectoryLoader.errorMessage(error);
            DebugLog.logErrorTag("BrowseDialog", errorDeets);
            brDialog.handler.post(new DeferredAction(brDialog, errorDeets));
        }

    }
}
