/*
 * Restarts the activity's progress timer and sets the play/pause button to its not-playing state.
 */
package com.fenbemex.activities;

final class PlayerRefreshTask2 implements Runnable {
	private final PlayerTask owner;

	PlayerRefreshTask2(PlayerTask owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		PlayerTask task = this.owner;
		task.activity.startProgressTimer();
		task.activity.playPauseButton.setPlaying(false);
	}
}
