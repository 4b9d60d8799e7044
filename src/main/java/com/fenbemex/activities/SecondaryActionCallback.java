/*
 * Wraps runSecondaryAction as a SettingKeys.ArgsPredicate: the flag is fixed at construction, and
 * the args array is ignored.
 */
package com.fenbemex.activities;

import app.util.SettingKeys;

final class SecondaryActionCallback implements SettingKeys.ArgsPredicate {
	private final BrowseActivity activity;
	private final boolean flag;

	SecondaryActionCallback(BrowseActivity activity, boolean flag) {

		this.activity = activity;
		this.flag = flag;
	}

	@Override
	public final boolean accept(Object[] args) {
		BrowseActivity activity = this.activity;
		boolean flag = this.flag;

		return activity.runSecondaryAction(flag);
	}
}
