/*
 * Hands one exported file to IntentHelper.sendViaBluetooth with the VIEW action, wrapped in a
 * single-element set because that helper takes a set of files.
 */
package com.fenbemex.activities;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.IntentHelper;

import java.util.HashSet;
import java.util.Set;

final class OpenExportedFileTask implements Runnable {
    private final EBookReaderActivity activity;
    private final FileInfo book;

    OpenExportedFileTask(EBookReaderActivity eBookReaderActivity, FileInfo fileInfo) {
        this.activity = eBookReaderActivity;
        this.book = fileInfo;
    }

    @Override
    public final void run() {
        Set<FileInfo> hashSet = new HashSet<>();
        hashSet.add(this.book);
        IntentHelper.sendViaBluetooth(hashSet, this.activity, "android.intent.action.VIEW", false);
    }
}
