/*
 * Stores a key for a path and then reloads the grid; this is the delayed step that
 * ConfirmInputClickListener schedules.
 */
package com.fenbemex.activities;

import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.widgets.PageGridView;

final class SaveAndClearRunnable implements Runnable {
	private final BrowseActivity activity;
	private final String path;
	private final String value;
	private final PageGridView grid;

	SaveAndClearRunnable(BrowseActivity activity, String path, String value, PageGridView grid) {

		this.activity = activity;
		this.path = path;
		this.value = value;
		this.grid = grid;
	}

	@Override
	public final void run() {

		BrowseActivity activity = this.activity;
		String path = this.path;
		String value = this.value;
		PageGridView grid = this.grid;

		// The key is saved before the reload starts.
		ArchiveResolver.saveKey(path, value);
		activity.browser.load(grid, null);
	}
}
