/*
 * Refreshes the shown duration and, if a player exists, makes the owner's item the player's
 * current item. It then restarts the progress timer.
 */
package com.fenbemex.activities;

import com.fenbemex.AppImpl;

final class PlayerSaveTask implements Runnable {
	private final PlayerTask owner;

	PlayerSaveTask(PlayerTask owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		PlayerTask task = this.owner;
		task.activity.updateDuration();
		if (AppImpl.player != null) {
			AppImpl.player.setCurrentItem(task.item);
		}
		// The timer restarts even when the player is null.
		task.activity.startProgressTimer();
	}
}
