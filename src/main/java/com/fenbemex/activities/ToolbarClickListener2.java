package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.test.R;

/**
 * Routes clicks from the Bluetooth screen's bar: the toggle leaves, the overflow opens the menu.
 */
final class ToolbarClickListener2 implements View.OnClickListener {
	private final BluetoothActivity activity;

	ToolbarClickListener2(BluetoothActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		switch (view.getId()) {
			case R.id.toggle:
				activity.onBackPressed();
				break;
			case R.id.overflow:
				activity.showOverflowMenu();
				break;
			default:
				break;
		}
	}
}
