/*
 * Tells the user a key check failed by showing the wrong_key string resource as a toast.
 */
package com.fenbemex.provider;

import android.app.Activity;

import app.util.AppUtils;

import com.fenbemex.test.R;

final class WrongKeyToast implements Runnable {

	private final Activity activity;

	WrongKeyToast(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		final Activity activity = this.activity;
		// cancelToast comes before showToast, so the earlier toast call is cleared first.
		AppUtils.cancelToast();
		AppUtils.showToast(activity, Integer.valueOf(R.string.wrong_key));
	}

}
