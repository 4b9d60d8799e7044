/*
 * Opens the stored path in the stored grid when clicked, disabling the clicked view first.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.widgets.PageGridView;

public final class DisableAndOpenClickListener implements View.OnClickListener {
	private final BrowseActivity activity;
	private final PageGridView grid;
	private final String path;

	public DisableAndOpenClickListener(BrowseActivity activity, PageGridView grid, String path) {

		this.activity = activity;
		this.grid = grid;
		this.path = path;
	}

	@Override
	public final void onClick(View v) {

		BrowseActivity activity = this.activity;
		PageGridView grid = this.grid;
		String path = this.path;

		// The view is disabled before openPath, so further taps on it do nothing while it stays
		// disabled.
		v.setEnabled(false);

		activity.openPath(grid, path);
	}
}
