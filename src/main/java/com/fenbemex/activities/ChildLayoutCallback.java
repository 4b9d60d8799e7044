/*
 * Refreshes, with no path, the PageGridView found as the first child of the layout it was built
 * with, each time the callback fires.
 */
package com.fenbemex.activities;

import com.fenbemex.widgets.PageGridView;

final class ChildLayoutCallback implements android.a.c.g.j_2.b_2 {
	private final BrowseActivity activity;
	private final android.a.c.g.b_2 layout;

	ChildLayoutCallback(BrowseActivity activity, android.a.c.g.b_2 layout) {

		this.activity = activity;
		this.layout = layout;
	}

	@Override
	public final void a() {

		BrowseActivity activity = this.activity;
		android.a.c.g.b_2 layout = this.layout;

		// The cast requires child 0 to be a PageGridView; any other view throws
		// ClassCastException.
		activity.browser.refresh((PageGridView) layout.getChildAt(0), (String) null);
	}
}
