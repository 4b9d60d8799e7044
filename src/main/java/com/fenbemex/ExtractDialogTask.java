/*
 * Starts the operation once the archive dialog has been confirmed: DialogResultListener posts it
 * 300 ms later, and run passes the type, path, destination and collected settings to the shared
 * task runner with the current BrowseActivity.
 */
package com.fenbemex;

import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.dialog.ArchiveDialog;
import com.fenbemex.provider.CloudService;
import com.fenbemex.resources.TaskTypes;

final class ExtractDialogTask implements Runnable {
    private final BrowseController controller;
    private final TaskTypes.OperationTask task;
    private final String path;
    private final CloudService destination;
    /**
     * Settings from the archive dialog, captured at confirm time and read only when run executes.
     */
    private final ArchiveDialog.ArchiveSettings event;

    ExtractDialogTask(BrowseController controller, TaskTypes.OperationTask task, String path, CloudService destination, ArchiveDialog.ArchiveSettings event) {
        this.controller = controller;
        this.task = task;
        this.path = path;
        this.destination = destination;
        this.event = event;
    }

    @Override
    public final void run() {
        // The archive password goes in the password slot and the whole settings object goes in the
        // next one.
        AppImpl.taskRunner.runOperation(task.type, path, destination, event.password, event, null, BrowseActivity.getCurrent());
    }
}
