/*
 * A click listener whose click only calls PreferenceActivity.doNothing.
 */
package com.fenbemex.activities;

import android.view.View;

final class NoOpClickListener implements View.OnClickListener {
	/**
	 * A single shared instance; the private constructor stops other code from creating more.
	 */
	static final View.OnClickListener instance = new NoOpClickListener();

	private NoOpClickListener() {
	}

	@Override
	public final void onClick(View view) {
		PreferenceActivity.doNothing();
	}
}
