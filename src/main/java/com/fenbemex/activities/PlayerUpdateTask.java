/*
 * A Runnable that has the owning PlayerTask's activity update its player state.
 */
package com.fenbemex.activities;

final class PlayerUpdateTask implements Runnable {
	private final PlayerTask owner;

	PlayerUpdateTask(PlayerTask owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.activity.updatePlayerState();
	}
}
