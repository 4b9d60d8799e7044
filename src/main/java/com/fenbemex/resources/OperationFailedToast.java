/*
 * Shows the operation_failed string as a toast on the stored activity each time it runs.
 */
package com.fenbemex.resources;

import app.util.AppUtils;

import android.app.Activity;

import com.fenbemex.test.R;

final class OperationFailedToast implements Runnable {
    private final Activity activity;

    OperationFailedToast(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        AppUtils.showToast(this.activity, Integer.valueOf(R.string.operation_failed));
    }
}
