/*
 * Turns a D-pad down press on the focused menu button into the tab listener's down-key call. That
 * press is consumed even with no listener; other keys and key releases are passed on.
 */
package com.fenbemex.widgets;

import android.view.KeyEvent;
import android.view.View;

final class TabBarKeyListener implements View.OnKeyListener {
	private final TabBar tabBar;


	TabBarKeyListener(TabBar tabBar) {
		this.tabBar = tabBar;
	}


	@Override
	public final boolean onKey(View v, int keyCode, KeyEvent event) {
		if (v.isFocused() && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (tabBar.tabListener != null) {
				tabBar.tabListener.onDownKey();
			}
			return true;
		}
		return false;
	}
}
