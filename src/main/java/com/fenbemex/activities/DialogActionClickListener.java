/*
 * Passes a click to the activity's onLanguageChosen, handing over the list dialog this listener
 * was built with. The dialog is fixed at construction.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.dialog.ListDialog;

final class DialogActionClickListener implements View.OnClickListener {
	private final PreferenceActivity activity;
	private final ListDialog dialog;

	DialogActionClickListener(PreferenceActivity activity, ListDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		activity.onLanguageChosen(dialog);
	}
}
