/*
 * Moves the given page grid's origin to a stored position when run, passing zero as the second
 * coordinate of setGridOrigin.
 */
package com.fenbemex;

import com.fenbemex.widgets.PageGridView;

/**
 * Scroll grid to position
 */
final class GridScrollTask implements Runnable {
    private final PageGridView grid;
    private final int position;

    GridScrollTask(PageGridView grid, int position) {
        this.grid = grid;
        this.position = position;
    }

    @Override
    public final void run() {
        grid.setGridOrigin(position, 0);
    }
}
