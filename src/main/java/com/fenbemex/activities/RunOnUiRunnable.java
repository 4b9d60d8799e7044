/*
 * Checks access to a path on the thread that runs it, and only when checkAccess passes does it
 * post onAccessChecked, with the stored flag, to the UI thread.
 */
package com.fenbemex.activities;

import com.fenbemex.AppImpl;

final class RunOnUiRunnable implements Runnable {
	private final BrowseActivity activity;
	private final String path;
	private final boolean flag;

	RunOnUiRunnable(BrowseActivity activity, String path, boolean flag) {

		this.activity = activity;
		this.path = path;
		this.flag = flag;
	}

	@Override
	public final void run() {

		BrowseActivity activity = this.activity;
		String path = this.path;
		boolean flag = this.flag;

		// When the check fails, nothing is posted, so onAccessChecked does not run for this path.
		if (AppImpl.config.checkAccess(path)) {
			activity.runOnUiThread(() -> activity.onAccessChecked(flag));
		}
	}
}
