/*
 * Queues a ShareTask on the viewer's ownHandler. Only a failure to post is caught here: it is
 * logged under the viewer's tag and shown as a failure toast. The ShareTask handles its own
 * errors.
 */
package com.fenbemex.activities;

import app.util.AppUtils;
import app.util.DebugLog;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

final class PostContentTask implements Runnable {
    private final ContentViewerActivity activity;

    PostContentTask(ContentViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        final ContentViewerActivity self = activity;
        try {
            self.ownHandler.post(new ShareTask(self));
        } catch (Exception e) {
            DebugLog.logErrorException("ContentViewerActivity", e);
            AppUtils.postToast(ResourceHelper.getText(R.string.failed));
        }
    }
}
