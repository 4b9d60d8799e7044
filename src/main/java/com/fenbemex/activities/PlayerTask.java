package com.fenbemex.activities;

import app.util.AppUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.resources.NowPlaying;

import android.view.View;

/**
 * Receives the playback events of NowPlaying and hands each to the player screen on its handler.
 * item is the track that was playing when the last item was prepared.
 */
final class PlayerTask implements NowPlaying.PlaybackListener {

	final PlayerActivity activity;
	NowPlaying.Track item;

	PlayerTask(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final View getVideoView() {
		return activity.getVideoView();
	}

	@Override
	public final void onPrepared2() {
		item = AppImpl.player.state;
		if (AppImpl.player.autoPlay) {
			AppImpl.player.play();
		}
		activity.ownHandler.post(new PlayerSaveTask(this));
		activity.ownHandler.post(new PlayerUpdateTask(this));
	}

	@Override
	public final void onPositionChanged(long position) {
		activity.ownHandler.post(() -> activity.updatePosition(position));
	}

	@Override
	public final void onInfoChanged() {
		activity.ownHandler.post(new PlayerResumeTask(this));
	}

	@Override
	public final void onError2(String msg) {
		AppUtils.postToast(msg);
		activity.ownHandler.post(new PlayerUpdateTask(this));
	}

	@Override
	public final void onCompletion2() {
		activity.ownHandler.post(new PlayerPositionTask(this));
	}

	@Override
	public final void onBufferingStart2() {
		activity.ownHandler.post(new PlayerRefreshTask2(this));
	}

	@Override
	public final void onBufferingEnd2() {
		activity.ownHandler.post(new PlayerUpdateTask(this));
	}

	@Override
	public final void onVideoSizeChanged2(int width, int height) {
		activity.videoWidth = width;
		activity.videoHeight = height;
		activity.ownHandler.post(new PlayerPauseTask(this));
	}
}
