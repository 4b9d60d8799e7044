/*
 * Shows the actions for one font in a list dialog. The row that was clicked picks the action: 0
 * shares the file through a chooser, 1 opens it with a VIEW intent, and 2 copies it into
 * /system/fonts/ with root. The dialog is dismissed after every click, including positions with no
 * action.
 */
package com.fenbemex.activities;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.IntentUtils;
import app.util.PathUtils;
import app.util.UriUtils;

import com.fenbemex.dialog.ListDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.IntentHelper;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.RootHelper;
import com.fenbemex.test.R;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Holds the activity, the font entry and the dialog it was built with, so a click acts on that one
 * entry's file.
 */
final class FontItemListener extends ListDialog.ItemListener {
	final FontViewerActivity activity;
	final List items;
	final FontViewerActivity.FontEntry entry;
	final ListDialog dialog;

	FontItemListener(FontViewerActivity act, List adap, FontViewerActivity.FontEntry item, ListDialog dial) {
		activity = act;
		this.items = adap;
		this.entry = item;
		this.dialog = dial;
	}

	@Override
	public final void onItemClicked(View view, int position) {
		this.items.get(position);
		FileInfo file = this.entry.file;
		switch (position) {
		case 0:
			try {
				Uri uri = UriUtils.fromPath(file.path);
				Intent i = new Intent(Intent.ACTION_SEND);
				// The generic octet-stream type lets any receiver in the chooser offer to take the
				// file. Any failure in building or starting the share is only logged.
				IntentUtils.setStream(i, null, uri, "application/octet-stream");
				this.activity.startActivity(Intent.createChooser(i, ResourceHelper.getText(R.string.share)));
			} catch (Throwable th) {
				DebugLog.logErrorTag("FontViewerActivity", PathUtils.describeError(th));
			}
			break;
		case 1:
			IntentHelper.handleSelection(this.activity, false, Collections.singleton(file), file, false, true, "android.intent.action.VIEW", false, null);
			break;
		case 2:
			// Both failure cases are reported with a toast. A failed root request gives
			// not_supported; a null result from copyFile gives failed. The copy keeps the file's
			// own name inside /system/fonts/.
			if (!RootHelper.getInstance().requestRoot()) {
				AppUtils.showToast(this.activity, Integer.valueOf(R.string.not_supported));
			} else if (RootHelper.getInstance().copyFile(file, new File(AppUtils.joinPath("/system/fonts/", file.getName())))== null) {
				AppUtils.showToast(this.activity, Integer.valueOf(R.string.failed));
			}
			break;
		}
		this.dialog.dismiss();
	}
}
