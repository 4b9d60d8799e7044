package com.fenbemex.activities;

import android.view.View;

/**
 * Runnable that puts the Bluetooth screen into its busy state; posted so the view changes run on
 * the thread that executes it.
 */
final class BluetoothEnableRunnable implements Runnable
{
	private final BluetoothActivity owner;

	BluetoothEnableRunnable(BluetoothActivity owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		BluetoothActivity owner = this.owner;
		owner.listView.setEnabled(false);
		// The list is disabled first so no item can be tapped while loading
		// shows.
		owner.loadingView.setVisibility(View.VISIBLE);

		owner.loadingView.start();
	}
}
