/*
 * Handles the stop button: it stops the tracked task if the task manager still returns it, and
 * resets operationType to 0 either way.
 */
package com.fenbemex;

import android.view.View;

import com.fenbemex.resources.TaskTypes;

final class TaskStopClickListener implements View.OnClickListener {
    private final OperationProgressHandler host;

    TaskStopClickListener(OperationProgressHandler host) {
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        OperationProgressHandler host = this.host;
        
            
            // The button stays disabled until the stop call returns.
            view.setEnabled(false);

            TaskTypes.OperationTask task = AppImpl.taskManager.getTask(host.dialog.operationType);

            if (task != null) {
                task.stop();
            }
            
            host.dialog.operationType = 0;
            
            view.setEnabled(true);
        }
}
