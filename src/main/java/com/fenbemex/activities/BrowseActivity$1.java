package com.fenbemex.activities;

/**
 * Something changed under a path (a media or local update): the grid showing it lists it again,
 * on the UI thread.
 */
final class BrowseActivity$1 {
	final BrowseActivity this$0;

	BrowseActivity$1(BrowseActivity activity) {
		this.this$0 = activity;
	}

	final void onPathChanged(String path) {
		this$0.runOnUiThread(new BrowseGridRefresher(this, path));
	}
}
