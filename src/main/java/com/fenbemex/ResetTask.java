package com.fenbemex;

import com.fenbemex.dialog.ListItem;

/**
 * Starts the background task with no item.
 */
final class ResetTask implements Runnable {
    private final NavigationHub host;

    ResetTask(NavigationHub host) {
        this.host = host;
    }

    @Override
    public final void run() {
        // A null item is passed on purpose; the cast picks the ListItem overload.
        host.runInBackground((ListItem) null);
    }
}
