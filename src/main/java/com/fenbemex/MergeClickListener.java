/*
 * Click handler of the merge dialog. It reads the separator from the dialog's input and opens the
 * target with openOutputStream(true). For each file it writes the separator bytes and then copies
 * the file's bytes. A running total is logged next to the target's size read back afterwards, and
 * the result is shown as a toast.
 */
package com.fenbemex;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.StreamUtils;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.test.R;

import app.charset.Charsets;

import java.io.OutputStream;
import java.util.Set;

/**
 * Appends the given files to the target file, each one preceded by the
 * separator entered in the dialog, and reports the result as a toast.
 */
public final class MergeClickListener implements View.OnClickListener {

    private final NavigationHub host;

    private final String separatorText;

    /** Target file the other files are appended to. */
    private final FileInfo source;

    /** Files to append, in iteration order. */
    private final Set items;

    public MergeClickListener(NavigationHub host, String separatorText, FileInfo source, Set items) {
        this.host = host;
        this.separatorText = separatorText;
        this.source = source;
        this.items = items;
    }

    @Override
    public final void onClick(View view) {
        String separator = separatorText;
        FileInfo source = this.source;
        Set items = this.items;
        host.hideNavigator();
        DebugLog.logDebugTag("HUB", "Merge " + separator + " with " + source.path);
        // The separator that gets written comes from the input found under separate_with. The
        // separatorText field is only used in the log line above.
        final String separatorText = ((EditText) FormDialog.findViewFromGrandparent(view, R.string.separate_with)).getText().toString();
        // Start value for the logged total. Example: a 100-byte target, separator "--" and files
        // of 10 and 20 bytes give 100 + 2 + 10 + 2 + 20 = 134.
        long totalSize = source.extraSize;
        OutputStream outputStream = null;
        try {
            outputStream = source.openOutputStream(true);
            for (Object entry : items) {
                FileInfo next = (FileInfo) entry;
                if (!TextUtils.isEmpty(separatorText)) {
                    // The separator is encoded as UTF-8 and written before every file, the first
                    // included. An empty separator adds nothing.
                    byte[] separatorBytes = CommonUtils.toBytes(separatorText, Charsets.UTF_8);
                    outputStream.write(separatorBytes);
                    totalSize += (long) separatorBytes.length;
                }
                java.io.InputStream inputStream = next.openStream(0L);
                try {
                    // Copies from offset 0 up to next.extraSize with an 8192-byte buffer and
                    // NavigationHub$4 as the listener, then adds the returned count to the total.
                    long copied = StreamUtils.copyStream(inputStream, outputStream, 0L, next.extraSize, 8192, new NavigationHub$4(host), false);
                    totalSize += copied;
                } finally {
                    // Closing in finally releases each input stream even when its copy throws.
                    CommonUtils.closeQuietly(inputStream);
                }
            }
            // The target is looked up again so that merged.extraSize reflects the size after
            // writing.
            FileInfo merged = FileOperations.findInfo(source.path);
            DebugLog.logDebugTag("HUB", "Merge result: " + totalSize + "=" + merged.extraSize);
            MediaNotifier.notifyAdded(merged);
            AppUtils.showToast(host.activity, R.string.done);
        } catch (Exception exception) {
            DebugLog.logDebugFormat("HUB", "MERGE", PathUtils.describeError(exception));
            AppUtils.showToast(host.activity, R.string.failed);
        } finally {
            CommonUtils.closeQuietly(outputStream);
        }
    }
}
