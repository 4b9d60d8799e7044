/*
 * Runnable that navigates the host to a fixed path, passing null and the flags true, false and
 * false to navigate.
 */
package com.fenbemex;

/**
 * Navigates the host to the given path.
 */
final class OpenPathTask implements Runnable {
    private final NavigationHub host;
    private final String path;

    OpenPathTask(NavigationHub host, String path) {
        this.host = host;
        this.path = path;
    }

    @Override
    public final void run() {
        host.navigate(path, null, true, false, false);
    }
}
