/*
 * Handles a dialog button in one of two modes fixed at construction. In subtitle mode it stops
 * subtitle updates, interrupts and drops any running loader, clears the player's cached subtitle
 * data, stores the charset chosen in the dialog's combo, saves prefs and reloads subtitles.
 * Otherwise it plays the queue index kept in pendingIndex.
 */
package com.fenbemex.activities;

import android.view.View;

import app.charset.CharsetInfo;
import app.charset.Charsets;
import app.util.AppUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiCombo;

import java.util.List;

final class CharsetClickListener implements View.OnClickListener {

	CharsetClickListener(PlayerActivity activity, boolean useTrackList, List items) {
		this.activity = activity;
		this.useCharset = useTrackList;
		this.items = items;
	}

	@Override
	public final void onClick(View view) {
		if (useCharset) {
			activity.stopSubtitleUpdates();

			if (null != activity.subtitleLoader && !activity.subtitleLoader.isInterrupted()) {
				activity.subtitleLoader.interrupt();
				activity.subtitleLoader = null;
			}

			if (null != AppImpl.player && null != AppImpl.player.state) {
				AppImpl.player.state.subtitleData = null;
				AppImpl.player.state.subtitleEntries = null;
			}

			MiCombo combo = (MiCombo) FormDialog.findViewFromGrandparent(view, R.string.charset);
			// Combo index 0 means no explicit charset, so the player's charset becomes null. Any
			// other index looks up the CharsetInfo stored in the list item at the same position.
			if (combo.getSelectedIndex() > 0) {
				CharsetInfo cs = (CharsetInfo) (((ListItem) items.get(combo.getSelectedIndex())).getData(0));
				AppImpl.player.charset = Charsets.charsetForName(cs.name);
			} else {
				AppImpl.player.charset = null;
			}

			activity.savePlaybackPrefs();

			AppUtils.sleep(300L);
			activity.refreshSubtitles();
		} else {
			// pendingIndex is written by TrackSelectListener when a row is tapped in the same
			// dialog.
			AppImpl.player.play(activity.pendingIndex);
		}
	}

	private final PlayerActivity activity;
	private final boolean useCharset;
	private final List items;

}
