/*
 * Click handler for the permission dialog's OK button; it opens the system tree picker under the
 * request code it was built with.
 */
package com.fenbemex.resources;

import android.app.Activity;
import android.view.View;

final class TreeRequestListener implements View.OnClickListener {

	private final Activity activity;
	private final int requestCode;

	TreeRequestListener(Activity context, int request) {
		activity = context;
		requestCode = request;
	}

	@Override
	public void onClick(View v) {
		SafHelper.openTreePicker(activity, requestCode);
	}
}
