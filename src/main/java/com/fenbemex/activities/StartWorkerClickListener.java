/*
 * Loads add-ons on a background worker for the list dialog and replaces any worker the activity
 * already holds.
 */
package com.fenbemex.activities;

import android.view.View;

import app.util.WorkerThread;

import com.fenbemex.dialog.ListDialog;

import java.util.List;

final class StartWorkerClickListener implements View.OnClickListener {
	private final PreferenceActivity activity;
	private final ListDialog dialog;
	private final List items;

	StartWorkerClickListener(PreferenceActivity activity, ListDialog dialog, List items) {
		this.activity = activity;
		this.dialog = dialog;
		this.items = items;
	}

	@Override
	public final void onClick(View view) {
		PreferenceActivity activity = this.activity;
		ListDialog dialog = this.dialog;
		List items = this.items;
		// The button is disabled and the dialog shows progress before the new worker starts.
		view.setEnabled(false);
		dialog.showProgress();
		// interrupt only asks the old thread to stop. The field is overwritten next, so the
		// activity keeps a reference to the newest worker only.
		if (activity.worker != null && !activity.worker.isInterrupted()) {
			activity.worker.interrupt();
		}
		activity.worker = new WorkerThread(new LoadAddonsTask(activity, items, dialog));
		activity.worker.start();
	}
}
