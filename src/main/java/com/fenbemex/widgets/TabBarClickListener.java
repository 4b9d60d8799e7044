/*
 * Forwards clicks on the bar's menu button to the listener stored in the bar at click time, and
 * does nothing while none is set.
 */
package com.fenbemex.widgets;

import android.view.View;

final class TabBarClickListener implements View.OnClickListener {
	private final TabBar tabBar;


	TabBarClickListener(TabBar tabBar) {
		this.tabBar = tabBar;
	}


	@Override
	public final void onClick(View v) {
		if (tabBar.clickListener != null) {
			tabBar.clickListener.onClick(v);
		}
	}
}
