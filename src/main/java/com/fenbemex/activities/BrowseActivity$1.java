package com.fenbemex.activities;

/**
 * Something changed under a path (a media or local update): the grid showing it lists it again,
 * on the UI thread.
 */
final class BrowseActivity$1 {
	final BrowseActivity owner;

	BrowseActivity$1(BrowseActivity activity) {
		this.owner = activity;
	}

	final void onPathChanged(String path) {
		owner.runOnUiThread(new BrowseGridRefresher(this, path));
	}
}
