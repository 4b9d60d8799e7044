package com.fenbemex.activities;

import com.fenbemex.dialog.ListItem;
import com.fenbemex.scanner.BaseScanner;

/**
 * Hands what the device scan finds to the activity's UI thread; reports that come after the scan
 * was stopped or replaced are dropped.
 */
final class BluetoothActivity$1 implements BaseScanner.Listener
{
	final BluetoothActivity activity;

	BluetoothActivity$1(BluetoothActivity activity)
	{
		this.activity = activity;
	}

	private boolean isStopped()
	{
		return activity.discoveryThread == null || activity.discoveryThread.isInterrupted();
	}

	@Override
	public final void onPath(String path)
	{
	}

	@Override
	public final void onItemFound(BaseScanner scanner, ListItem item, int position)
	{
		if (!isStopped()) {
			activity.runOnUiThread(new DeviceAddRunnable(this, item));
		}
	}

	@Override
	public final void onFinished(BaseScanner scanner)
	{
		if (!isStopped()) {
			activity.runOnUiThread(new BluetoothRefreshRunnable(this));
		}
	}
}
