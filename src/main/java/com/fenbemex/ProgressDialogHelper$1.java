package com.fenbemex;

import android.app.Activity;

/**
 * The listener handed to a progress action: it adds up the byte deltas for the dialog and stops
 * the action once the dialog is cancelled.
 */
final class ProgressDialogHelper$1 extends ProgressListener {
    final Activity activity;
    long progress = 0;

    ProgressDialogHelper$1(Activity activity) {
        this.activity = activity;
    }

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

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
