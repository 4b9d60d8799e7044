/*
 * Shows the operation_aborted toast on the stored activity and, when finish is true, closes that
 * activity afterwards.
 */
package com.fenbemex.resources;

import app.util.AppUtils;

import android.app.Activity;

import com.fenbemex.test.R;

final class OperationAbortedRunnable implements Runnable {
    private final Activity activity;
    private final boolean finish;

    OperationAbortedRunnable(Activity activity, boolean finish) {
        super();
        this.activity = activity;
        this.finish = finish;
    }

    @Override
    public final void run() {
        AppUtils.showToast(this.activity, Integer.valueOf(R.string.operation_aborted));
        if(this.finish) {
            this.activity.finish();
        }
    }
}
