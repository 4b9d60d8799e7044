/*
 * Shows the text after the colon of the described error as a toast on the given activity, then
 * finishes the activity when the finish flag is set.
 */
package com.fenbemex.resources;

import app.util.AppUtils;
import app.util.PathUtils;

import android.app.Activity;

final class ErrorToastRunnable implements Runnable {
    private final Activity activity;
    private final Exception error;
    private final boolean finish;

    ErrorToastRunnable(Activity activity, Exception error, boolean finish) {
        super();
        this.activity = activity;
        this.error = error;
        this.finish = finish;
    }

    @Override
    public final void run() {
        AppUtils.showToast(this.activity, AppUtils.afterColon(PathUtils.describeError(this.error)));
        if(this.finish) {
            this.activity.finish();
        }
    }
}
