/*
 * Cancels the task the operation dialog tracks, looked up by operationType, then resets
 * operationType to 0.
 */
package com.fenbemex;

import android.view.View;

import app.util.DebugLog;
import com.fenbemex.resources.TaskTypes;

final class TaskCancelClickListener implements View.OnClickListener {
    private final OperationProgressHandler host;

    TaskCancelClickListener(OperationProgressHandler host) {
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        OperationProgressHandler host = this.host;
        
            
            // The button stays disabled until the cancel call returns.
            view.setEnabled(false);

            TaskTypes.OperationTask task = AppImpl.taskManager.getTask(host.dialog.operationType);
            
            
            if (task != null) {
                AppImpl.taskManager.cancelTask(task, false);
            } else {
                // A missing task is only logged, and operationType is reset either way.
                DebugLog.logWtfTag("OD-SPBL", "Task null!!");
            }
            
            host.dialog.operationType = 0;
            
            view.setEnabled(true);
        }
}
