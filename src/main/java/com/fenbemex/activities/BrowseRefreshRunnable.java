/*
 * Runnable that refreshes the browse activity's status panel, so the refresh can be posted and run
 * later.
 */
package com.fenbemex.activities;

final class BrowseRefreshRunnable implements Runnable {
    private final BrowseActivity$6 outer;

    BrowseRefreshRunnable(BrowseActivity$6 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.owner.statusPanel.refresh();
    }
}
