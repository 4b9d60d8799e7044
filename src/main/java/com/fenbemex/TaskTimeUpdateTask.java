/*
 * Copies the task's paused flag onto the operation dialog when one exists. Unlike the other update
 * runnables, it does not check which task the dialog tracks.
 */
package com.fenbemex;

import com.fenbemex.resources.TaskTypes;

final class TaskTimeUpdateTask implements Runnable {
    private final OperationProgressHandler host;
    private final TaskTypes.OperationTask task;

    TaskTimeUpdateTask(OperationProgressHandler host, TaskTypes.OperationTask task) {
        this.host = host;
        this.task = task;
    }

    @Override
    public final void run() {
        OperationProgressHandler host = this.host;
        TaskTypes.OperationTask task = this.task;
        
            if (host.dialog != null) {
                host.dialog.setPaused(task.paused);
            }
        }
}
