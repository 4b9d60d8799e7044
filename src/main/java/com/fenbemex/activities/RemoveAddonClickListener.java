/*
 * Removes the add-on of the list row that the clicked view's tag picks. An add-on whose descriptor
 * has useInstalledPackage first gets a yes/no prompt, and InstallAddonListener handles its OK. Any
 * other package, including one with no descriptor, is uninstalled at once and the list dialog
 * closes.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.addons.AddonRegistry;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.PackageHelper;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import java.util.List;

final class RemoveAddonClickListener implements View.OnClickListener {
	private final PreferenceActivity activity;
	private final List items;
	private final ListDialog dialog;

	RemoveAddonClickListener(PreferenceActivity activity, List items, ListDialog dialog) {
		this.activity = activity;
		this.items = items;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		PreferenceActivity activity = this.activity;
		List items = this.items;
		ListDialog dialog = this.dialog;
		// The tag holds the row index as text, and data slot 1 of that row holds the package name.
		// A bad index throws before anything is removed.
		String packageName = (String) ((ListItem) items.get(Integer.parseInt(view.getTag().toString()))).getData(1);
		AddonRegistry.AddonDescriptor descriptor = AddonRegistry.AddonDescriptor.findByPackage(packageName);
		// descriptor is null when findByPackage does not know the package; that case takes the
		// direct uninstall below.
		if (descriptor != null && descriptor.useInstalledPackage) {
			FormDialog form = new AlertDialog(activity, ResourceHelper.getText(R.string.uninstall) + " " + descriptor.displayName, ResourceHelper.getText(R.string.are_you_sure));
			form.okListener = new InstallAddonListener(descriptor, dialog);
			// The list dialog stays open on this path; it is passed to InstallAddonListener
			// instead.
			form.setOkTextRes(R.string.yes).setCancelTextRes(R.string.no).setCancelVisible(true).showForced();
			return;
		}
		PackageHelper.uninstallPackage(packageName);
		dialog.dismiss();
	}
}
