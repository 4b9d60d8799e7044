/*
 * Click handler for plain-text pages that calls onTouchStart on the pager's touchListener, reached
 * through the adapter's pager, whenever one is set.
 */
package com.fenbemex.widgets.reader;

import android.view.View;

final class TouchClickListener implements View.OnClickListener {

	private final BookPager.PageAdapter adapter;

	TouchClickListener(final BookPager.PageAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onClick(final View v) {
		if (adapter.pager.touchListener != null) {
			adapter.pager.touchListener.onTouchStart();
		}
	}
}
