/*
 * Turns a click on a slide into the activity's onSlideTap.
 */
package com.fenbemex.activities;

import android.view.View;

final class ImageMenuClickListener implements View.OnClickListener
{
	private final ImageViewerActivity activity;

	ImageMenuClickListener(ImageViewerActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View v)
	{
		activity.onSlideTap();
	}
}
