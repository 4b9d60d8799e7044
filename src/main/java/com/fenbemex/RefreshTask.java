package com.fenbemex;

/**
 * Shows the refresh indicator for the loader's view.
 */
final class RefreshTask implements Runnable {
    private final DirectoryLoader host;

    RefreshTask(DirectoryLoader host) {
        this.host = host;
    }

    @Override
    public final void run() {
        DirectoryLoader loader = host;
        // Only turns the indicator on; hiding it is left to other code.
        loader.activity.setRefreshing(loader.view, true);
    }
}
