/*
 * Prints one rendered page bitmap through PrintUtils under the current item's name, choosing the
 * page orientation from the bitmap's shape.
 */
package com.fenbemex.activities;

import android.graphics.Bitmap;
import android.os.Build;
import android.print.PrintAttributes;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.PrintUtils;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

final class PrintBitmapTask implements Runnable {
    private final EBookReaderActivity activity;
    private final Bitmap bitmap;

    PrintBitmapTask(EBookReaderActivity eBookReaderActivity, Bitmap bitmap) {
        this.activity = eBookReaderActivity;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        try {
            // The print framework exists only from KitKat on, so on older releases this does
            // nothing and shows no message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                PrintAttributes.MediaSize mediaSize = PrintAttributes.MediaSize.UNKNOWN_PORTRAIT;
                // Landscape is chosen only when the bitmap is strictly wider than tall, so 800x600
                // is landscape and a square 600x600 page stays portrait.
                if (this.bitmap.getWidth() > this.bitmap.getHeight()) {
                    mediaSize = PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE;
                }
                PrintUtils.printBitmap(this.bitmap, this.activity.item.getName(), mediaSize);
            }
        } catch (Throwable th) {
            DebugLog.logErrorFormat("EBookReaderActivity", "PRINT", PathUtils.getErrorMessage(th));
            AppUtils.postToast(ResourceHelper.getText(R.string.failed));
        }
    }
}
