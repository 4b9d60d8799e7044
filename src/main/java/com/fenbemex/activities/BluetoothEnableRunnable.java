package com.fenbemex.activities;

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
		// 0 is View.VISIBLE; the list is disabled first so no item can be tapped while loading
		// shows.
		owner.loadingView.setVisibility(0);

		owner.loadingView.start();
	}
}
