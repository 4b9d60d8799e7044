/*
 * Runs as a progress action that deletes the regular files directly inside one directory and
 * leaves subdirectories in place. It updates the progress dialog after each entry. A cancel in the
 * dialog stops the loop at the next entry. An exception is recorded as deleteError.
 * DeleteFinishedNotifier is then posted to the UI thread with the listener given to the
 * constructor.
 */
package com.fenbemex.thumbcache;

import android.app.Activity;

import com.fenbemex.ProgressDialogHelper;
import com.fenbemex.ProgressListener;
import com.fenbemex.provider.FileSystemProvider;

import java.io.File;

public final class DirectoryDeleteTask implements ProgressDialogHelper.ProgressAction {
    private final ProgressListener listener;
    private final Activity activity;
    private final File directory;
    private final TaskResult result;

    public DirectoryDeleteTask(TaskResult result, File directory, Activity activity, ProgressListener listener) {
        this.result = result;
        this.directory = directory;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void execute(ProgressListener listener) {
        TaskResult deleteTask = this.result;
        File file = this.directory;
        Activity activity = this.activity;
        ProgressListener progressListener = this.listener;
        try {
            if (file.exists()) {
                File[] listFiles = file.listFiles();
                if (listFiles == null) {
                    return;
                }
                long log = listFiles.length;
                int count = 0;
                for (File child : listFiles) {
                    if (ProgressDialogHelper.isCancelled()) {
                        break;
                    }
                    // Directories are skipped but still counted toward progress.
                    if (!child.isDirectory()) {
                        FileSystemProvider.deleteRecursive(child);
                    }
                    int count2 = count + 1;
                    // Passes the count before the increment, so the first of 5 entries reports 0
                    // of 5.
                    ProgressDialogHelper.updateProgress(activity, count, log);
                    count = count2;
                }
            }
        } catch (Exception e) {
            deleteTask.deleteError = e.toString();
        }
        activity.runOnUiThread(new DeleteFinishedNotifier(deleteTask, progressListener));
    }
}
