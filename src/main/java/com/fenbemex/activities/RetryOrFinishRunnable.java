/*
 * With no main password configured, it loads the path in the grid; when a main password is set, it
 * finishes the activity instead.
 */
package com.fenbemex.activities;

import com.fenbemex.AppImpl;
import com.fenbemex.widgets.PageGridView;

final class RetryOrFinishRunnable implements Runnable {
	private final BrowseActivity activity;
	private final PageGridView grid;
	private final String path;

	RetryOrFinishRunnable(BrowseActivity activity, PageGridView grid, String path) {

		this.activity = activity;
		this.grid = grid;
		this.path = path;
	}

	@Override
	public final void run() {

		BrowseActivity activity = this.activity;
		PageGridView grid = this.grid;
		String path = this.path;

		if (AppImpl.config.getMainPassword() == null) {
			activity.browser.load(grid, path);
		} else {
			// finishActivity calls Activity.finish directly, bypassing any finish override.
			activity.finishActivity();
		}
	}
}
