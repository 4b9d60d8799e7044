/*
 * Shows a toast with the text PathUtils.describeError builds for a caught error; HexLoadTask posts
 * it to the UI thread when loading fails.
 */
package com.fenbemex.activities;

import app.util.AppUtils;
import app.util.PathUtils;

final class ErrorToastRunnable implements Runnable
{
	private final HexViewerActivity activity;

	private final Throwable error;

	ErrorToastRunnable(HexViewerActivity activity, Throwable error)
	{
		this.activity = activity;
		this.error = error;
	}

	@Override
	public final void run()
	{
	AppUtils.showToast(activity, PathUtils.describeError(error));
	}
}
