/*
 * Goes to a path by switching to a pager page whose grid already shows that location; when no grid
 * does, it uses browser.navigate instead.
 */
package com.fenbemex.activities;

import com.fenbemex.resources.Storages;
import com.fenbemex.widgets.PageGridView;

final class NavigateToPathRunnable implements Runnable {
	private final BrowseStorageListener owner;
	private final String path;

	NavigateToPathRunnable(BrowseStorageListener owner, String path) {

		this.owner = owner;
		this.path = path;
	}

	@Override
	public final void run() {

		BrowseStorageListener owner = this.owner;
		String path = this.path;

		PageGridView[] grids = owner.activity.pager.getGrids();

		int position = 0;

		// position counts grid indexes, so the matching grid's page can be selected; the first
		// match wins and the method returns.
		for (PageGridView grid : grids) {
			if (Storages.isSameLocation(grid.getIAdapter().currentDir, path)) {
				owner.activity.pager.setPage(position, false);
				owner.activity.browser.setQuery((String) null);
				owner.activity.showGrid(grid, null);
				return;
			}
			position++;
		}

		// Reached only when no open grid shows the path.
		owner.activity.browser.navigate(path, null, false, false, true);
	}
}
