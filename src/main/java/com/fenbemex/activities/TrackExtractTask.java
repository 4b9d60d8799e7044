/*
 * Worker task that deletes the file of the player's current track, announces the removal, and
 * posts ApplyResultTask to the UI handler. A false delete or any exception ends with a "failed"
 * toast.
 */
package com.fenbemex.activities;

import app.util.AppUtils;
import app.util.DebugLog;

import com.fenbemex.AppImpl;
import com.fenbemex.MediaNotifier;
import com.fenbemex.resources.NowPlaying;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

final class TrackExtractTask implements Runnable {

	TrackExtractTask(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		try {
			NowPlaying.Track track = AppImpl.player.state;
			if (track.item.delete()) {
				MediaNotifier.notifyAddedOrRemoved(track.item, false);
				activity.ownHandler.post(new ApplyResultTask(activity, track));
				// Returning here keeps the failure toast for the cases where deletion did not
				// succeed.
				return;
			}
		} catch (Exception e) {
			// An exception is logged and falls through to the failure toast.
			DebugLog.logError(e);
		}

		AppUtils.postToast(ResourceHelper.getText(R.string.failed));
	}

	private final PlayerActivity activity;

}
