/*
 * Collects the images for the image viewer off the UI thread and posts the result to the
 * activity's ownHandler. A multi-entry uris extra becomes the image list directly; otherwise the
 * intent's data is resolved and the list comes from the whole folder, a stored selection, or the
 * file alone. The thread is checked for interruption between steps, and an interrupted run returns
 * without posting anything.
 */
package com.fenbemex.activities;

import android.content.Intent;
import android.net.Uri;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.IntentUtils;
import app.util.SettingKeys;
import app.util.UriUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.Predicate;
import com.fenbemex.test.R;
import com.fenbemex.widgets.viewer.ImageSlideItem;


import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ImageLoadTask implements Runnable
{
	private final ImageViewerActivity activity;
	private final Intent intent;

	ImageLoadTask(ImageViewerActivity activity, Intent intent)
	{
		this.activity = activity;
		this.intent = intent;
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public final void run()
	{
		final Intent intent = this.intent;
		final Thread thread = Thread.currentThread();
		int initialIndex = 0;
		final List<ImageSlideItem> images = new ArrayList<ImageSlideItem>();


		Uri data = IntentUtils.getIntentUri(intent);
		ArrayList<String> uris = intent.getStringArrayListExtra("mix.intent.uris");
		// A single entry in the uris extra simply replaces the intent's data and takes the normal
		// path below.
		if (uris != null && uris.size() > 0)
		{
			if (uris.size() == 1)
			{
				data = UriUtils.stringToUri(uris.get(0));
			}
			else
			{
				for (String s : uris)
				{
					if (thread.isInterrupted())
					{
						return;
					}
					String path = UriUtils.toPath(AppUtils.resolveContentUri(UriUtils.stringToUri(s)));
					FileInfo item = FileInfo.init(ArchiveResolver.resolve(path, true), path, false);
					// Only entries whose type is 16384 are kept; the list then starts at index 0
					// through ImageSliderUpdater.
					if (item.type == 16384 || uris.size() == 1)
					{
						images.add(new ImageSlideItem(item));
					}
				}

				activity.ownHandler.post(new ImageSliderUpdater(activity, images));
				return;
			}
		}

		if (data != null)
		{
			final FileInfo file = BaseActivity.resolveItem(intent, data, true);

			// Sliding is on when the file is its provider's root path, so the whole folder is
			// listed instead of its parent.
			activity.sliding = file.provider.isRoot() && file.path.equals(file.provider.getRootPath());
			if (thread.isInterrupted())
			{
				return;
			}

			// The stored selection is used only when the current_folder extra is above zero.
			List<FileInfo> selectedItems =
					intent.getIntExtra("current_folder", -1) > 0 ? SettingKeys.selectedItems
							: null;
			String basePath = activity.sliding ? file.path : file.getParentPath();
			try
			{
				final boolean showHidden = AppImpl.folderSettings.isShowHidden(basePath);
				Iterator<FileInfo> mChildren;
				int initialCount = 0;
				boolean selectedItemsWasLast = false;
				if (activity.sliding)
				{
					file.provider.listEntries(basePath, new Predicate<FileInfo>()
					{
						@Override
						public boolean apply(FileInfo f)
						{
							if (thread.isInterrupted())
							{
								// Returns true once the thread is interrupted and false otherwise.
								return true;
							}
							if (!f.remote && f.type == 16384 && AppUtils.isVisibleItem(f, showHidden))
							{
								images.add(new ImageSlideItem(f));
							}
							return false;
						}
					});

				}
				else if (selectedItems == null)
				{
					images.add(new ImageSlideItem(file));
				}
				else
				{
					for (mChildren = selectedItems.iterator(); mChildren.hasNext();)
					{
						FileInfo selectedItem = mChildren.next();
						if (thread.isInterrupted())
						{
							return;
						}

						if (!selectedItem.remote && selectedItem.type == 16384 && AppUtils.isVisibleItem(selectedItem, showHidden))
						{
							// initialIndex is the file's place among kept items, matched by
							// hashKey: with a (kept), b (dropped) and the file c, images are a, c
							// and initialIndex is 1.
							if (!selectedItemsWasLast && file.hashKey == selectedItem.hashKey)
							{
								selectedItemsWasLast = true;
								initialIndex = initialCount;
							}
							images.add(new ImageSlideItem(selectedItem));
							initialCount++;
						}
					}
				}

			}
			catch (final Throwable error)
			{
				DebugLog.logErrorThrowable("ImageViewerActivity", "Listing:", error);
				// Only an interruption ends the task here; other errors fall through with whatever
				// images were gathered.
				if (error instanceof InterruptedException)
				{
					return;
				}
			}

			if (thread.isInterrupted())
			{
				return;
			}

			// An empty result, from filtering or an error, falls back to showing the file alone.
			if (images.size() <= 0)
			{
				images.add(new ImageSlideItem(file));
			}

			final int fInitialIndex = initialIndex;
			activity.ownHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The loading thread is passed along with the images and start index.
					activity.applyLoadedImages(thread, images, fInitialIndex);
				}
			});
		}
		else
		{
			// With no data at all the viewer shows a failure toast, logs it and closes.
			AppUtils.postToast(R.string.failed);
			DebugLog.logErrorTag("ImageViewerActivity", "No file!");
			activity.ownHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					activity.onBackPressed();
				}
			});
		}
	}
}
