/*
 * Creates and shows the progress dialog on the UI thread. It stores the dialog in the shared field
 * that the update and dismiss runnables read, and wires its cancel button to
 * CancelProgressClickListener.
 */
package com.fenbemex;

import android.app.Activity;

import com.fenbemex.dialog.OperationDialog;

final class ShowProgressDialogRunnable implements Runnable {
    private final Activity activity;
    private final boolean cancellable;

    ShowProgressDialogRunnable(Activity activity, boolean cancellable) {
        this.activity = activity;
        this.cancellable = cancellable;
    }

    @Override
    public final void run() {
        ProgressDialogHelper.progressDialog = new OperationDialog(activity);
        ProgressDialogHelper.progressDialog.setCancelable(cancellable);
        ProgressDialogHelper.progressDialog.cancelListener = CancelProgressClickListener.INSTANCE;
        ProgressDialogHelper.progressDialog.show();
    }
}
