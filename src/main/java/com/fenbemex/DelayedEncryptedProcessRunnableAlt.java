/*
 * Same deferred start as DelayedEncryptedProcessRunnable, but it holds a BrowseController$2
 * listener instead of the controller; run makes the identical BrowseController.runEncryptedTask
 * call with the task type, path, destination and option Properties captured at construction.
 */
package com.fenbemex;

import java.util.Properties;

import com.fenbemex.provider.CloudService;
import com.fenbemex.resources.TaskTypes;

final class DelayedEncryptedProcessRunnableAlt implements Runnable {
    private final BrowseController$2 listener;
    private final TaskTypes.OperationTask task;
    private final String path;
    private final CloudService destination;
    private final Properties properties;

    DelayedEncryptedProcessRunnableAlt(BrowseController$2 listener, TaskTypes.OperationTask task, String path, CloudService destination, Properties properties) {
        this.listener = listener;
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
