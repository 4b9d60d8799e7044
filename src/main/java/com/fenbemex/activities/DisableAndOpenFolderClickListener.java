/*
 * Opens the stored folder path in the stored grid when clicked, disabling the clicked view before
 * the open call.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.widgets.PageGridView;

public final class DisableAndOpenFolderClickListener implements View.OnClickListener {
	private final BrowseActivity activity;
	private final PageGridView grid;
	private final String path;

	public DisableAndOpenFolderClickListener(BrowseActivity activity, PageGridView grid, String path) {

		this.activity = activity;
		this.grid = grid;
		this.path = path;
	}

	@Override
	public final void onClick(View v) {

		BrowseActivity activity = this.activity;
		PageGridView grid = this.grid;
		String path = this.path;

		// Disabling first means further taps on this view do nothing while the path is opening.
		v.setEnabled(false);

		activity.openPath(grid, path);
	}
}
