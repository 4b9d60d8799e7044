/*
 * Runnable posted by CacheRemoveTask to the UI thread; it hands the task's removeError, null if
 * nothing failed, to the listener and does nothing when the listener is null.
 */
package com.fenbemex.thumbcache;

import com.fenbemex.ProgressListener;

final class RemoveFinishedNotifier implements Runnable {

    private final ProgressListener listener;
    private final TaskResult result;

    RemoveFinishedNotifier(TaskResult taskResult, ProgressListener progressListener) {
        this.result = taskResult;
        this.listener = progressListener;
    }

    @Override
    public void run() {
        TaskResult deleteResult = this.result;
        ProgressListener listener1 = this.listener;
        if (listener1 != null) {
            listener1.onFinished(deleteResult.removeError);
        }
    }
}
