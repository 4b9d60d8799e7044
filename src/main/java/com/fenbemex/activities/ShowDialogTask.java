/*
 * Shows the info dialog for a single file. The captured FileInfo is wrapped in a one-element list,
 * which InfoDialog takes, and shown over the given activity with a null second argument. Because
 * it shows a dialog, it must run on the UI thread.
 */
package com.fenbemex.activities;

import com.fenbemex.dialog.InfoDialog;
import com.fenbemex.fileinfo.FileInfo;

import java.util.ArrayList;
import java.util.List;

final class ShowDialogTask implements Runnable {
    private final BaseActivity activity;
    private final FileInfo item;

    ShowDialogTask(BaseActivity activity, FileInfo item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        final BaseActivity act = activity;
        final FileInfo fileInfo = item;
        final List<FileInfo> files = new ArrayList<FileInfo>();
        files.add(fileInfo);
        new InfoDialog(act, null, files).show();
    }
}
