/*
 * Stores display titles of the source and target paths on the operation dialog for the task it is
 * tracking, then shows the dialog while that task is unfinished. ProgressUpdateTask later reads
 * these names for its current-file, from and to views.
 */
package com.fenbemex;

import com.fenbemex.dialog.OperationDialog;
import com.fenbemex.resources.TaskTypes;

final class DialogNamesUpdateTask implements Runnable {
    private final OperationProgressHandler host;
    private final TaskTypes.OperationTask task;
    private final String source;
    private final String target;

    DialogNamesUpdateTask(OperationProgressHandler host, TaskTypes.OperationTask task, String source, String target) {
        this.host = host;
        this.task = task;
        this.source = source;
        this.target = target;
    }

    @Override
    public final void run() {
        OperationProgressHandler host = this.host;
        TaskTypes.OperationTask task = this.task;
        String source = this.source;
        String target = this.target;
        
            // Does nothing when there is no dialog or when the dialog tracks another task; the
            // stop, cancel and dismiss listeners set operationType to 0.
            if (host.dialog == null || host.dialog.operationType != task.taskId) return;
            host.showOperationDialog(task);
            OperationDialog dialog = host.dialog;
            String sourceTitle = NavigationHub.getPathTitle(source, false);
            String targetTitle = NavigationHub.getPathTitle(target, false);
            dialog.sourceName = sourceTitle;
            dialog.targetName = targetTitle;
            if (!task.isFinished()) host.dialog.show();
        }
}
