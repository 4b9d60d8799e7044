/*
 * Handles a long press on a grid item by selecting it and handing the browser's selection to the
 * pager as the drag contents.
 */
package com.fenbemex.activities;

import com.fenbemex.adapter.GridBase;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.widgets.PageGridView;

final class GridLongPressListener implements GridBase.ItemLongClickListener {
	private final BrowseActivity activity;
	private final PageGridView grid;

	GridLongPressListener(BrowseActivity activity, PageGridView grid) {

		this.activity = activity;
		this.grid = grid;
	}

	@Override
	public final boolean onItemLongClick(int position) {
		BrowseActivity activity = this.activity;
		PageGridView grid = this.grid;

		// DragDropListener uses these coordinates for its icon-area test, so they are reset to 0
		// here.
		grid.lastTouchX = 0.0F;
		grid.lastTouchY = 0.0F;

		BrowseActivity.setActiveGrid(grid.getId());

		final FileInfo fileInfo = activity.browser.select(grid, position, true);
		activity.pager.setDragContains(activity.browser.getSelection());
		// The long press is consumed only when select returned a FileInfo.
		return fileInfo != null;
	}
}
