/*
 * Stops the player activity's progress timer and sets the play/pause button to state true,
 * reaching the activity through the owner's playerActivity field.
 */
package com.fenbemex.activities;

final class PlayerRefreshTask implements Runnable {

	PlayerRefreshTask(PlayerActivity$7 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		PlayerActivity$7 owner = this.owner;
		owner.playerActivity.stopProgressTimer();
		owner.playerActivity.playPauseButton.setState(true);
	}

	private final PlayerActivity$7 owner;

}
