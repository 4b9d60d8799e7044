/*
 * Starts a hub task for a set of paths and at once connects an account to it with the stored
 * properties. The id returned by startTask links the two calls.
 */
package com.fenbemex;

import java.util.Properties;
import java.util.Set;

/**
 * Starts a task for the given paths with properties
 */
final class PropertiesTask implements Runnable {
    private final NavigationHub$5 browser;
    private final Set paths;
    private final Properties properties;

    PropertiesTask(NavigationHub$5 browser, Set paths, Properties properties) {
        this.browser = browser;
        this.paths = paths;
        this.properties = properties;
    }

    @Override
    public final void run() {
        int task = browser.hub.startTask(paths, 4, true);
        browser.hub.connectAccount(task, null, null, properties);
    }
}
