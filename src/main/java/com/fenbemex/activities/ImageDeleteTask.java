/*
 * Deletes the selected images, or the current one when nothing is selected, under a progress
 * dialog. It works on a copy of the slider's items and hands the copy, minus deleted entries, to
 * ImageDeleteFinishedRunnable.
 */
package com.fenbemex.activities;

import app.util.AppUtils;
import app.util.DebugLog;

import com.fenbemex.MediaNotifier;
import com.fenbemex.ProgressDialogHelper;
import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;
import com.fenbemex.widgets.viewer.ImageSlideItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ImageDeleteTask implements ProgressDialogHelper.ProgressAction
{
	private final ImageViewerActivity activity;

	ImageDeleteTask(ImageViewerActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void execute(ProgressListener listener)
	{
	// A copy, so the adapter's own list changes only when the finished runnable sets the items.
	final List images = new ArrayList(activity.slider.getAdapter().items);
			try
			{
				if (activity.selectedItems.size() == 0)
				{
					activity.selectedItems.add(activity.slider.getCurrentSlider().item);
				}

				int count = 1;
				final int total = activity.selectedItems.size();
				// The loop also stops when the progress dialog is cancelled, leaving the rest
				// selected.
				for (Iterator<FileInfo> mChildren = activity.selectedItems.iterator(); mChildren.hasNext() && !ProgressDialogHelper.isCancelled();)
				{
					FileInfo item = mChildren.next();
					if (item.delete())
					{
						mChildren.remove();
						// Removal relies on a new ImageSlideItem for the same FileInfo matching
						// the one in the list.
						images.remove(new ImageSlideItem(item));
						MediaNotifier.notifyAddedOrRemoved(item, false);
						// The total is taken before deleted items are removed, so the progress is
						// count over all selected items.
						ProgressDialogHelper.updateProgress(activity, count, total);
						count++;
					}
					else
					{
						// A failed delete stops the loop through the catch below, which logs it
						// and posts a failure toast.
						throw new IOException();
					}
				}
			}
			catch (final Throwable th)
			{
				DebugLog.logErrorException("ImageViewerActivity", th);
				AppUtils.postToast(ResourceHelper.getText(R.string.failed));
			}
	// Always posted, even after a failure, so images already deleted leave the slider.
	activity.runOnUiThread(new ImageDeleteFinishedRunnable(activity, images));
	}
}
