/*
 * Runs ShowDialogTask for the given result through runOnUiThread, so this runnable itself can be
 * started from any thread.
 */
package com.fenbemex.activities;

import com.fenbemex.fileinfo.FileInfo;

final class UiThreadRunnable implements Runnable {
    private final FileInfo result;
    private final BaseActivity activity;

    UiThreadRunnable(BaseActivity baseActivity, FileInfo fileInfo) {
        this.activity = baseActivity;
        this.result = fileInfo;
    }

    @Override
    public final void run() {
        this.activity.runOnUiThread(new ShowDialogTask(this.activity, this.result));
    }
}
