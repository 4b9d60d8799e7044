/*
 * Checks the date pattern typed into a dialog and saves it if it is empty or formatDate accepts
 * it. After saving, it shows a done toast, sets result flag 2 and closes the dialog. A rejected
 * pattern shows a failure toast and keeps the dialog open for another try.
 */
package com.fenbemex.activities;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import app.util.AppUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.test.R;

final class SaveInputClickListener implements View.OnClickListener {
	private final PreferenceActivity activity;
	private final EditText input;
	private final AlertDialog dialog;

	SaveInputClickListener(PreferenceActivity activity, EditText input, AlertDialog dialog) {
		this.activity = activity;
		this.input = input;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		PreferenceActivity activity = this.activity;
		EditText input = this.input;
		AlertDialog dialog = this.dialog;
		String pattern = input.getText().toString();
		// An empty pattern skips formatDate and always saves, stored as an empty string. Any other
		// pattern is saved only when formatDate returns non-null for it.
		if (TextUtils.isEmpty(pattern) || PreferenceActivity.formatDate(pattern) != null) {
			AppImpl.settings.setDatePattern(TextUtils.isEmpty(pattern) ? "" : pattern);
			AppUtils.showToast(activity, R.string.done);
			// resultFlags collects bits with OR, so bits set earlier stay in the result passed to
			// setResult.
			activity.resultFlags |= 2;
			activity.setResult(activity.resultFlags);
			dialog.dismiss();
			return;
		}
		AppUtils.showToast(activity, R.string.failed);
	}
}
