package com.fenbemex;

import app.util.AppUtils;

/**
 * Opens a drawer entry in the active grid: a folder is listed, a file opens its folder with the
 * file selected.
 */
final class OpenLinkTask implements Runnable {
    private final NavigationHub host;
    private final boolean isFile;
    private final String path;

    OpenLinkTask(NavigationHub host, boolean isFile, String path) {
        this.host = host;
        this.isFile = isFile;
        this.path = path;
    }

    @Override
    public final void run() {
        if (isFile) {
            host.navigate(AppUtils.getParentPath(path), path, true, false, false);
        } else {
            host.navigate(path, null, true, false, false);
        }
    }
}
