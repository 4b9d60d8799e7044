/*
 * Shows the operation dialog again, but only when the dialog exists, tracks this same task and the
 * task is unfinished. showOperationDialog prepares the dialog before show.
 */
package com.fenbemex;

import com.fenbemex.resources.TaskTypes;

final class TaskDialogShowTask implements Runnable {
    private final OperationProgressHandler host;
    private final TaskTypes.OperationTask task;

    TaskDialogShowTask(OperationProgressHandler host, TaskTypes.OperationTask task) {
        this.host = host;
        this.task = task;
    }

    @Override
    public final void run() {
        OperationProgressHandler host = this.host;
        TaskTypes.OperationTask task = this.task;
        
            if (host.dialog == null || host.dialog.operationType != task.taskId) return;
            if (task.isFinished()) return;
            host.showOperationDialog(task);
            host.dialog.show();
        }
}
