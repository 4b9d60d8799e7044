package com.fenbemex.activities;

import android.view.View;
import android.widget.AdapterView;

import com.fenbemex.AppImpl;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.IntentHelper;
import com.fenbemex.resources.MetadataHelper;
import com.fenbemex.resources.NowPlaying;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

/**
 * The player's overflow menu: playlist, subtitles, speed, lyrics, orientation, tags, share and
 * delete, each for the current item. The menu closes after every pick.
 */
final class PlayerActivity$2 implements AdapterView.OnItemClickListener {

	final PlayerActivity playerActivity;

	PlayerActivity$2(PlayerActivity playerActivity) {
		this.playerActivity = playerActivity;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		ListItem item = (ListItem) parent.getAdapter().getItem(pos);
		NowPlaying.Track track = AppImpl.player.state;
		playerActivity.helper.popup.dismiss();
		if (track == null) {
			return;
		}
		switch (item.id) {
			case R.id.menu_playlist:
				playerActivity.showTrackDialog(false);
				break;
			case R.id.menu_subtitles:
				playerActivity.showTrackDialog(true);
				break;
			case R.id.menu_speed:
				playerActivity.showSpeedDialog();
				break;
			case R.id.menu_lyrics:
				playerActivity.ownHandler.post(new LyricsLoadTask(this, track));
				break;
			case R.id.menu_orientation_by:
				playerActivity.showOrientationDialog(new SeekChangeListener(this));
				break;
			case R.id.menu_metadata:
				// The tag editor; LyricsResultListener shows the new artwork once the tags are saved.
				new MetadataHelper().showMetadataFor(playerActivity, true, java.util.Collections.singleton(track.item),
						new LyricsResultListener(playerActivity, track));
				break;
			case R.id.menu_share:
				IntentHelper.openFileAsync(playerActivity, track.item);
				break;
			case R.id.menu_delete: {
				FormDialog dialog = new AlertDialog(playerActivity, ResourceHelper.getText(R.string.delete),
						ResourceHelper.getString2(R.string.delete_msg, track.item.getName())).setOkTextRes(R.string.confirm);
				dialog.okListener = new ExtractClickListener(playerActivity);
				dialog.show();
				break;
			}
		}
	}
}
