/*
 * Applies a progress report to the showing dialog on the UI thread, as percentage text and an arc.
 */
package com.fenbemex;

final class ProgressUpdateRunnable implements Runnable {
    private final long progress;
    private final long total;

    ProgressUpdateRunnable(long progress, long total) {
        this.progress = progress;
        this.total = total;
    }

    @Override
    public final void run() {
        if (ProgressDialogHelper.progressDialog != null && ProgressDialogHelper.progressDialog.isShowing()) {
            // For example, 50 of 200 gives 25.0, shown as 25% with an arc of 90 out of 360.
            float percent = ((float) progress) * 100f / ((float) total);
            ProgressDialogHelper.progressDialog.loadingView.setText((int) percent + "%");
            ProgressDialogHelper.progressDialog.loadingView.setProgress(Math.round(percent * 360f / 100f));
            ProgressDialogHelper.progressDialog.loadingView.invalidate();
        }
    }
}
