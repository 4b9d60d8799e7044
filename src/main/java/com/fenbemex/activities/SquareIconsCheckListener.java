/*
 * Writes the checkbox state into the activity's skinColors list as the text "true" or "false".
 */
package com.fenbemex.activities;

import android.widget.CompoundButton;

import com.fenbemex.resources.Theme;

final class SquareIconsCheckListener implements CompoundButton.OnCheckedChangeListener {
	private final PreferenceActivity activity;

	SquareIconsCheckListener(PreferenceActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked) {
		// The slot is the index that Theme.indexOfKey returns for this exact key string.
		activity.skinColors.set(Theme.indexOfKey("SQUARE_ICONS"), String.valueOf(checked));
	}
}
