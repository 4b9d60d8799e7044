/*
 * Renders the reader's current page to a bitmap at the page's own size and posts a print task for
 * it to ownHandler; a null bitmap shows a failure toast instead.
 */
package com.fenbemex.activities;

import android.graphics.Bitmap;
import android.graphics.PointF;

import app.util.AppUtils;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

final class PrintCurrentPageTask implements Runnable {
    private final EBookReaderActivity activity;

    PrintCurrentPageTask(EBookReaderActivity eBookReaderActivity) {
        this.activity = eBookReaderActivity;
    }

    @Override
    public final void run() {
        String filePath = this.activity.filePath;
        int pageIndex = this.activity.reader.getPageIndex(this.activity.document);
        PointF pageSize = this.activity.reader.getPageSize(this.activity.document);
        // Page width and height are truncated to int, so 595.9 x 842.4 gives 595 x 842; the file
        // is reopened from filePath for this render.
        Bitmap bitmap = this.activity.reader.getBitmap(this.activity.document, this.activity.openDocument(filePath), pageIndex, (int) pageSize.x, (int) pageSize.y);
        if (bitmap == null) {
            AppUtils.postToast(ResourceHelper.getText(R.string.failed));
        } else {
            this.activity.ownHandler.post(new PrintBitmapTask(this.activity, bitmap));
        }
    }
}
