/*
 * On a long press, copies the app's formatted version text to the clipboard and confirms with a
 * toast.
 */
package com.fenbemex.activities;

import android.view.View;

import app.util.AppUtils;

import com.fenbemex.resources.PackageHelper;
import com.fenbemex.test.R;

final class CopyVersionLongClickListener implements View.OnLongClickListener {
	private final PreferenceActivity activity;

	CopyVersionLongClickListener(PreferenceActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onLongClick(View view) {
		PreferenceActivity activity = this.activity;
		AppUtils.copyToClipboard(PreferenceActivity.formatVersionInfo(PackageHelper.getSelfPackageInfo(), R.string.version));
		AppUtils.showToast(activity, R.string.text_copied);
		// Returning true marks the long press as consumed, so Android does not also send a normal
		// click for it.
		return true;
	}
}
