/*
 * Completes a successful key check on the UI thread: first the callback, then the dialog.
 */
package com.fenbemex.provider;

import app.util.SettingKeys;

import com.fenbemex.dialog.FormDialog;

final class SuccessTask implements Runnable {

	private final SettingKeys.ArgsPredicate callback;
	private final FormDialog dialog;

	SuccessTask(final SettingKeys.ArgsPredicate callback, final FormDialog dialog) {
		this.callback = callback;
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		final SettingKeys.ArgsPredicate callback = this.callback;
		final FormDialog dialog = this.dialog;
		// accept runs while the dialog is still showing, and the dialog is dismissed only
		// afterwards.
		callback.accept();
		dialog.dismiss();
	}

}
