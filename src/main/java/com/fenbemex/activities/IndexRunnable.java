/*
 * Background step of opening files from an intent. It collects the files, logs the returned index,
 * and posts LoadIntentRunnable to the activity's handler to open them.
 */
package com.fenbemex.activities;

import android.content.Intent;

import app.util.DebugLog;

import com.fenbemex.fileinfo.FileInfo;

import java.util.ArrayList;

final class IndexRunnable implements Runnable {
    private final Intent intent;
    private final CodeEditorActivity activity;

    IndexRunnable(CodeEditorActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void run() {
        Thread currentThread = Thread.currentThread();
        ArrayList<FileInfo> arrayList = new ArrayList<>();
        // collectFiles fills the list and returns an index. The running thread is passed both to
        // collectFiles and later to the loader.
        int index = CodeEditorActivity.collectFiles(this.intent, arrayList, currentThread);
        DebugLog.logErrorFormat("CodeEditorActivity", "INDEX", Integer.valueOf(index));
        // If this thread was interrupted, nothing is posted and the collected files are dropped.
        if (!currentThread.isInterrupted()) {
            this.activity.handler.post(new LoadIntentRunnable(this.activity, index, this.intent, arrayList, currentThread));
        }
    }
}
