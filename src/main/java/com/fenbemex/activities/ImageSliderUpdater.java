/*
 * Fills the slider with images starting at index 0 and hides the loading circle; ImageLoadTask
 * posts it for multi-entry uris.
 */
package com.fenbemex.activities;

import java.util.List;

final class ImageSliderUpdater implements Runnable
{
	private final ImageViewerActivity activity;
	private final List images;

	ImageSliderUpdater(ImageViewerActivity activity, List images)
	{
		this.activity = activity;
		this.images = images;
	}

	@Override
	public final void run()
	{
		final List images = this.images;
	activity.slider.setItems(images, 0);
				activity.loadingCircle.hide();
	}
}
