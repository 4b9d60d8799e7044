/*
 * Stores the position in the owner's value field, stops the progress timer, then sets the
 * play/pause button through setState(false, true).
 */
package com.fenbemex.activities;

final class ProgressUpdateTask implements Runnable {

	ProgressUpdateTask(PlayerActivity$7 owner, long position) {
		this.owner = owner;
		this.position = position;
	}

	@Override
	public final void run() {
		PlayerActivity$7 owner = this.owner;
		long position = this.position;
		owner.value = position;
		owner.playerActivity.stopProgressTimer();
		owner.playerActivity.playPauseButton.setState(false, true);
	}

	private final PlayerActivity$7 owner;
	private final long position;

}
