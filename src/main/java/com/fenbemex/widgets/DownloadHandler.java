package com.fenbemex.widgets;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

import app.util.CommonUtils;
import app.util.DebugLog;

/**
 * Hands a link the web view cannot show to the app that views its type.
 */
final class DownloadHandler implements DownloadListener {

	static final DownloadHandler INSTANCE = new DownloadHandler();

	private DownloadHandler() {
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
			long contentLength) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), mimetype);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			CommonUtils.appContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			DebugLog.logError(e);
		}
	}
}
