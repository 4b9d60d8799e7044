/*
 * Deferred start of an extraction after its key check: KeyExecutionTask posts it 300 ms later once
 * the key lookup has not thrown. Its run passes the task type, path, destination, key and
 * extract-mode Properties to BrowseController.runTask.
 */
package com.fenbemex;

import java.util.Properties;

import com.fenbemex.provider.CloudService;
import com.fenbemex.resources.TaskTypes;

final class DelayedPropertiesRunnable implements Runnable {
    private final BrowseController controller;
    private final TaskTypes.OperationTask task;
    private final String path;
    private final CloudService destination;
    private final String password;
    private final Properties properties;

    DelayedPropertiesRunnable(BrowseController controller, TaskTypes.OperationTask task, String path, CloudService destination, String password, Properties properties) {
        this.controller = controller;
        this.task = task;
        this.path = path;
        this.destination = destination;
        this.password = password;
        this.properties = properties;
    }

    @Override
    public final void run() {
        BrowseController.runTask(task.type, path, destination, password, properties);
    }
}
