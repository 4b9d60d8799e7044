/*
 * Turns the `MediaPlayer` buffering start and end info codes into engine callbacks and returns
 * true. All other info codes return false.
 */
package app.util;

import android.media.MediaPlayer;

final class PlayerInfoListener implements MediaPlayer.OnInfoListener {

	private final AudioEngine owner;

	PlayerInfoListener(AudioEngine audioEngine) {
		owner = audioEngine;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			owner.internalListener.onBufferingStart();
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			owner.internalListener.onBufferingEnd();
			break;
		default:
			return false;
		}
		return true;
	}
}
