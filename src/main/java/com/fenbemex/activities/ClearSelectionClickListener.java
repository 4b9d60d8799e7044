/*
 * Click listener that asks the browser to load the stored grid with a null path, the same step
 * ClearSelectionRunnable performs as a Runnable.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.widgets.PageGridView;

public final class ClearSelectionClickListener implements View.OnClickListener {
	private final BrowseActivity activity;
	private final PageGridView grid;

	public ClearSelectionClickListener(BrowseActivity activity, PageGridView grid) {

		this.activity = activity;
		this.grid = grid;
	}

	@Override
	public final void onClick(View dialog) {

		BrowseActivity activity = this.activity;
		PageGridView grid = this.grid;

		// The clicked view is not used.
		activity.browser.load(grid, null);
	}
}
