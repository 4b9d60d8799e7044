/*
 * Applies a deleted track's result on the UI thread: it drops the track's item from the shared
 * player, then either restarts playback with a "done" toast or closes the player screen.
 */
package com.fenbemex.activities;

import app.util.AppUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.resources.NowPlaying;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

final class ApplyResultTask implements Runnable {

	ApplyResultTask(PlayerActivity activity, NowPlaying.Track result) {
		this.activity = activity;
		this.result = result;
	}

	@Override
	public final void run() {
		// Does nothing when no player exists. A positive removeItem result restarts the current
		// track, and any other result finishes the activity.
		if (null != AppImpl.player) {
			if (AppImpl.player.removeItem(result.item) > 0) {
				AppImpl.player.restartCurrent();
				AppUtils.postToast(ResourceHelper.getText(R.string.done));
			} else {
				activity.finishFromBroadcast();
			}
		}
	}

	private final PlayerActivity activity;
	private final NowPlaying.Track result;

}
