package com.fenbemex.activities;

/**
 * Passes the chosen orientation from the dialog to the image viewer.
 */
final class OrientationListenerBridge implements HostActivity.OrientationListener
{
	private final ImageViewerActivity.ImageViewerAnimation animation;

	OrientationListenerBridge(ImageViewerActivity.ImageViewerAnimation animation)
	{
		this.animation = animation;
	}

	@Override
	public final void onOrientationSelected(int itemId)
	{
		ImageViewerActivity.applyOrientation(animation.activity.viewer, itemId);
	}
}
