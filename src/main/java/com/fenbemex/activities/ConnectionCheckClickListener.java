/*
 * Downloads locale data in the background for the list dialog, but only when the device reports a
 * network connection. Without one, it shows a toast and starts nothing.
 */
package com.fenbemex.activities;

import android.view.View;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.WorkerThread;

import com.fenbemex.dialog.ListDialog;
import com.fenbemex.test.R;

import network.NetworkAddressProvider;

final class ConnectionCheckClickListener implements View.OnClickListener {
	private final PreferenceActivity activity;
	private final ListDialog dialog;

	ConnectionCheckClickListener(PreferenceActivity activity, ListDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		PreferenceActivity activity = this.activity;
		ListDialog dialog = this.dialog;
		if (!NetworkAddressProvider.isConnected(CommonUtils.appContext)) {
			AppUtils.showToast(activity, R.string.check_connection);
			return;
		}
		// The button is disabled and the dialog shows progress before the worker starts, so later
		// taps on this button do not start a second download.
		view.setEnabled(false);
		dialog.showProgress();
		// DownloadLocaleTask gets the same activity and dialog, so it can report back to them.
		WorkerThread worker = new WorkerThread(new DownloadLocaleTask(activity, dialog));
		worker.start();
	}
}
