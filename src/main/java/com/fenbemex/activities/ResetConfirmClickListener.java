/*
 * Asks for confirmation before a reset. The Yes button is handled by ResetMenuOrderListener, which
 * gets the activity and the list dialog.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

final class ResetConfirmClickListener implements View.OnClickListener {
	private final PreferenceActivity activity;
	private final ListDialog dialog;

	ResetConfirmClickListener(PreferenceActivity activity, ListDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		PreferenceActivity activity = this.activity;
		ListDialog dialog = this.dialog;
		// The title comes from the reset string formatted with an empty argument, and the message
		// is the are-you-sure text.
		FormDialog form = new AlertDialog(activity, ResourceHelper.getString(R.string.reset, ""), ResourceHelper.getText(R.string.are_you_sure));
		form.okListener = new ResetMenuOrderListener(activity, dialog);
		// The buttons read Yes and No, and Cancel is shown explicitly.
		form.setOkTextRes(R.string.yes).setCancelTextRes(R.string.no).setCancelVisible(true).showForced();
	}
}
