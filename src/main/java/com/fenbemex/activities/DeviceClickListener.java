/*
 * Handles a tap on a device row by starting a WorkerThread that runs FileSendTask for the tapped
 * position, and keeps that thread in the activity's pendingThread field.
 */
package com.fenbemex.activities;

import app.util.WorkerThread;

import android.view.View;
import android.widget.AdapterView;

// OnItemClickListener: spawn FileSendTask thread for the selected device.
final class DeviceClickListener implements AdapterView.OnItemClickListener {

	private final BluetoothActivity activity;

	DeviceClickListener(BluetoothActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		BluetoothActivity a = this.activity;
		a.pendingThread = new WorkerThread(new FileSendTask(a, parent, position));
		a.pendingThread.start();
	}
}
