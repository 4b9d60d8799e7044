/*
 * Runs as a progress action that drops thumbnail cache entries for a list of FileInfo items and
 * stops when the progress dialog is cancelled. For remote items it also drops the entry of the
 * item's .preview child when the provider finds one. Any exception ends the loop and is stored as
 * removeError. RemoveFinishedNotifier then reports the result on the UI thread.
 */
package com.fenbemex.thumbcache;

import app.util.AppUtils;

import android.app.Activity;

import com.fenbemex.AppImpl;
import com.fenbemex.ProgressDialogHelper;
import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.image.ImageDecoder;

import java.util.List;

public final class CacheRemoveTask implements ProgressDialogHelper.ProgressAction {

	private final ProgressListener listener;
	private final Activity activity;
	private final List items;
	private final TaskResult result;

	public CacheRemoveTask(TaskResult result, List items, Activity activity, ProgressListener listener) {
		this.result = result;
		this.items = items;
		this.activity = activity;
		this.listener = listener;
	}

	@Override
	public void execute(ProgressListener observer) {
		final TaskResult removeTask = result;
		final List items = this.items;
		final Activity activity = this.activity;
		final ProgressListener listener = this.listener;

		try {

			long total = items.size();
			int index = 0;
			for (Object o : items) {
				if (ProgressDialogHelper.isCancelled()) {
					break;
				}

				// Elements must be FileInfo; any other element throws ClassCastException, which
				// ends up in removeError.
				FileInfo item = (FileInfo) o;
				AppImpl.thumbCache.removeEntry(item.getUniqueId());
				ImageDecoder.getInstance().isCached(item.getUniqueId() + ".large");

				if (item.remote) {
					FileInfo remotePreviewFile = item.provider.getItemMetadata(AppUtils.joinPath(item.path, ".preview"));
					if (remotePreviewFile != null) {
						AppImpl.thumbCache.removeEntry(remotePreviewFile.getUniqueId());
					}
				}
				ProgressDialogHelper.updateProgress(activity, index++, total);
			}
		} catch (Exception e) {
			removeTask.removeError = e.toString();
		}
		activity.runOnUiThread(new RemoveFinishedNotifier(removeTask, listener));
	}
}
