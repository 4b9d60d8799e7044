/*
 * Opens the name field's token menu: a preview entry followed by entries that each insert one
 * rename token, with five APK tokens added when the stored file's type equals 524288. Items carry
 * payloads for whoever handles clicks through callback.showItems. The preview item holds the
 * checked mode id, the file set and the name field, in the order showRenamePreview reads them.
 * Each token item holds the name field and its token.
 */
package com.fenbemex.resources;

import android.view.View;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;

import java.util.ArrayList;
import java.util.Set;

public final class RenameMenuListener implements View.OnClickListener {
	private final RenameHelper helper;
	private final Set selectedFiles;
	private final FileInfo file;
	private final RenameHelper.RenameCallback callback;

	public RenameMenuListener(RenameHelper helper, Set selectedFiles, FileInfo file, RenameHelper.RenameCallback callback) {
		this.helper = helper;
		this.selectedFiles = selectedFiles;
		this.file = file;
		this.callback = callback;
	}

	@Override
	public final void onClick(View nameInputView) {
		RenameHelper renameHelper = this.helper;
		Set selected = this.selectedFiles;
		FileInfo file = this.file;
		RenameHelper.RenameCallback renameCallback = this.callback;
		// nameInputView is the overflow button; the name field is found through its grandparent by
		// the enter_name id.
		View nameView = FormDialog.findViewFromGrandparent(nameInputView, R.string.enter_name);
		// The mode is read when the menu opens, so the preview reflects the mode checked at that
		// moment.
		int checkedRenameMode = renameHelper.radioGroup.getCheckedRadioButtonId();
		boolean isApk = file.type == 524288;
		ArrayList<ListItem> renameOptions = new ArrayList<ListItem>();
		renameOptions.add(new ListItem(R.id.rename_preview, null, ResourceHelper.getText(R.string.preview), null, new Object[] { checkedRenameMode, selected, nameView }));
		renameOptions.add(new ListItem(R.id.rename_fullname, null, ResourceHelper.getText(R.string.full_name), RenameHelper.fullNameToken, new Object[] { nameView, RenameHelper.fullNameToken }));
		renameOptions.add(new ListItem(R.id.rename_name, null, ResourceHelper.getText(R.string.name), RenameHelper.nameToken, new Object[] { nameView, RenameHelper.nameToken }));
		renameOptions.add(new ListItem(R.id.rename_ext, null, ResourceHelper.getText(R.string.extension), RenameHelper.extToken, new Object[] { nameView, RenameHelper.extToken }));
		renameOptions.add(new ListItem(R.id.rename_date, null, ResourceHelper.getText(R.string.date), RenameHelper.dateToken, new Object[] { nameView, RenameHelper.dateToken }));
		renameOptions.add(new ListItem(R.id.rename_time, null, ResourceHelper.getText(R.string.time), RenameHelper.timeToken, new Object[] { nameView, RenameHelper.timeToken }));
		renameOptions.add(new ListItem(R.id.rename_size, null, ResourceHelper.getText(R.string.size), RenameHelper.sizeToken, new Object[] { nameView, RenameHelper.sizeToken }));
		// Only the stored file is tested, so in a mixed selection the APK tokens are offered based
		// on it alone; on files without package data they resolve to the text null.
		if (isApk) {
			renameOptions.add(new ListItem(R.id.rename_apk_label, null, "APK " + ResourceHelper.getText(R.string.label), RenameHelper.apkLabelToken, new Object[] { nameView, RenameHelper.apkLabelToken }));
			renameOptions.add(new ListItem(R.id.rename_apk_package_name, null, "APK " + ResourceHelper.getText(R.string.package_name), RenameHelper.apkPackageToken, new Object[] { nameView, RenameHelper.apkPackageToken }));
			renameOptions.add(new ListItem(R.id.rename_apk_version_name, null, "APK " + ResourceHelper.getText(R.string.version), RenameHelper.apkVersionNameToken, new Object[] { nameView, RenameHelper.apkVersionNameToken }));
			renameOptions.add(new ListItem(R.id.rename_apk_version_code, null, "APK " + ResourceHelper.getText(R.string.version_code), RenameHelper.apkVersionCodeToken, new Object[] { nameView, RenameHelper.apkVersionCodeToken }));
			renameOptions.add(new ListItem(R.id.rename_apk_api, null, "APK API", RenameHelper.apkApiToken, new Object[] { nameView, RenameHelper.apkApiToken }));
		}
		renameCallback.showItems(renameOptions, nameInputView);
	}
}
