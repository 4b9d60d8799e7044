/*
 * Feeds one progress sample for the tracked task into the operation dialog: current file, from and
 * to folders, percentage, done/total text, time left and speed. Samples for another task are
 * dropped. View updates are throttled to one every 10 ms, yet every accepted call still shows the
 * dialog while the task is unfinished.
 */
package com.fenbemex;

import android.text.TextUtils;
import android.view.View;

import app.util.AppUtils;
import app.util.PathUtils;
import com.fenbemex.dialog.OperationDialog;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.TaskTypes;

final class ProgressUpdateTask implements Runnable {
    private final OperationProgressHandler host;
    private final TaskTypes.OperationTask task;
    private final long total;
    private final long done;
    private final float speed;
    private final String message;

    ProgressUpdateTask(OperationProgressHandler host, TaskTypes.OperationTask task, long total, long done, float speed, String message) {
        this.host = host;
        this.task = task;
        this.total = total;
        this.done = done;
        this.speed = speed;
        this.message = message;
    }

    @Override
    public final void run() {
        OperationProgressHandler host = this.host;
        TaskTypes.OperationTask task = this.task;
        long total = this.total;
        long done = this.done;
        float speed = this.speed;
        String message = this.message;
        
            if (host.dialog == null || host.dialog.operationType != task.taskId) return;

            host.showOperationDialog(task);

            OperationDialog dialog = host.dialog;
            long now = System.currentTimeMillis();
            // A sample less than 10 ms after the last applied one changes no view.
            if (now >= dialog.lastUpdate + 10) {
                dialog.lastUpdate = now;
                
                // The loading state and message are set only the first time the progress box
                // appears.
                if (dialog.progressBox.getVisibility() != View.VISIBLE) {
                    dialog.showLoading(true);
                    dialog.descriptionView.setText(message);
                }

                // Uses targetName when it is set and sourceName otherwise; both are stored by
                // DialogNamesUpdateTask.
                String fileName = PathUtils.getFileName(!TextUtils.isEmpty(dialog.targetName) ? dialog.targetName : dialog.sourceName);
                
                // Each view is written only when its text differs, which avoids redundant setText
                // calls.
                if (fileName != null && !fileName.equals(dialog.currentFileView.getText() + "")) {
                    dialog.currentFileView.setText(fileName);
                }

                String path = AppUtils.getParentPath(dialog.sourceName);
                
                if (!path.equals(dialog.fromView.getText() + "")) {
                    dialog.fromView.setText(path);
                }
                
                if (TaskTypes.isCopyOrMove(dialog.pendingCount) && !TextUtils.isEmpty(dialog.targetName)) {
                    path = AppUtils.getParentPath(dialog.targetName);
                    
                    if (!path.equals(dialog.toView.getText() + "")) {
                        dialog.toView.setText(path);
                    }
                }

                // Computed in float: done 512 of total 2048 gives 25. A total of 0 gives an
                // infinite or NaN quotient, which the int cast turns into Integer.MAX_VALUE or 0.
                int progress = (int) (done * 100.0F / total);
                
                if (dialog.progressBar.getProgress() != progress)
                    dialog.progressBar.setProgress(progress);

                // Types counted in bytes show two formatted sizes; other types show plain counts
                // such as 3/10.
                String progressText = TaskTypes.usesByteUnits(dialog.pendingCount) ? (SizeUtils.formatSize(done) + "/" + SizeUtils.formatSize(total)) : (done + "/" + total);

                if (!progressText.equals(dialog.progressTextView.getText() + ""))
                    dialog.progressTextView.setText(progressText);

                if (speed > 0.0F) {
                    // Time left is the remaining amount divided by speed, plus one: 1000 left at
                    // speed 250 gives 5. The speed label changes only when this text changes.
                    int timeRemaining = (int) ((total - done) / speed) + 1;
                    
                    if (timeRemaining > 0) {
                        String remainingText = ResourceHelper.formatElapsed(timeRemaining);
                        
                        if (!remainingText.equals(dialog.timeView.getText() + "")) {
                            dialog.timeView.setText(remainingText);
                            dialog.speedView.setText((TaskTypes.usesByteUnits(dialog.pendingCount) ? SizeUtils.formatSize((long) speed) : ((long) speed) + "") + ResourceHelper.getSeparator());
                        }
                    }
                }
            }
            // Runs even when the throttle skipped the view updates.
            if (!task.isFinished()) host.dialog.show();
        }
}
