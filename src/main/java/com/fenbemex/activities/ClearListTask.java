package com.fenbemex.activities;

// Runnable that clears the list and sets the loading state.
final class ClearListTask implements Runnable {

	private final BluetoothActivity activity;

	ClearListTask(BluetoothActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		BluetoothActivity a = this.activity;
		// The old entries are cleared before loading starts so stale devices are not shown.
		a.adapter.clear();
		a.setLoading(true);
	}
}
