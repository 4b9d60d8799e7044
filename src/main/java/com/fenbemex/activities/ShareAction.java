package com.fenbemex.activities;

import android.content.Intent;
import android.net.Uri;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.providers.FileProvider;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

/**
 * Offers the open book's file to other apps through the file provider.
 */
final class ShareAction implements Runnable {
	private final EBookReaderActivity activity;

	ShareAction(EBookReaderActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		FileInfo file = activity.fileInfo;
		if (file == null) {
			return;
		}
		try {
			Uri uri = FileProvider.buildUri(file);
			Intent send = new Intent(Intent.ACTION_SEND).setType(file.getMimeType()).putExtra(Intent.EXTRA_STREAM, uri)
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Intent chooser = Intent.createChooser(send, ResourceHelper.getText(R.string.share));
			activity.runOnUiThread(() -> activity.startActivity(chooser));
		} catch (Throwable th) {
			DebugLog.logErrorException("EBookReaderActivity", th);
			AppUtils.postToast(PathUtils.getErrorMessage(th));
		}
	}
}
