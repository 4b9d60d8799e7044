/*
 * Runnable that hands a captured selection set to the browse activity's selection bar when it
 * runs, with false as the second argument.
 */
package com.fenbemex.activities;

import java.util.Set;

final class BrowseSelectionRunnable implements Runnable {
    private final BrowseActivity$2 outer;
    private final Set selection;

    BrowseSelectionRunnable(BrowseActivity$2 outer, Set set) {
        this.outer = outer;
        this.selection = set;
    }

    @Override
    public final void run() {
        this.outer.owner.selectionBar.setSelection(this.selection, false);
    }
}
