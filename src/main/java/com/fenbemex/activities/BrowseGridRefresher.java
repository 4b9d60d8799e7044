/*
 * Runnable that, for a changed path, finds the browse pager grid showing that path and refreshes
 * the grid and the selection bar.
 */
package com.fenbemex.activities;

import com.fenbemex.resources.PathMatcher;
import com.fenbemex.widgets.PageGridView;

final class BrowseGridRefresher implements Runnable {
    private final BrowseActivity$1 outer;
    private final String path;

    BrowseGridRefresher(BrowseActivity$1 outer, String path) {
        this.outer = outer;
        this.path = path;
    }

    @Override
    public final void run() {
        // Refresh the first grid that shows the given path.
        for (PageGridView grid : this.outer.owner.pager.getGrids()) {
            // Grids with no adapter, or with a suspended adapter, are skipped, so a paused listing
            // is not reloaded even when its path matches.
            if (grid.getIAdapter() != null && !grid.getIAdapter().suspended
                    && PathMatcher.matches(grid.getIAdapter().path, this.path)) {
                grid.refresh();
                // The selection bar may be absent, so it is updated only when present, with true
                // as the second argument.
                if (this.outer.owner.selectionBar != null) {
                    this.outer.owner.selectionBar.update(grid, true);
                }
                return;
            }
        }
    }
}
