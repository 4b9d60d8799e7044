/*
 * Click handler for a delete dialog. It turns the checked radio button into a numeric delete mode
 * and hands it to the callback inside a new Properties object.
 */
package com.fenbemex.resources;

import android.view.View;
import android.widget.RadioGroup;

import app.util.SettingKeys;

import com.fenbemex.test.R;

import java.util.Properties;
import java.util.Set;

final class FormatChoiceListener implements View.OnClickListener {

	private final RadioGroup radioGroup;

	private final DeleteConfirmDialog.PropertiesCallback callback;

	private final Set choicesSet;

	FormatChoiceListener(RadioGroup radioGroup,
			final DeleteConfirmDialog.PropertiesCallback callback,
			final Set choicesSet) {
		this.radioGroup = radioGroup;
		this.callback = callback;
		this.choicesSet = choicesSet;
	}

	@Override
	public final void onClick(View btn) {
		// The mode stays 0 when the group is null or the checked id matches none of the three. The
		// checked id is compared with string resource ids, so trash gives 1, shred 2 and fast 3.
		int deleteMode = 0;
		final RadioGroup radioGroup = this.radioGroup;
		final DeleteConfirmDialog.PropertiesCallback callback = this.callback;
		if (radioGroup != null) {
			final int id = radioGroup.getCheckedRadioButtonId();
			if (id == R.string.trash) {
				deleteMode = 1;
			} else if (id == R.string.shred) {
				deleteMode = 2;
			} else if (id == R.string.fast) {
				deleteMode = 3;
			}
		}
		final Properties properties = new Properties();
		// Properties holds the mode as text, for example "2" for shred.
		properties.put(SettingKeys.deleteModeKey, String.valueOf(deleteMode));
		callback.onProperties(properties);
	}
}
