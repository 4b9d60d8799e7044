/*
 * Keeps the dialog's text views in step with the checkboxes: each change rebuilds the symbolic
 * string and, only when it differs from the stored one, stores it and writes the symbolic and
 * numeric forms.
 */
package com.fenbemex.dialog;

import android.widget.CompoundButton;

import com.fenbemex.resources.RootHelper;

final class PermissionCheckListener implements CompoundButton.OnCheckedChangeListener {

	private final PermissionDialog dialog;

	PermissionCheckListener(PermissionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		String p = dialog.buildPermissionString();
		// This comparison also stops updates from looping back when checkboxes are set from the
		// numeric field.
		if (!p.equals(dialog.octal)) {
			dialog.octal = p;
			dialog.permissionText.setText(p);
			dialog.octalText.setText(String.valueOf(RootHelper.parsePermissions(p)));
		}
	}

}
