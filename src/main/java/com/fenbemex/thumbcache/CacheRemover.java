package com.fenbemex.thumbcache;

import android.app.Activity;

import com.fenbemex.ProgressDialogHelper;
import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.image.cache.DiskLruCacheFactory;

import java.util.List;

/**
 * Removes the cached thumbnails of files, or with no files the whole cache's, on a worker thread
 * behind a progress dialog.
 */
public final class CacheRemover {

	public void removeEntries(Activity activity, List<FileInfo> files, ProgressListener listener) {
		ProgressDialogHelper.showProgressDialog(activity, files == null
				? new DirectoryDeleteTask(new TaskResult(), DiskLruCacheFactory.directory(), activity, listener)
				: new CacheRemoveTask(new TaskResult(), files, activity, listener));
	}
}
