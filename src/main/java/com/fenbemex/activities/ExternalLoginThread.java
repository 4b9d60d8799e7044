package com.fenbemex.activities;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.WorkerThread;

import com.fenbemex.http.RestUtil;
import com.fenbemex.provider.CloudService;
import com.fenbemex.test.R;

/**
 * Sign-in in the system browser instead of the in-app web view, for storages whose profile asks
 * for it: the storage's sign-in address (its getAuthToken) is worked out off the UI thread and
 * then opened.
 */
final class ExternalLoginThread extends WorkerThread {
	private final BrowseActivity activity;
	private final CloudService service;

	/**
	 * The lock password is not needed for the browser sign-in.
	 */
	ExternalLoginThread(BrowseActivity activity, CloudService service, String password) {
		this.activity = activity;
		this.service = service;
	}

	@Override
	public void run() {
		try {
			final String url = RestUtil.route(service.getSettings().getAuthToken());
			activity.runOnUiThread(() -> {
				if (!AppUtils.openUrl(activity, url)) {
					AppUtils.showToast(activity, R.string.failed);
				}
			});
		} catch (Throwable e) {
			DebugLog.logErrorTag("ExternalLoginThread", PathUtils.describeError(e));
			AppUtils.postToast(R.string.failed);
		}
	}
}
