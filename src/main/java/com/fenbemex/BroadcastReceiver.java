package com.fenbemex;

import android.content.Context;
import android.content.Intent;

import app.util.WorkerThread;

import com.fenbemex.resources.TaskerActions;
import com.fenbemex.services.SyncService;

/**
 * Receives the app's com.fenbemex.ACTION_* intents: the scheduled tasks' daily alarm and the
 * automation intents that TaskerActions handles. The work is handed to SyncService, since it may
 * take longer than a receiver may run, or, where the service may not start, done on a worker thread.
 */
public final class BroadcastReceiver extends android.content.BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || intent.getAction() == null) {
			return;
		}
		try {
			context.startService(new Intent(intent).setClass(context, SyncService.class));
		} catch (IllegalStateException inBackground) {
			// Android 8 and later refuse a service start while the app is in the background: the
			// action then runs here, and the broadcast is kept open until it is handed on.
			final PendingResult pending = goAsync();
			new WorkerThread(() -> {
				TaskerActions.handleAction(intent, intent.getAction());
				pending.finish();
			}).start();
		}
	}
}
