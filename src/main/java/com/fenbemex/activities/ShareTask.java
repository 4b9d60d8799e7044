/*
 * Sends the viewer's current file through IntentHelper.sendViaBluetooth with the VIEW action. If
 * the activity's path field holds text, such as the decoded binary XML that ContentLoadTask stores
 * there, that text is shared instead of the original item. The text is written to a temporary file
 * named "axml-" plus the title. Any failure is only logged.
 */
package com.fenbemex.activities;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.StreamUtils;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.resources.IntentHelper;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

final class ShareTask implements Runnable {
    private final ContentViewerActivity activity;

    ShareTask(ContentViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        final ContentViewerActivity self = activity;
        try {
            FileInfo toShare = self.item;
            if (!TextUtils.isEmpty(self.path)) {
                final File temp = new File(AppUtils.getTempPath(), "axml-" + self.title);
                // Any earlier file with the same name is deleted and the output is opened with
                // append false. The temporary file therefore holds only this text, encoded with
                // the activity's charset.
                FileSystemProvider.deleteRecursive(temp);
                StreamUtils.copyStream(
                        new ByteArrayInputStream(CommonUtils.toBytes(self.path, self.charset)),
                        FileSystemProvider.openOutputStream(temp, false),
                        4096);
                toShare = FileSystemProvider.toFileInfo(temp);
            }
            // The file goes into a one-element set because the send helper takes a set of files.
            final Set<FileInfo> files = new HashSet<FileInfo>();
            files.add(toShare);
            IntentHelper.sendViaBluetooth(files, self, "android.intent.action.VIEW", false);
        } catch (final Throwable e) {
            DebugLog.logErrorThrowable("ContentViewerActivity", "SHARE", e);
        }
    }
}
