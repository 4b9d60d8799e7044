package com.fenbemex;

/**
 * Navigates the host to the given path.
 */
final class OpenPathTask implements Runnable {
    private final BrowserCore host;
    private final String path;

    OpenPathTask(BrowserCore host, String path) {
        this.host = host;
        this.path = path;
    }

    @Override
    public final void run() {
        // Opens the path in place with no extra arguments.
        host.navigate(path, null, true, false, false);
    }
}
