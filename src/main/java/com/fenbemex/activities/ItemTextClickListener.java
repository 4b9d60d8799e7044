/*
 * Opens a color picker for the theme key named by the clicked text view's label. The picker starts
 * from the color held in the view's tag.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.TextView;

import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

final class ItemTextClickListener implements View.OnClickListener {
	private final PreferenceActivity activity;

	ItemTextClickListener(PreferenceActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		PreferenceActivity activity = this.activity;
		TextView textView = (TextView) view;
		String text = textView.getText().toString();
		// The tag must be an Integer; any other type throws ClassCastException here.
		int intValue = (Integer) view.getTag();
		// A tag of 1001 is shown as opaque black
		int color = intValue == 1001 ? -16777216 : intValue;
		String key = Theme.findKey(text);
		// IntValueCallback gets the save button and ClearPrefCallback gets the default button.
		// Both receive the same key and text view.
		PreferenceActivity.showColorPicker(activity, key, color, R.string.save, R.string.def,
				new IntValueCallback(activity, key, textView), new ClearPrefCallback(activity, key, textView), true);
	}
}
