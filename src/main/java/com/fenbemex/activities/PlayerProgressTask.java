/*
 * One tick of the player timer. It copies the player's current position to the activity, but only
 * when a player exists, seekTracking is off and the player is playing.
 */
package com.fenbemex.activities;

import com.fenbemex.AppImpl;

final class PlayerProgressTask implements Runnable {
    private final PlayerTimerTask owner;

    PlayerProgressTask(PlayerTimerTask owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        PlayerTimerTask task = this.owner;
        // Any failed condition skips the update, so the displayed position keeps its last value.
        if (AppImpl.player != null && !task.activity.seekTracking &&
                AppImpl.player.isPlaying()) {
            task.activity.updatePosition(AppImpl.player.getPosition());
		}
	}
}
