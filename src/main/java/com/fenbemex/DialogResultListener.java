/*
 * Receives the confirmed archive settings and defers the operation: onArchive posts an
 * ExtractDialogTask carrying those settings 300 ms later on the controller's handler and returns
 * true for every call, so nothing starts inside the callback itself.
 */
package com.fenbemex;

import com.fenbemex.dialog.ArchiveDialog;
import com.fenbemex.provider.CloudService;
import com.fenbemex.resources.TaskTypes;

final class DialogResultListener implements ArchiveDialog.ArchiveCallback {
    private final BrowseController controller;
    private final TaskTypes.OperationTask task;
    private final String path;
    private final CloudService destination;

    DialogResultListener(BrowseController controller, TaskTypes.OperationTask task, String path, CloudService dest) {
        this.controller = controller;
        this.task = task;
        this.path = path;
        this.destination = dest;
    }

    @Override
    public final boolean onArchive(ArchiveDialog.ArchiveSettings event) {
        controller.handler.postDelayed(new ExtractDialogTask(controller, task, path, destination, event), 300);
        return true;
    }
}
