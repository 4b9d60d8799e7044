/*
 * Checks a password typed into a form dialog against the app configuration. On a match it sets
 * AppImpl.unlocked, loads the path in the grid and closes the dialog.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.EditText;

import com.fenbemex.AppImpl;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.widgets.PageGridView;

public final class ValidatingInputClickListener implements View.OnClickListener {
	private final BrowseActivity activity;
	private final int resId;
	private final PageGridView grid;
	private final String path;
	private final FormDialog dialog;

	public ValidatingInputClickListener(BrowseActivity activity, int resId, PageGridView grid, String path, FormDialog dialog) {

		this.activity = activity;
		this.resId = resId;
		this.grid = grid;
		this.path = path;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {

		BrowseActivity activity = this.activity;
		int resId = this.resId;
		PageGridView grid = this.grid;
		String path = this.path;
		FormDialog dialog = this.dialog;

		// resId serves both to find the field and as the message id passed to requireNonEmpty.
		EditText et = (EditText) FormDialog.findViewFromGrandparent(v, resId);

		if (!FormDialog.requireNonEmpty(activity, et, resId)) {
			// A wrong password returns with the dialog still open and AppImpl.unlocked left
			// unchanged.
			if (!AppImpl.config.checkPassword(et.getText()
					.toString())) {
				return;
			}
			// The flag is set before load is called.
			AppImpl.unlocked = true;

			activity.browser.load(grid, path);
			dialog.dismiss();
		}
	}
}
