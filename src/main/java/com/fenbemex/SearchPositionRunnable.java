package com.fenbemex;

import android.graphics.Point;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.widgets.PageGridView;

/**
 * Updates the item-count label for a grid from a given point, and can fade the label in again. It
 * is built with the point and run later.
 */
final class SearchPositionRunnable implements Runnable
{
    private final Point point;
    private final PageGridView grid;
    private final boolean animate;
    private final boolean paused;
    private final ButtonsManager buttons;

    SearchPositionRunnable(final ButtonsManager buttons, final Point point, final PageGridView grid, final boolean animate) {
        this.buttons = buttons;
        this.paused = false;
        this.point = point;
        this.grid = grid;
        this.animate = animate;
    }

    @Override
    public final void run() {
        boolean hasText = true;
        final ButtonsManager manager = this.buttons;
        final boolean paused = this.paused;
        final Point point = this.point;
        final PageGridView grid = this.grid;
        final boolean animate = this.animate;
        // The count and icon are updated only while the button bar is expanded. The fade still
        // runs when the bar is collapsed.
        if (!paused && !manager.collapsed) {
            // The point is stored on the manager before formatting, so later readers see the same
            // value that was shown.
            manager.countPoint = point;
            manager.setCountText(ResourceHelper.formatItemCount(manager.countPoint));
            // A null or empty formatted count counts as no text.
            if (manager.countView.getText() == null || manager.countView.getText().length() <= 0) {
                hasText = false;
            }
            // The icon is set only when there is count text and a type-14 record exists for the
            // grid's path; either missing turns it off.
            manager.setCountIcon(hasText && AppImpl.records.exists(grid.getIAdapter().path, 14));
        }
        // Any running animation on the label is cleared first, so the fade-in starts from its
        // beginning.
        if (animate) {
            ButtonsManager.clearViewAnimation(manager.countView);
            manager.countView.startAnimation(manager.fadeIn);
        }
    }
}
