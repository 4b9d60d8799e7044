/*
 * Adds one device list item to the adapter of the activity held by BluetoothActivity$1, on
 * whichever thread runs this Runnable.
 */
package com.fenbemex.activities;

import com.fenbemex.dialog.ListItem;

final class DeviceAddRunnable implements Runnable
{
	private final BluetoothActivity$1 outer;
	private final ListItem device;

	DeviceAddRunnable(BluetoothActivity$1 outer, ListItem device)
	{
		this.outer = outer;
		this.device = device;
	}

	@Override
	public final void run()
	{
		BluetoothActivity$1 outer = this.outer;
		ListItem device = this.device;
		outer.activity.adapter.add(device);
	}
}
