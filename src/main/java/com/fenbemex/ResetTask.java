package com.fenbemex;

/**
 * Opens the network storage dialog with no item.
 */
final class ResetTask implements Runnable {
    private final NavigationHub host;

    ResetTask(NavigationHub host) {
        this.host = host;
    }

    @Override
    public final void run() {
        // A null item is passed on purpose: the dialog then adds a new storage.
        host.editNetworkStorage(null);
    }
}
