/*
 * Confirms a key typed into a form dialog. When the field passes the check, it schedules
 * SaveAndClearRunnable to store the key for the path and reload the grid, then closes the dialog.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.EditText;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;

public final class ConfirmInputClickListener implements View.OnClickListener {
	private final BrowseActivity activity;
	private final PageGridView grid;
	private final String path;
	private final FormDialog dialog;

	public ConfirmInputClickListener(BrowseActivity activity, PageGridView grid, String path, FormDialog dialog) {

		this.activity = activity;
		this.grid = grid;
		this.path = path;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {

		BrowseActivity activity = this.activity;
		PageGridView grid = this.grid;
		String path = this.path;
		FormDialog dialog = this.dialog;

		// The field is found through the clicked view's grandparent, with R.string.enter_key as
		// the lookup id.
		EditText et = (EditText) FormDialog.findViewFromGrandparent(v, R.string.enter_key);

		// The save is scheduled only when requireNonEmpty returns false.
		if (!FormDialog.requireNonEmpty(activity, et, R.string.enter_key)) {
			String input = et.getText().toString();

			// Clearing the handler first drops any earlier pending callbacks, so only this save
			// remains queued; it runs 300 ms later, after dismiss() below has already been called.
			grid.uiHandler.removeCallbacksAndMessages(null);
			grid.uiHandler.postDelayed(new SaveAndClearRunnable(activity, path, input, grid), 300L);

			dialog.dismiss();
		}
	}
}
