/*
 * Click handler that starts a TrackExtractTask on a new WorkerThread, so the file deletion runs
 * off the UI thread.
 */
package com.fenbemex.activities;

import android.view.View;

import app.util.WorkerThread;

final class ExtractClickListener implements View.OnClickListener {

	ExtractClickListener(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View arg0) {
		new WorkerThread(new TrackExtractTask(activity)).start();
	}

	private final PlayerActivity activity;

}
