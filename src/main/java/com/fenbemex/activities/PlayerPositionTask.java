/*
 * Stops the progress timer, then sets the position display to the player's duration.
 */
package com.fenbemex.activities;

import com.fenbemex.AppImpl;

final class PlayerPositionTask implements Runnable {
	private final PlayerTask owner;

	PlayerPositionTask(PlayerTask owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		PlayerTask task = this.owner;
		task.activity.stopProgressTimer();
		// With no player, only the timer is stopped and the position stays as it is.
		if (AppImpl.player != null) {
			long position = AppImpl.player.getDuration();
			task.activity.updatePosition(position);
		}
	}
}
