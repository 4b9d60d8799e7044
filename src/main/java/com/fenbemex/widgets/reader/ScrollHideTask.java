/*
 * Runnable posted by FastScrollBar.hideLater that makes its bar invisible when it runs.
 */
package com.fenbemex.widgets.reader;

import android.view.View;

final class ScrollHideTask implements Runnable {

	private final FastScrollBar scrollBar;

	ScrollHideTask(final FastScrollBar scrollBar) {
		this.scrollBar = scrollBar;
	}

	@Override
	public final void run() {
		scrollBar.setVisibility(View.INVISIBLE);
	}
}
