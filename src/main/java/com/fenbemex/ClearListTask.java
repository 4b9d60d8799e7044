package com.fenbemex;

/**
 * Clears the stored entries of type 8, the in-memory list and the drawer
 * list's adapter.
 */
final class ClearListTask implements Runnable {
    private final NavigationHub host;

    ClearListTask(NavigationHub host) {
        this.host = host;
    }

    @Override
    public final void run() {
        // Stored state goes first, then memory, then the view, so the drawer never shows entries
        // that are still stored.
        AppImpl.serverStore.setState(8);
        host.recentItems.clear();
        // A null adapter empties the list view.
        host.bookmarkList.setAdapter(null);
    }
}
