/*
 * Saves the skin being edited under the name given at construction. When that name is empty, it
 * closes the skins dialog and opens a form asking for a name and an author.
 * NameDialogClickListener then finishes the save.
 */
package com.fenbemex.activities;

import android.text.TextUtils;
import android.view.View;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

final class NameClickListener implements View.OnClickListener {
	private final PreferenceActivity activity;
	private final String name;

	NameClickListener(PreferenceActivity activity, String name) {
		this.activity = activity;
		this.name = name;
	}

	@Override
	public final void onClick(View view) {
		PreferenceActivity activity = this.activity;
		String name = this.name;
		// Without a name, ask for name and author before saving
		if (TextUtils.isEmpty(name)) {
			activity.skinsDialog.dismiss();
			// Slot 99 of skinColors holds the author; NameDialogClickListener writes the entered
			// author back to the same slot.
			String currentName = activity.skinColors.get(99);
			AlertDialog dialog = new AlertDialog(activity, ResourceHelper.getText(R.string.name_display), null);
			// The author field starts with the value stored in slot 99, which may be empty.
			FormDialog form = dialog.addTextInputNoFilter(R.string.enter_name, true, null, true)
					.addTextInputNoFilter(R.string.author, TextUtils.isEmpty(currentName), currentName, false);
			form.okListener = new NameDialogClickListener(activity, dialog);
			// Because dismissOnOk is false, OK does not close the form by itself.
			// NameDialogClickListener dismisses it only after a successful save, so a failed check
			// leaves it open.
			form.dismissOnOk = false;
			// A touch outside the form does not close it.
			form.setCanceledOnTouchOutside(false);
			form.setCancelTextRes(R.string.cancel).show();
			return;
		}
		activity.saveSkin(name, activity.skinColors);
	}
}
