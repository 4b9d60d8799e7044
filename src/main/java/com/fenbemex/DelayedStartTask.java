/*
 * Deferred start of an operation with a typed password: PasswordConfirmClickListener posts it 300
 * ms later. Its run hands the type, path, destination and password to the shared task runner, and
 * looks up the current BrowseActivity when it runs rather than when it is posted.
 */
package com.fenbemex;

import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.provider.CloudService;
import com.fenbemex.resources.TaskTypes;

final class DelayedStartTask implements Runnable {
    private final BrowseController controller;
    private final TaskTypes.OperationTask task;
    private final String path;
    private final CloudService destination;
    private final String password;

    DelayedStartTask(BrowseController controller, TaskTypes.OperationTask task, String path, CloudService destination, String password) {
        this.controller = controller;
        this.task = task;
        this.path = path;
        this.destination = destination;
        this.password = password;
    }

    @Override
    public final void run() {
        AppImpl.taskRunner.runOperation(task.type, path, destination, password, null, null, BrowseActivity.getCurrent());
    }
}
