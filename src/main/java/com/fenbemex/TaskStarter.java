/*
 * Looks up the first file of a task on a worker thread before its follow-up step. It uses the
 * file's own provider when that supports sharing, or resolves an archive provider for type 5. It
 * then asks the provider whether the file exists and for an auth token, and passes all of this to
 * ArchiveActionRunnable on the UI thread.
 */
package com.fenbemex;

import android.app.Activity;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.resources.TaskTypes;

final class TaskStarter implements Runnable {
	private final BrowseController executor;
	private final TaskTypes.OperationTask task;
	private final Activity activity;
	private final String path;
	private final CloudService item;

	TaskStarter(BrowseController executor, TaskTypes.OperationTask task, Activity activity, String path, CloudService item) {
		this.executor = executor;
		this.task = task;
		this.activity = activity;
		this.path = path;
		this.item = item;
	}

	@Override
	public final void run() {
		final BrowseController executor = this.executor;
		final TaskTypes.OperationTask task = this.task;
		final Activity activity = this.activity;
		final String path = this.path;
		final CloudService provider = item;

		final FileInfo info = TaskTypes.getFirstFile(task);
		final String filePath = info.path;
		CloudService archiver = null;
		boolean alive;
		String token;

		// In any other case archiver stays null, alive false and token null, and the UI runnable
		// gets them that way.
		if (info.provider.supportsSharing()) {
			archiver = info.provider;
			alive = archiver.exists(info.path);
			token = archiver.getAuthToken();
		} else if (task.type == 5) {
			archiver = ArchiveResolver.resolve(filePath, true);
			alive = archiver.exists(filePath);
			token = archiver.getAuthToken();
		} else {
			token = null;
			alive = false;
		}

		activity.runOnUiThread(new ArchiveActionRunnable(executor, task, alive, path, provider, archiver, info, activity, token));
	}
}
