/*
 * Action mode callback that hides the activity's bar root view when the mode is prepared and shows
 * it again when the mode ends. It adds no menu items and handles no item clicks.
 */
package com.fenbemex.activities;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public final class SelectionCallback implements ActionMode.Callback {

	public SelectionCallback(FenbemexActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	@Override
	public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Returning true lets the action mode start.
		return true;
	}

	@Override
	public final void onDestroyActionMode(ActionMode mode) {
		if (activity.rootView.getVisibility() != View.VISIBLE) {
			activity.rootView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		if (activity.rootView.getVisibility() != View.GONE) {
			activity.rootView.setVisibility(View.GONE);
		}

		return true;
	}

	final FenbemexActivity activity;

}
