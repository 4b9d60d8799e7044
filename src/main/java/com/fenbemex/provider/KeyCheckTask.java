/*
 * Checks a typed key against an item off the UI thread, then reports the outcome on the UI thread.
 * On success it runs SuccessTask, which calls the callback and then dismisses the dialog. On
 * failure it runs WrongKeyToast.
 */
package com.fenbemex.provider;

import android.app.Activity;
import android.widget.EditText;

import app.util.SettingKeys;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;

final class KeyCheckTask implements Runnable {

	private final FileInfo item;
	private final EditText input;
	private final Activity activity;
	private final SettingKeys.ArgsPredicate callback;
	private final FormDialog dialog;

	KeyCheckTask(final FileInfo item, final EditText input, final Activity activity, final SettingKeys.ArgsPredicate callback, final FormDialog dialog) {
		this.item = item;
		this.input = input;
		this.activity = activity;
		this.callback = callback;
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		final FileInfo item = this.item;
		final EditText input = this.input;
		final Activity activity = this.activity;
		final SettingKeys.ArgsPredicate callback = this.callback;
		final FormDialog dialog = this.dialog;
		// verifyReadable runs on the thread executing run(). Only the chosen result task is posted
		// through runOnUiThread, so the UI work happens on the UI thread.
		activity.runOnUiThread(AbstractFileSystem.verifyReadable(item, input.getText().toString()) ? new SuccessTask(callback, dialog) : new WrongKeyToast(activity));
	}

}
