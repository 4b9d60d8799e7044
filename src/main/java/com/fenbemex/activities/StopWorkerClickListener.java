/*
 * Interrupts the activity's current worker, if one is set. Interrupting only asks the thread to
 * stop, and the worker field keeps its reference afterwards.
 */
package com.fenbemex.activities;

import android.view.View;

final class StopWorkerClickListener implements View.OnClickListener {
	private final PreferenceActivity activity;

	StopWorkerClickListener(PreferenceActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		PreferenceActivity activity = this.activity;
		if (activity.worker != null) {
			activity.worker.interrupt();
		}
	}
}
