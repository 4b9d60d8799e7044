/*
 * Posted from KeyExecutionTask when the key check throws; it cancels any current toast, then shows
 * the wrong-key message.
 */
package com.fenbemex;

import android.app.Activity;

import app.util.AppUtils;
import com.fenbemex.test.R;

final class WrongKeyToastRunnable implements Runnable {
    private final Activity activity;

    WrongKeyToastRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        AppUtils.cancelToast();
        AppUtils.showToast(activity, R.string.wrong_key);
    }
}
