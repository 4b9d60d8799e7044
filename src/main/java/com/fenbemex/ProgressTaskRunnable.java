package com.fenbemex;

import android.app.Activity;

import app.util.DebugLog;
import com.fenbemex.adapter.TextHelper;
import com.fenbemex.adapter.ToastHelper;
import app.util.WorkerThread;
import com.fenbemex.test.R;

/**
 * Body of the progress worker: shows the dialog, runs the action and always tears down.
 */
final class ProgressTaskRunnable implements Runnable {
    private final boolean showDialog;
    private final Activity activity;
    private final boolean cancellable;
    private final ProgressDialogHelper.ProgressAction action;

    ProgressTaskRunnable(boolean showDialog, Activity activity, boolean cancellable, ProgressDialogHelper.ProgressAction action) {
        this.showDialog = showDialog;
        this.activity = activity;
        this.cancellable = cancellable;
        this.action = action;
    }

    @Override
    public final void run() {
        // The cast holds only because showProgressDialog starts this runnable on a WorkerThread.
        ProgressDialogHelper.progressThread = (WorkerThread) Thread.currentThread();
        // Reset so a cancel from the last run cannot stop this one.
        ProgressDialogHelper.cancelled = false;
        if (showDialog) activity.runOnUiThread(new ShowProgressDialogRunnable(activity, cancellable));
        try {
            action.execute(new ProgressListener() {
                long progress = 0;

                @Override
                public void onProgress(long progressDelta, long total) {
                    if (ProgressDialogHelper.cancelled) {
                        // onProgress declares no checked exceptions, so the interruption is thrown unchecked
                        throw sneakyThrow(new InterruptedException());
                    }
                    // Deltas add up; the total is passed through unchanged with each update.
                    progress += progressDelta;
                    activity.runOnUiThread(new ProgressUpdater(this));
                }
            });
        } catch (Exception e) {
            DebugLog.logErrorTag("DLG_ACTION", TextHelper.getErrorMessage(e));
            ToastHelper.postToast(R.string.failed);
        }
        // Reached on success and on failure, so the dialog is always dismissed.
        ProgressDialogHelper.progressThread = null;
        activity.runOnUiThread(DismissProgressDialogRunnable.INSTANCE);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
