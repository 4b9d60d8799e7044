/*
 * Handles a tap on a grid item: it makes the grid the active one, clears the pager's drag
 * contents, and then either selects the item or opens it.
 */
package com.fenbemex.activities;

import android.graphics.Rect;

import com.fenbemex.AppImpl;
import com.fenbemex.adapter.GridBase;
import com.fenbemex.widgets.ListItemView;
import com.fenbemex.widgets.PageGridView;

final class DragDropListener implements GridBase.ItemClickListener {
	private final BrowseActivity activity;
	private final PageGridView grid;

	DragDropListener(BrowseActivity activity, PageGridView grid) {

		this.activity = activity;
		this.grid = grid;
	}

	@Override
	public final void onItemClick(ListItemView view, int i) {
		ListItemView listItemView = view;
		int p = i;

		BrowseActivity activity = this.activity;
		PageGridView grid = this.grid;

		BrowseActivity.setActiveGrid(grid.getId());

		activity.pager.setDragContains(null);

		boolean isGridMode = false;

		// a tap on the icon area selects the item in these view modes
		if (AppImpl.config.getSelectByIcon() && (listItemView.item.viewMode == 128 || listItemView.item.viewMode == 2 || listItemView.item.viewMode == 4 || listItemView.item.viewMode == 64 || listItemView.item.viewMode == 8)) {

			// A tap counts as an icon hit when the last touch point falls inside a square of
			// getIconHitSize() from the view's top-left corner. For example, with left 0, top 100
			// and a size of 48, a touch at (20, 120) hits, and one at (60, 120) does not.
			Rect hitRect = new Rect();

			listItemView.getHitRect(hitRect);

			isGridMode = grid.lastTouchX < (hitRect.left + listItemView
					.getIconHitSize()) && grid.lastTouchX >= hitRect.left
					&& grid.lastTouchY < (hitRect.top + listItemView
							.getIconHitSize()) && grid.lastTouchY >= hitRect.top;
		}

		// While anything is selected, every tap changes the selection instead of opening the item;
		// this path passes false to select, and the long-press path passes true.
		if (isGridMode || grid.getIAdapter()
				.getSelectedCount() > 0) {
			activity.browser.select(grid, p, false);
		} else {
			activity.browser.open(grid, grid.getIAdapter()
					.getItem(p));
		}
	}
}
