/*
 * Toggles the lyrics panel for a track. If the lyrics box already shows text, it is cleared and
 * the panel is hidden. Otherwise the track's tags are read through TagHelper and any lyrics found
 * are shown. A valid target is read through the tagger's values array; any other tag file is read
 * as an Mp4Tag whose tags are used as a CmnTag.
 */
package com.fenbemex.activities;

import android.text.TextUtils;
import android.view.View;

import com.fenbemex.resources.NowPlaying;

import app.taglib.CmnTag;
import app.taglib.Mp4Tag;
import app.tagging.TagHelper;
import app.util.DebugLog;
import app.util.PathUtils;

final class LyricsLoadTask implements Runnable {

	LyricsLoadTask(PlayerActivity$2 owner, NowPlaying.Track track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void run() {
		PlayerActivity$2 owner = this.owner;
		NowPlaying.Track track = this.track;

		if (!TextUtils.isEmpty(owner.playerActivity.lyricsBox.getText())) {
			owner.playerActivity.lyricsBox.setText("");
			owner.playerActivity.lyricsPanel.setVisibility(View.GONE);
		} else if (null == track || null == track.item || !track.item.directory) {
			return;
		} else {
			try {
				TagHelper tagHelper = new TagHelper(null);
				if (tagHelper.isAvailable()) {
					Object tagFile = tagHelper.openTagFile(track.item);

					String lyrics = null;
					Object tag = null;

					if (null != tagFile) {
						boolean validTarget = TagHelper.isValidTarget(tagFile);
						if (validTarget) {
							tag = tagHelper.tagger.getTag(tagFile);
						} else if (((Mp4Tag) tagFile).hasTags()) {
							tag = ((Mp4Tag) tagFile).tags;
						}

						if (null != tag) {
							if (validTarget) {
								String[] values = tagHelper.tagger.getValues(tag);
								if (null != values) {
									// The lyrics are taken from index 13 of the tagger's values. A
									// null array leaves lyrics null, so nothing is shown.
									lyrics = values[13];
								}
							} else {
								lyrics = ((CmnTag) tag).getLyrics();
							}
						}
					}

					if (null != lyrics) {
						owner.playerActivity.lyricsBox.setText(lyrics);
						owner.playerActivity.lyricsPanel.setVisibility(View.VISIBLE);
						PlayerActivity.access$2100(owner.playerActivity, owner.playerActivity.lyricsBox);
					}
				}

			} catch (Throwable e) {
				DebugLog.logErrorFormat("PlayerActivity", "LYRICS", PathUtils.getErrorMessage(e));
			}
		}
	}

	private final PlayerActivity$2 owner;
	private final NowPlaying.Track track;

}
