package com.fenbemex;

import android.content.Context;
import android.content.Intent;

import com.fenbemex.services.SyncService;

/**
 * Receives the app's com.fenbemex.ACTION_* intents: the scheduled tasks' daily alarm and the
 * automation intents that TaskerActions handles. The work is handed to SyncService, since it may
 * take longer than a receiver may run.
 */
public final class BroadcastReceiver extends android.content.BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || intent.getAction() == null) {
			return;
		}
		context.startService(new Intent(intent).setClass(context, SyncService.class));
	}
}
