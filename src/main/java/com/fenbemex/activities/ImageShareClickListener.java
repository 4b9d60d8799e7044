package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.ProgressDialogHelper;

/**
 * Starts ImageDeleteTask inside a progress dialog when its view is clicked.
 */
final class ImageShareClickListener implements View.OnClickListener
{
	private final ImageViewerActivity activity;

	ImageShareClickListener(ImageViewerActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View v)
	{
		ProgressDialogHelper.showProgressDialog(activity, true, true, new ImageDeleteTask(activity));
	}
}
