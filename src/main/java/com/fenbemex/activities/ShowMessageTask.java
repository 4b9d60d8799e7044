package com.fenbemex.activities;

import app.util.AppUtils;

/**
 * Shows a reader message as a toast; posted to the UI thread by showMessage.
 */
final class ShowMessageTask implements Runnable {
	private final EBookReaderActivity activity;
	private final String message;

	ShowMessageTask(EBookReaderActivity activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public final void run() {
		AppUtils.showToast(activity, message);
	}
}
