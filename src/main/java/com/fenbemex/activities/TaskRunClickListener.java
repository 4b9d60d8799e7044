/*
 * On click, passes the browse dialog and the predicate fixed at construction to
 * PreferenceActivity.dismissAndApply, which does all the work.
 */
package com.fenbemex.activities;

import android.view.View;

import app.util.SettingKeys;

import com.fenbemex.dialog.BrowseDialog;

final class TaskRunClickListener implements View.OnClickListener {
	private final BrowseDialog dialog;
	private final SettingKeys.ArgsPredicate action;

	TaskRunClickListener(BrowseDialog dialog, SettingKeys.ArgsPredicate action) {
		this.dialog = dialog;
		this.action = action;
	}

	@Override
	public final void onClick(View view) {
		PreferenceActivity.dismissAndApply(dialog, action);
	}
}
