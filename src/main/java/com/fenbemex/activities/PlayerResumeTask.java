/*
 * A Runnable that has the owning PlayerTask's activity refresh its art.
 */
package com.fenbemex.activities;

final class PlayerResumeTask implements Runnable {
	private final PlayerTask owner;

	PlayerResumeTask(PlayerTask owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.activity.updateArt();
	}
}
