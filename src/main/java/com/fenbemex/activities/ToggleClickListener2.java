/*
 * Calls the activity's toggle only for clicks from the view whose id is R.id.toggle; clicks from
 * any other view id do nothing.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.test.R;

final class ToggleClickListener2 implements View.OnClickListener {
	private final PreferenceActivity activity;

	ToggleClickListener2(PreferenceActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		PreferenceActivity activity = this.activity;
		if (view.getId() != R.id.toggle) {
			return;
		}
		activity.toggle();
	}
}
