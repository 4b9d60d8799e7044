/*
 * Runnable that asks the browser to load the stored grid with a null path;
 * ThreadedInputClickListener posts it after an unlock succeeds.
 */
package com.fenbemex.activities;

import com.fenbemex.widgets.PageGridView;

final class ClearSelectionRunnable implements Runnable {
	private final BrowseActivity activity;
	private final PageGridView grid;

	ClearSelectionRunnable(BrowseActivity activity, PageGridView grid) {

		this.activity = activity;
		this.grid = grid;
	}

	@Override
	public final void run() {

		BrowseActivity activity = this.activity;
		PageGridView grid = this.grid;

		activity.browser.load(grid, null);
	}
}
