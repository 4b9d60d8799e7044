package com.fenbemex.activities;

/**
 * Passes the chosen orientation from the dialog to the image viewer, which keeps it with its
 * animation.
 */
final class OrientationListenerBridge implements HostActivity.OrientationListener
{
	private final ImageViewerActivity activity;

	OrientationListenerBridge(ImageViewerActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onOrientationSelected(int itemId)
	{
		ImageViewerActivity.saveViewerSettings(activity.animation, itemId);
	}
}
