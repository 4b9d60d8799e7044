/*
 * Handles the rename dialog's OK button. It reads the dialog's settings into properties, and only
 * when they validate does it pass them with the target files to the callback and close the dialog.
 */
package com.fenbemex.resources;

import android.view.View;

import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.fileinfo.FileInfo;

import java.util.Properties;
import java.util.Set;

public final class RenameConfirmListener implements View.OnClickListener {
	private final RenameHelper helper;
	private final BrowseActivity activity;
	private final Set files;
	private final RenameHelper.RenameCallback callback;
	private final Set targetSet;

	public RenameConfirmListener(RenameHelper helper, BrowseActivity activity, Set files, RenameHelper.RenameCallback callback, Set targetSet) {
		this.helper = helper;
		this.activity = activity;
		this.files = files;
		this.callback = callback;
		this.targetSet = targetSet;
	}

	@Override
	public final void onClick(View v) {
		RenameHelper helper = this.helper;
		BrowseActivity activity = this.activity;
		Set<FileInfo> files = this.files;
		RenameHelper.RenameCallback callback = this.callback;
		Set<FileInfo> targetSet = this.targetSet;
		Properties props = RenameHelper.collectRenameProperties(activity, files, helper.radioGroup.getCheckedRadioButtonId(), v);
		// A null result means the name field failed its check; because show turns off dismissOnOk,
		// the dialog stays open for correction.
		if (props != null) {
			callback.onConfirm(targetSet, props);
			helper.dialog.dismiss();
		}
	}
}
