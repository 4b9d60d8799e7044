/*
 * Shows a done or failed toast chosen by the success flag; ExtractFileTask posts it when its copy
 * finishes.
 */
package com.fenbemex;

import com.fenbemex.test.R;

import app.util.AppUtils;

final class ToastResultRunnable implements Runnable {
    private final boolean success;

    ToastResultRunnable(boolean success) {
        this.success = success;
    }

    @Override
    public final void run() {
        boolean success = this.success;
        // Cancelling first lets the new message replace any toast that is still showing.
        AppUtils.cancelToast();
        Object message;
        if (success) {
            message = R.string.done;
        } else {
            message = R.string.failed;
        }

        AppUtils.postToast(message);
    }
}
