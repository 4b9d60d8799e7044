/*
 * Handles OK in the decryption-key dialog by reading the key field and, when requireNonEmpty
 * returns false, starting a KeyCheckTask on a new WorkerThread with the item, field, activity,
 * visitor and dialog.
 */
package com.fenbemex.provider;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import app.util.SettingKeys;
import app.util.WorkerThread;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;

final class DecryptKeyClickListener implements View.OnClickListener {
	private final Activity activity;
	private final FileInfo item;
	private final SettingKeys.ArgsPredicate visitor;
	private final FormDialog dialog;

	DecryptKeyClickListener(Activity activity, FileInfo item, SettingKeys.ArgsPredicate visitor, FormDialog dialog) {
		this.activity = activity;
		this.item = item;
		this.visitor = visitor;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		final Activity activity = this.activity;
		final FileInfo item = this.item;
		final SettingKeys.ArgsPredicate visitor = this.visitor;
		final FormDialog dialog = this.dialog;

		// The field is located from the clicked view's grandparent by its label resource, the same
		// one promptDecryptKey used to create it.
		EditText keyEdit = (EditText) FormDialog.findViewFromGrandparent(v, R.string.enter_key);
		boolean missing = FormDialog.requireNonEmpty(activity, keyEdit, R.string.enter_key);

		if (!missing) {
			new WorkerThread(new KeyCheckTask(item, keyEdit, activity, visitor, dialog)).start();
		}
	}
}
