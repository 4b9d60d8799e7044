package com.fenbemex.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.util.WorkerThread;

import com.fenbemex.AppImpl;
import com.fenbemex.resources.TaskerActions;

/**
 * Runs the actions com.fenbemex.BroadcastReceiver receives (scheduled tasks, server switches,
 * commands) on a worker thread, and stops once each is handed on.
 */
public class SyncService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		if (intent == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		new WorkerThread(() -> {
			TaskerActions.handleAction(intent, intent.getAction());
			AppImpl.getHandler().post(() -> stopSelf(startId));
		}).start();
		return START_NOT_STICKY;
	}
}
