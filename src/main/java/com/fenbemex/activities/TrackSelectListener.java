/*
 * List row handler whose mode is fixed at construction. In track-list mode it stores the tapped
 * row's SubtitleTrack as the current subtitle track. Otherwise it saves the row id, cast to int,
 * as pendingIndex, which CharsetClickListener later plays.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.AdapterView;

import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.NowPlaying;

import java.util.List;

final class TrackSelectListener implements AdapterView.OnItemClickListener {

	TrackSelectListener(PlayerActivity activity, boolean useTrackList, List items) {
		this.activity = activity;
		this.useTrackList = useTrackList;
		this.items = items;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int index, long arg3) {
		if (useTrackList) {
			activity.currentSubtitleTrack = (NowPlaying.SubtitleTrack) (((ListItem) items.get(index)).getData(0));
		} else {
			activity.pendingIndex = (int) arg3;
		}
	}

	private final PlayerActivity activity;
	private final boolean useTrackList;
	private final List items;

}
