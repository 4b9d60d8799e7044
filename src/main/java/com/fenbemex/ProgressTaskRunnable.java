/*
 * Body of the progress worker. It registers its own thread, resets the cancel flag, optionally
 * shows the dialog on the UI thread and runs the action with a listener bound to the activity.
 * Afterwards it clears the thread and posts the dismissal.
 */
package com.fenbemex;

import android.app.Activity;

import app.util.DebugLog;
import app.util.PathUtils;
import app.util.AppUtils;
import app.util.WorkerThread;
import com.fenbemex.test.R;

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
        // The cast requires running on a WorkerThread, which showProgressDialog arranges.
        ProgressDialogHelper.progressThread = (WorkerThread) Thread.currentThread();
        ProgressDialogHelper.cancelled = false;
        if (showDialog) activity.runOnUiThread(new ShowProgressDialogRunnable(activity, cancellable));
        try {
            action.execute(new ProgressDialogHelper$1(activity));
        } catch (Exception e) {
            // An Exception from the action is logged and shown as a failure toast, and the cleanup
            // below still runs.
            DebugLog.logErrorTag("DLG_ACTION", PathUtils.getErrorMessage(e));
            AppUtils.postToast(R.string.failed);
        }
        ProgressDialogHelper.progressThread = null;
        activity.runOnUiThread(DismissProgressDialogRunnable.INSTANCE);
    }
}
