/*
 * Selection callback from TagHelper that schedules refreshArt 400 ms later on the activity handler
 * when the selected file is the track being shown.
 */
package com.fenbemex.activities;

import java.util.Set;

import app.tagging.TagHelper;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.NowPlaying;

final class LyricsResultListener implements TagHelper.SelectionListener {

	LyricsResultListener(PlayerActivity activity, NowPlaying.Track track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void onSelected(Set items) {
		PlayerActivity activity = this.activity;
		NowPlaying.Track track = this.track;

		// Only the first element of the set is compared. An empty set makes next() throw.
		FileInfo fileInfo = (FileInfo) items.iterator().next();
		if (fileInfo.path.equals(track.item.path)) {
			activity.ownHandler.postDelayed(() -> activity.refreshArt(), 400);
		}
	}

	private final PlayerActivity activity;
	private final NowPlaying.Track track;

}
