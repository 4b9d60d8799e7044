/*
 * Handles OK on the skin naming form. It checks the name and author fields, stores the author in
 * slot 99 of skinColors, saves the skin under the entered name and closes the form.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.EditText;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;

final class NameDialogClickListener implements View.OnClickListener {
	private final PreferenceActivity activity;
	private final AlertDialog dialog;

	NameDialogClickListener(PreferenceActivity activity, AlertDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		PreferenceActivity activity = this.activity;
		AlertDialog dialog = this.dialog;
		// Fields are looked up by their label resource ids, starting from the clicked button's
		// grandparent view.
		EditText nameText = (EditText) FormDialog.findViewFromGrandparent(view, R.string.enter_name);
		// Saving happens only when both requireNonEmpty calls return false. A true result from
		// either one leaves the form open and saves nothing.
		if (!FormDialog.requireNonEmpty(activity, nameText, R.string.enter_name)) {
			EditText authorText = (EditText) FormDialog.findViewFromGrandparent(view, R.string.author);
			if (FormDialog.requireNonEmpty(activity, authorText, R.string.author)) {
				return;
			}
			// The author is stored before saveSkin runs, so the skinColors list that is saved
			// already holds it.
			activity.skinColors.set(99, authorText.getText().toString());
			activity.saveSkin(nameText.getText().toString(), activity.skinColors);
			dialog.dismiss();
		}
	}
}
