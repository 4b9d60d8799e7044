/*
 * Applies a freshly loaded list to the browse dialog on the handler's thread: replaces the
 * contents of the shared items list, refreshes the adapter and scrolls to the top.
 */
package com.fenbemex.dialog;

import java.util.List;

final class ShowListRunnable implements Runnable {
    private final BrowseDialog dialog;
    private final List items;

    ShowListRunnable(final BrowseDialog dialog, final List items) {
        this.dialog = dialog;
        this.items = items;
    }

    @Override
    public final void run() {
        BrowseDialog browseDialog = this.dialog;
        List givenItems = this.items;
        // Locks the same monitor as clearItems and the click handlers, so none of them sees a
        // half-replaced list.
        synchronized (browseDialog.items) {
            browseDialog.items.clear();
            browseDialog.items.addAll(givenItems);
            browseDialog.notifyAdapterChanged();
            browseDialog.listView.scrollTo(0, 0);
        }

        // In multi-select mode the empty notice stays hidden, even when nothing was loaded.
        if (!browseDialog.multiSelect) {
            BrowseDialog.setVisibleIf(browseDialog.emptyView, givenItems.size() == 0);
        }

    }
}
