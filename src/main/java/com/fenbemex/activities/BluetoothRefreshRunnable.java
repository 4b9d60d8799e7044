/*
 * A Runnable that tells the activity held by BluetoothActivity$1 to reset its loading state.
 */
package com.fenbemex.activities;

final class BluetoothRefreshRunnable implements Runnable
{
	private final BluetoothActivity$1 outer;

	BluetoothRefreshRunnable(BluetoothActivity$1 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		this.outer.activity.resetLoading();
	}
}
