/*
 * Shared static state and entry points for running one long action on a worker thread behind a
 * progress dialog. showProgressDialog refuses while a dialog is showing and otherwise starts a
 * ProgressTaskRunnable; the worker, the cancel button and the UI runnables coordinate through
 * progressThread, progressDialog and cancelled.
 */
package com.fenbemex;

import android.app.Activity;

import app.util.DebugLog;
import app.util.WorkerThread;
import com.fenbemex.dialog.OperationDialog;

public final class ProgressDialogHelper {
    public static WorkerThread progressThread = null;
    static OperationDialog progressDialog = null;
    static boolean cancelled = false;

    public static void updateProgress(final Activity activity, final long progress, final long total) {
        activity.runOnUiThread(new ProgressUpdateRunnable(progress, total));
    }

    public static void showProgressDialog(final Activity activity, final ProgressAction action) {
        showProgressDialog(activity, true, true, action);
    }

    public static void showProgressDialog(final Activity activity, boolean showDialog, final boolean cancellable, final ProgressAction action) {
        if (progressDialog != null && progressDialog.isShowing()) {
            DebugLog.logDebugTag("ProgressDialog", "Already shown!");
            return;
        }
        // Cleared so isCancelled reports false until the new worker registers itself.
        progressThread = null;
        new WorkerThread(new ProgressTaskRunnable(showDialog, activity, cancellable, action)).start();
    }

    public static boolean isCancelled() {
        // True only while a worker is registered and it has been interrupted or the cancel flag is
        // set.
        return progressThread != null && (progressThread.isInterrupted() || cancelled);
    }

    public interface ProgressAction {
        void execute(ProgressListener progressListener);
    }
}
