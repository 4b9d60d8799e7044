/*
 * Applies a callback to every grid in the activity's pager whose adapter is a CursorItemList, when
 * the runnable is run.
 */
package com.fenbemex;

import com.fenbemex.adapter.CursorItemList;
import com.fenbemex.resources.TaskTypes;
import com.fenbemex.widgets.PageGridView;

final class ApplyToGridsRunnable implements Runnable {
    private final NavigationHub owner;
    private final TaskTypes.Callbacks callback;

    ApplyToGridsRunnable(NavigationHub owner, TaskTypes.Callbacks callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        NavigationHub owner = this.owner;
        TaskTypes.Callbacks callback = this.callback;
        for (PageGridView grid : owner.activity.pager.getGrids()) {
            // Grids with any other adapter type are skipped, and a null callback turns the whole
            // loop into a no-op instead of throwing.
            if ((grid.getIAdapter() instanceof CursorItemList) && callback != null) {
                callback.apply(grid);
            }
        }

    }
}
