package com.fenbemex.activities;

import java.util.TimerTask;

/**
 * Each tick of the progress timer posts a position update to the player screen's handler.
 */
final class PlayerTimerTask extends TimerTask {

	final PlayerActivity activity;

	PlayerTimerTask(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.ownHandler.post(new PlayerProgressTask(this));
	}
}
