/*
 * Writes an edited temporary copy back to its real location. It reads the temp URI, plus the real
 * path, id and original size, from the intent, and skips all work when the paths match or the size
 * is unchanged. Otherwise it uploads through the CloudService resolved for the real path and
 * announces the result to MediaNotifier. Any failure is logged with the temp path, if known, and
 * shown as a failed toast.
 */
package com.fenbemex.provider;

import android.content.Intent;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.IntentUtils;
import app.util.PathUtils;
import app.util.UriUtils;

import com.fenbemex.MediaNotifier;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.test.R;

public final class UploadResultTask implements Runnable {
	private final Intent intent;

	public UploadResultTask(Intent intent) {
		this.intent = intent;
	}

	@Override
	public final void run() {
		FileInfo tmpItem = null;
		try {
			Intent data = intent;
			String tmpPath = UriUtils.toPath(IntentUtils.getUri(data));
			String realPath = data.getStringExtra("real_path");
			String fileId = data.getStringExtra("real_id");
			
			if (tmpPath.equals(realPath)) {
				return;
			}
			
			tmpItem = FileOperations.findInfo(tmpPath);
			
			long originalSize = data.getLongExtra("orig_size", 0);
			// A missing orig_size extra defaults to 0, so an empty temp file is then also treated
			// as unchanged.
			if (tmpItem.extraSize == originalSize) {
				// no real changes
				return;
			}

			CloudService driver = ArchiveResolver.resolveNoCreate(realPath);
			// Uploads from offset 0 with sourceOwned true.
			FileInfo newFi = driver.uploadChunk(StreamChunker.of(new ItemSourceFactory(tmpItem)), 0, realPath, null, null, true);

			if (newFi != null) {
				if (driver.supportsThumbnails()) {
					// For drivers that support thumbnails, a FileInfo is built for the old id. If
					// its hashKey differs from the new item's, the old entry is deleted, and it is
					// announced as removed only if that delete succeeds.
					FileInfo oldFi = FileInfo.create(driver, realPath, fileId, false);
					if (newFi.hashKey != oldFi.hashKey) {
						if (oldFi.delete()) {
							MediaNotifier.notifyAddedOrRemoved(oldFi, false);
						}
					}
				}

				MediaNotifier.notifyAdded(newFi);
			}
		} catch (Throwable e) {
			DebugLog.logErrorFormat("Explorer", "UPLOAD_RESULT", PathUtils.getErrorMessage(e) + (tmpItem != null ? "\nTemporary path > " + tmpItem.path : ""));
			AppUtils.postToast(R.string.failed);
		}
	}
}
