/*
 * Routes clicks on the hex viewer's top bar: the toggle button switches the bar, the overflow
 * button opens the overflow menu, and any other view id is ignored.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.test.R;

final class HexClickListener implements View.OnClickListener
{
	private final HexViewerActivity activity;

	HexClickListener(HexViewerActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View view)
	{
		final HexViewerActivity def = activity;
		switch (view.getId()) {
			case R.id.toggle:
				def.toggleBar();
			break;
			case R.id.overflow:
				def.showOverflowMenu();
			break;
		}
	}
}
