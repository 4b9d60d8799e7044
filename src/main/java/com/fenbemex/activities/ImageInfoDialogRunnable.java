/*
 * Opens an InfoDialog for a single image by wrapping the one FileInfo in a list, passing null as
 * the dialog's second argument.
 */
package com.fenbemex.activities;

import com.fenbemex.dialog.InfoDialog;
import com.fenbemex.fileinfo.FileInfo;

import java.util.ArrayList;
import java.util.List;

final class ImageInfoDialogRunnable implements Runnable
{
	private final ImageViewerActivity activity;
	private final FileInfo info;

	ImageInfoDialogRunnable(ImageViewerActivity activity, FileInfo info)
	{
		this.activity = activity;
		this.info = info;
	}

	@Override
	public final void run()
	{
        final FileInfo info = this.info;
				List<FileInfo> list = new ArrayList<FileInfo>();
				list.add(info);
				new InfoDialog(activity, null, list).show();
	}
}
