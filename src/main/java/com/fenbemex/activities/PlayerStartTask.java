/*
 * Worker task that loads the player from an intent on the current thread. On failure the activity
 * finishes; on success connectPlayerService is posted to the activity handler with that same
 * thread.
 */
package com.fenbemex.activities;

import android.content.Intent;

import com.fenbemex.AppImpl;

final class PlayerStartTask implements Runnable {

	PlayerStartTask(PlayerActivity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public final void run() {
		Thread current = Thread.currentThread();
		if (!AppImpl.player.loadFromIntent(intent, current)) {
			activity.finishFromBroadcast();
			return;
		}

		activity.ownHandler.post(() -> PlayerActivity.connectPlayerService(current));
	}

	private final PlayerActivity activity;
	private final Intent intent;

}
