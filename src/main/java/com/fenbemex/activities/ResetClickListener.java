/*
 * Calls the activity's runCallback with a null AutoTask.
 */
package com.fenbemex.activities;

import android.view.View;

final class ResetClickListener implements View.OnClickListener {
	private final PreferenceActivity activity;

	ResetClickListener(PreferenceActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		// The cast gives the null argument the AutoTask type, so the call picks the parameter of
		// that type.
		activity.runCallback((PreferenceActivity.AutoTask) null);
	}
}
