/*
 * Posts a ShareIntentRunnable for the item to the app handler. It posts a failed toast instead
 * when the item is null or posting throws.
 */
package com.fenbemex.resources;

import app.util.AppUtils;
import app.util.DebugLog;

import android.app.Activity;

import com.fenbemex.AppImpl;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;

final class ShareRunnable implements Runnable {
    private final FileInfo item;
    private final Activity activity;

    ShareRunnable(FileInfo item, Activity activity) {
        super();
        this.item = item;
        this.activity = activity;
    }

    @Override
    public final void run() {
        FileInfo item = this.item;
        Activity activity = this.activity;
        if(item != null) {
            try {
                // Only errors from posting are caught here; anything ShareIntentRunnable throws
                // runs later, outside this try.
                AppImpl.getHandler().post(new ShareIntentRunnable(item, activity));
                return;
            } catch(Exception e) {
                DebugLog.logErrorException("SHARE", e);
            }
        }

        AppUtils.postToast(ResourceHelper.getText(R.string.failed));
    }
}
