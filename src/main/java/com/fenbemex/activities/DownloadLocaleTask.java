/*
 * Fetches the combined locale file from the server, builds the locale list from it and passes that
 * list to ShowLocaleDialogTask on the UI thread through runOnUiThread. Nothing is shown if the
 * thread was interrupted or the waiting dialog was closed during the download. Any failure is
 * logged under the "PrefActivity" tag and shown as a toast.
 */
package com.fenbemex.activities;

import android.graphics.drawable.Drawable;

import com.fenbemex.ProgressListener;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

import java.io.File;
import java.util.List;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;

final class DownloadLocaleTask implements Runnable {
    private final PreferenceActivity activity;
    private final ListDialog dialog;

    DownloadLocaleTask(PreferenceActivity activity, ListDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        final PreferenceActivity activity = this.activity;
        final ListDialog dialog = this.dialog;
        final Thread thread = Thread.currentThread();
        try {
            final String url = PreferenceActivity.serverUrl("locale/values-all.mil");
            File file = FileOperations.getInfo(url, false)
                    .toFileWithSuffix((String) null, (ProgressListener) null);
            // Interruption is checked only after the download returns, so an interrupted thread
            // still finishes the fetch but skips building and showing the list.
            if (!thread.isInterrupted()) {
                // If the user closed the waiting dialog in the meantime, the task returns quietly
                // instead of opening a new one.
                if (!dialog.isShowing()) {
                    return;
                }
                final Drawable unChecked = Theme.getDrawable(R.drawable.btn_check_off, false);
                List items = PreferenceActivity.loadLocaleList(file.getPath(), false, unChecked);
                activity
                        .runOnUiThread(new ShowLocaleDialogTask(activity, dialog, items));
            }
        } catch (Throwable e) {
            // Catching Throwable covers errors from every step, including the download and list
            // loading; each one ends as a log line plus a toast.
            final String message = PathUtils.getErrorMessage(e);
            DebugLog.logErrorTag("PrefActivity", message);
            AppUtils.postToast(message);
        }
    }
}
