/*
 * Moves the pager to a page, restores the activity's pending state into it, and then clears that
 * state.
 */
package com.fenbemex.activities;

import com.fenbemex.widgets.MiPager;

final class PageSwitchRunnable implements Runnable {
	private final BrowseActivity activity;
	private final int position;

	PageSwitchRunnable(BrowseActivity activity, int position) {

		this.activity = activity;
		this.position = position;
	}

	@Override
	public final void run() {

		BrowseActivity activity = this.activity;
		int position = this.position;

		// In double-page mode the following page is selected and activated first; since position +
		// 1 > 0 for any position of 0 or more, this happens for every non-negative position.
		if (MiPager.isDoublePage()) {
			int secondPosition = position + 1;
			if (secondPosition > 0) {
				activity.pager.setCurrentItem(secondPosition, false);
				activity.browser.activate(null);
			}
		}

		activity.pager.setCurrentItem(position, false);
		activity.browser.restore(activity.pendingState, position);

		// Clearing the state after the restore means the same state is not applied a second time.
		activity.pendingState = null;
	}
}
