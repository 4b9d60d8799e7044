/*
 * Deferred start of an encrypt or decrypt operation: EncryptOptionsClickListener posts it 300 ms
 * after closing its dialog, and run passes the task type, path, destination and option Properties
 * to BrowseController.runEncryptedTask on the handler's thread.
 */
package com.fenbemex;

import java.util.Properties;

import com.fenbemex.provider.CloudService;
import com.fenbemex.resources.TaskTypes;

final class DelayedEncryptedProcessRunnable implements Runnable {
    private final BrowseController controller;
    private final TaskTypes.OperationTask task;
    private final String path;
    private final CloudService destination;
    private final Properties properties;

    DelayedEncryptedProcessRunnable(BrowseController controller, TaskTypes.OperationTask task, String path, CloudService destination, Properties properties) {
        this.controller = controller;
        this.task = task;
        this.path = path;
        this.destination = destination;
        this.properties = properties;
    }

    @Override
    public final void run() {
        BrowseController.runEncryptedTask(task.type, path, destination, properties);
    }
}
