/*
 * Runnable that hands the stored deleteError, null when none was set, to the listener;
 * DirectoryDeleteTask posts it to the UI thread.
 */
package com.fenbemex.thumbcache;

import com.fenbemex.ProgressListener;

final class DeleteFinishedNotifier implements Runnable {

    private final TaskResult result;
    private final ProgressListener listener;

    DeleteFinishedNotifier(TaskResult taskResult, ProgressListener progressListener) {
        this.result = taskResult;
        this.listener = progressListener;
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.onFinished(result.deleteError);
        }
    }
}
