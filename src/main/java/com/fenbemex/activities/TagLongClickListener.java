/*
 * On a long press, cancels any toast already showing and shows the view's tag as a new toast;
 * returning true consumes the press.
 */
package com.fenbemex.activities;

import android.view.View;

import app.util.AppUtils;

final class TagLongClickListener implements View.OnLongClickListener {
	private final BaseActivity activity;

	TagLongClickListener(BaseActivity activity) {

		this.activity = activity;
	}

	@Override
	public final boolean onLongClick(View v) {

		BaseActivity activity = this.activity;

		AppUtils.cancelToast();
		AppUtils.showToast(activity, v.getTag());
		return true;
	}
}
