package com.fenbemex;

import android.graphics.Point;

import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.adapter.FilterableItemList;
import com.fenbemex.widgets.PageGridView;

/**
 * Restores the scroll position of view and shows the empty message when it has no items. The grid
 * is refreshed (sorted and redrawn) only for a FilterableItemList adapter.
 */
public final class ListRefresher implements Runnable {
	
	private final BrowseActivity owner;
	private final PageGridView view;
	private final Point size;

	public ListRefresher(BrowseActivity owner, PageGridView view, Point size) {
		this.owner = owner;
		this.view = view;
		this.size = size;
	}

	@Override
	public final void run() {
		owner.hub.scrollTo(view, size, false);
		view.setShowEmptyMessage(view.getCount() == 0);
		if (view.getIAdapter() instanceof FilterableItemList) {
			owner.hub.refreshGrid(view, true);
		}
	}

}
