/*
 * Sends the activity's selectedFiles to the tapped device over one session held in discoveryTask,
 * on a worker thread. The connection is made first, and if that fails the session is closed, a
 * toast is shown and nothing is sent. After connecting, the files are streamed one by one while a
 * progress notification shows bytes sent against the total, and a final notification under the
 * same id reports done and failed counts. discoveryTask is non-null from connecting until
 * closeSession or the outer finally clears it, and a non-null value marks a send already in
 * progress.
 */
package com.fenbemex.activities;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.NotificationHelper;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Point;
import android.widget.AdapterView;

import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.test.R;

import j.b.s_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Runnable that opens an OBEX session, sends the selected files with a progress notification and reports the result.
final class FileSendTask implements Runnable {

	private final BluetoothActivity activity;
	private final AdapterView adapter;
	private final int position;

	FileSendTask(BluetoothActivity activity, AdapterView adapter, int position) {
		this.activity = activity;
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public final void run() {
		// The row's description starts the connection string built below, and its label names the
		// device in the notification title.
		ListItem item = (ListItem) this.adapter.getAdapter().getItem(this.position);

		// A session still in progress blocks a second send; only a toast is shown.
		if (this.activity.discoveryTask != null) {
			AppUtils.postToast(Integer.valueOf(R.string.busy));
			return;
		}

		Point count = new Point();
		try {
			this.activity.runOnUiThread(new BluetoothEnableRunnable(this.activity));
			j.b.d_2.a("bluecove.obex.mtu", "1048576");
			this.activity.discoveryTask = (j.d.b_2) s_2.a(item.getDescription() + ":" + BluetoothActivity.sessionKey + ";authenticate=false;encrypt=false;android=true;master=false");
			((j.b.a.n_2) (j.b.a.f_2) this.activity.discoveryTask).a(1024);
			int response = this.activity.discoveryTask.a(null).b();
			// 160 is the OBEX success response
			if (response != 160) {
				closeSession();
				AppUtils.postToast(Integer.valueOf(R.string.check_connection));
				return;
			}
		} catch (IOException ex) {
			closeSession();
			if (!Thread.currentThread().isInterrupted()) {
				AppUtils.postToast(Integer.valueOf(R.string.check_connection));
				DebugLog.logErrorException("BluetoothActivity", ex);
			}
			return;
		} finally {
			// This runs on success and on failure, so the loading state is reset either way unless
			// the thread was interrupted.
			if (!Thread.currentThread().isInterrupted()) {
				this.activity.runOnUiThread(() -> this.activity.resetLoading());
			}
		}

		this.activity.runOnUiThread(() -> this.activity.onConnected());
		try {
			// count is a Point used only to carry the item count in x for formatItemCount.
			count.x = this.activity.selectedFiles.size();
			String notificationTitle = ResourceHelper.getString2(R.string.copying_x_files, new Object[]{ResourceHelper.formatItemCount(count)}) + " " + item.getLabel();
			long total = 0;
			// total is the sum of extraSize over all files and is the divisor of every percentage
			// below.
			for (FileInfo fi : this.activity.selectedFiles) {
				total += fi.extraSize;
			}
			Object notification = NotificationHelper.createProgressNotification(this.activity, R.drawable.notification_task, notificationTitle, notificationTitle, null, null, false, true, false, null, R.layout.notification_progress);
			// Hides the stop, pause/resume, prev and next controls when the notification has a
			// content view.
			if (!NotificationHelper.lacksContentView(notification)) {
				((Notification) notification).contentView.setViewVisibility(R.id.notification_stop, 8);
				((Notification) notification).contentView.setViewVisibility(R.id.notification_pause_resume, 8);
				((Notification) notification).contentView.setViewVisibility(R.id.notification_prev, 8);
				((Notification) notification).contentView.setViewVisibility(R.id.notification_next, 8);
			}
			BluetoothActivity.updateNotification(notification, 0, notificationTitle, SizeUtils.formatSizeWithBytes(0L, false) + "/" + SizeUtils.formatSizeWithBytes(total, false));
			// The same id is cancelled and reused for the summary, so the summary replaces the
			// progress entry.
			NotificationHelper.show(132468, notification);
			long offset = 0;
			int failed = 0;
			int done = 0;
			// A failing file is counted in failed and logged, and the loop goes on with the next
			// file.
			for (FileInfo file : this.activity.selectedFiles) {
				String name = file.getName();
				OutputStream out = null;
				InputStream in = null;
				j.d.d_2 session = null;
				try {
					// The headers get the file name and its extraSize, plus the MIME type only
					// when it is non-empty.
					j.d.c_2 headers = this.activity.discoveryTask.d();
					headers.a(1, name);
					headers.a(195, Long.valueOf(file.extraSize));
					if (file.getMimeType().length() > 0) {
						headers.a(66, file.getMimeType());
					}
					session = this.activity.discoveryTask.d(headers);
					out = session.f();
					in = file.openStream(0L);
					// The buffer holds about one hundredth of the total bytes, or the value f()
					// returns when that is larger.
					byte[] buffer = new byte[Math.max((int) total / 100, ((j.b.a.f_2) this.activity.discoveryTask).f())];
					AppUtils.sleep(1000L);
					while (true) {
						int read = in.read(buffer);
						if (read == -1) {
							done++;
							break;
						}
						out.write(buffer, 0, read);
						offset += read;
						// The notification is updated only when the integer percentage rises.
						// Example: with total 1000, a read of 20 that moves offset from 240 to 260
						// takes the percent from 24 to 26, so there is one update.
						int percent = (int) ((offset * 100L) / total);
						if ((int) ((offset - read) * 100L / total) < percent) {
							String sizeLabel = SizeUtils.formatSizeWithBytes(offset, false) + "/" + SizeUtils.formatSizeWithBytes(total, false);
							BluetoothActivity.updateNotification(notification, percent, file.getName(), sizeLabel);
						}
					}
				} catch (Exception ex) {
					failed++;
					DebugLog.logErrorTag("BluetoothActivity", file.path + "\n" + ex);
				} finally {
					// Both streams and the per-file session are closed after each file whatever
					// happened, and close errors are ignored.
					CommonUtils.closeQuietly(in);
					CommonUtils.closeQuietly(out);
					if (session != null) {
						try {
							session.b();
						} catch (Exception ignored) {
						}
					}
				}
			}
			NotificationHelper.getManager().cancel(132468);
			// done counts only files read to the end, and the failure flag is passed to the
			// summary notification.
			boolean hasFailures = failed > 0;
			count.x = done;
			String summary = ResourceHelper.getString2(R.string.copied_x_files, new Object[]{ResourceHelper.formatItemCount(count)});
			NotificationHelper.show(132468, NotificationHelper.createNotification(CommonUtils.appContext, R.drawable.notification_task_done, "", summary, ResourceHelper.getText(R.string.done) + ": " + done + ", " + ResourceHelper.getText(R.string.failed) + ": " + failed, null, true, false, hasFailures, PendingIntent.getActivity(CommonUtils.appContext, 0, new Intent(this.activity, BrowseActivity.class), 0)));
		} catch (Exception e) {
			AppUtils.postToast(Integer.valueOf(R.string.failed));
			DebugLog.logErrorException("BluetoothActivity", e);
		} finally {
			// Both closing calls are tried separately with errors ignored, and the field is then
			// cleared so a later tap can send again.
			try {
				this.activity.discoveryTask.b(null);
			} catch (Exception e) {
			}
			try {
				this.activity.discoveryTask.b();
			} catch (Exception e) {
			}
			this.activity.discoveryTask = null;
		}
	}

	/**
	 * Clears the field before closing, so a close error still leaves the activity free for a new
	 * send.
	 */
	private void closeSession() {
		j.d.b_2 task = this.activity.discoveryTask;
		this.activity.discoveryTask = null;
		if (task != null) {
			try {
				task.b();
			} catch (Exception e) {
			}
		}
	}
}
