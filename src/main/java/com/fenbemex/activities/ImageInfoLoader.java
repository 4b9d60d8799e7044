package com.fenbemex.activities;

import app.util.AppUtils;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;

/**
 * Looks up the current image and opens its info dialog on ownHandler, or shows a failure toast if
 * there is none.
 */
final class ImageInfoLoader implements Runnable
{
	private final ImageViewerActivity activity;

	ImageInfoLoader(ImageViewerActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		final FileInfo info = activity.getCurrentImage();
		if (info == null)
		{
			AppUtils.postToast(R.string.failed);
			return;
		}
	activity.ownHandler.post(new ImageInfoDialogRunnable(activity, info));
	}
}
