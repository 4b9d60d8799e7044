/*
 * Pushes the current progress of a shared ProgressDialogHelper$1 state into the progress dialog as
 * formatted size text, and does nothing when no dialog exists or it is not showing.
 */
package com.fenbemex;

import com.fenbemex.dialog.OperationDialog;
import com.fenbemex.resources.SizeUtils;

final class ProgressUpdater implements Runnable {

    private final ProgressDialogHelper$1 state;

    ProgressUpdater(ProgressDialogHelper$1 e) {
        this.state = e;
    }

    @Override
    public void run() {
        ProgressDialogHelper$1 snapshot = state;
        if (ProgressDialogHelper.progressDialog == null) {
            return;
        }
        // The static dialog is read into a local after the null check, and the later calls use
        // that local.
        OperationDialog dialog = ProgressDialogHelper.progressDialog;
        long progress = snapshot.progress;
        if (!dialog.isShowing()) {
            return;
        }
        String size = SizeUtils.formatSize(progress);
        dialog.loadingView.setText(size);
        dialog.loadingView.invalidate();
    }
}
