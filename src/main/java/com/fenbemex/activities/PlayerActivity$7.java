package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.AppImpl;

/**
 * The play/pause button. Pausing keeps the position in value; resuming shows the playing look
 * and starts the progress timer again.
 */
final class PlayerActivity$7 implements View.OnClickListener {

	final PlayerActivity playerActivity;
	long value;

	PlayerActivity$7(PlayerActivity playerActivity) {
		this.playerActivity = playerActivity;
	}

	@Override
	public final void onClick(View v) {
		if (!AppImpl.player.isConnected()) {
			return;
		}
		if (AppImpl.player.isPlaying()) {
			AppImpl.player.pause();
			value = AppImpl.player.getPosition();
			playerActivity.ownHandler.post(new PlayerRefreshTask(this));
		} else {
			AppImpl.player.play();
			playerActivity.ownHandler.post(new ProgressUpdateTask(this, AppImpl.player.getPosition()));
			playerActivity.ownHandler.post(playerActivity::startProgressTimer);
		}
	}
}
