/*
 * A Runnable that has the owning PlayerTask's activity recompute the video size.
 */
package com.fenbemex.activities;

final class PlayerPauseTask implements Runnable {
	private final PlayerTask owner;

	PlayerPauseTask(PlayerTask owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.activity.updateVideoSize();
	}
}
