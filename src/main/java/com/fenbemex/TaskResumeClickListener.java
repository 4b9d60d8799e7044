/*
 * Handles the resume button. For a resumable task it asks the task manager to resume by task type
 * and copies the task's paused flag onto the dialog. Otherwise it shows a not_supported toast.
 */
package com.fenbemex;

import android.view.View;

import app.util.AppUtils;
import com.fenbemex.resources.TaskTypes;
import com.fenbemex.test.R;

final class TaskResumeClickListener implements View.OnClickListener {
    private final OperationProgressHandler host;
    private final TaskTypes.OperationTask task;

    TaskResumeClickListener(OperationProgressHandler host, TaskTypes.OperationTask task) {
        this.host = host;
        this.task = task;
    }

    @Override
    public final void onClick(View view) {
        OperationProgressHandler host = this.host;
        TaskTypes.OperationTask task = this.task;
        
            view.setEnabled(false);
            
            if (task.resumable) {
                AppImpl.taskManager.resumeTask(null, task.type);
                // paused is read right after resumeTask returns, so the dialog shows the flag as
                // it stands at that moment.
                host.dialog.setPaused(task.paused);
            } else {
                AppUtils.showToast(host.activity, Integer.valueOf(R.string.not_supported));
            }
            
            view.setEnabled(true);
        }
}
