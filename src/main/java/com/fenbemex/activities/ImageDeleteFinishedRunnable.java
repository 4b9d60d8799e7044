/*
 * Applies the result of ImageDeleteTask on the UI thread: the slider gets the remaining images,
 * and the viewer closes when none are left or else shows a done toast.
 */
package com.fenbemex.activities;

import app.util.AppUtils;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import java.util.List;

final class ImageDeleteFinishedRunnable implements Runnable
{
	private final ImageViewerActivity activity;
	private final List images;

	ImageDeleteFinishedRunnable(ImageViewerActivity activity, List images)
	{
		this.activity = activity;
		this.images = images;
	}

	@Override
	public final void run()
	{
		final List images = this.images;
	// Keeps the position within the new list: at position 4 with 3 images left, the slider opens
	// at index 2.
	activity.slider.setItems(images, Math.min(activity.slider.getCurrentPosition(), images.size() - 1));

					if (activity.slider.getSliderCount() <= 0)
					{
						activity.onBackPressed();
					}
					else
					{
						AppUtils.postToast(ResourceHelper.getText(R.string.done));
					}
	}
}
