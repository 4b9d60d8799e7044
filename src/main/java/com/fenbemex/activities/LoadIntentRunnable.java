/*
 * Opens the files gathered from an intent, or creates a new temporary text file when there are
 * none, then rebuilds the tabs and focuses the editor. It runs on the activity's handler after
 * IndexRunnable has collected the files. It checks the collecting thread before each file and
 * stops as soon as that thread is interrupted.
 */
package com.fenbemex.activities;

import android.content.Intent;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

final class LoadIntentRunnable implements Runnable {
    private final Intent intent;
    /**
     * Raw list of FileInfo entries, cast when it is iterated.
     */
    private final List files;
    private final int index;
    private final CodeEditorActivity activity;
    private final Thread thread;

    LoadIntentRunnable(CodeEditorActivity activity, int i, Intent intent, List list, Thread thread) {
        this.activity = activity;
        this.index = i;
        this.intent = intent;
        this.files = list;
        this.thread = thread;
    }

    @Override
    public final void run() {
        CodeEditorActivity codeEditorActivity = this.activity;
        int index = this.index;
        Intent intent = this.intent;
        List list = this.files;
        Thread thread = this.thread;
        // A negative index from collectFiles takes the new-temp-file branch below.
        if (index >= 0) {
            for (FileInfo file : (List<FileInfo>) list) {
                if (!thread.isInterrupted()) {
                    try {
                        // A failure opening one file is logged and the loop goes on with the next.
                        // An interrupt returns at once, skipping the tab update and focus.
                        codeEditorActivity.openFile(file, intent);
                    } catch (Throwable e) {
                        DebugLog.logErrorThrowable("CodeEditorActivity", "LOAD_INSTANCE", e);
                    }
                } else {
                    return;
                }
            }
        } else {
            // Nothing to open: start with a new temporary text file.
            FileInfo newFile;
            DebugLog.logErrorTag("CodeEditorActivity", "New temp text");
            try {
                // The file name is the new1 text plus ".txt", placed under the app temp path.
                String joinPath = AppUtils.joinPath(AppUtils.getTempPath(), ResourceHelper.getText(R.string.new1) + ".txt");
                CloudService resolveNoCreate = ArchiveResolver.resolveNoCreate(joinPath);
                // The path returned by uploadBlock, not the joined path, is the one logged and
                // resolved into a FileInfo.
                String uploadBlock = resolveNoCreate.uploadBlock(joinPath, null, new AtomicInteger(1), false);
                DebugLog.logErrorTag("CodeEditorActivity", "Temp path > " + uploadBlock);
                newFile = resolveNoCreate.resolveItem(uploadBlock, 0);
            } catch (Throwable e) {
                // Any failure while creating the temp file ends the run silently, with no tab
                // update and no focus.
                return;
            }
            if (newFile == null) {
                DebugLog.logWtfTag("CodeEditorActivity", "File NULL!!");
                return;
            }
            // The new editor is flagged isNew, so ToggleOpenClickListener sends its save through
            // saveAs.
            codeEditorActivity.openFile(newFile, intent).isNew = true;
        }
        try {
            // A failed tab update is only logged and does not block the focus step.
            codeEditorActivity.updateTabs();
        } catch (Throwable e) {
            DebugLog.logErrorFormat("CodeEditorActivity", "U", PathUtils.describeError(e));
        }
        if (!codeEditorActivity.suppressFocus && codeEditorActivity.editor.props.editable) {
            // Focus and keyboard are requested 300 ms later, and only when focus is not suppressed
            // and the editor is editable.
            codeEditorActivity.editor.postDelayed(new FocusRunnable(codeEditorActivity), 300);
        }
    }
}
