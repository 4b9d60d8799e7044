/*
 * Forwards listed `MediaPlayer` error codes to the engine as a decimal string and returns true to
 * mark them handled. Other codes return false, after which `MediaPlayer` also calls its completion
 * listener.
 */
package app.util;

import android.media.MediaPlayer;

final class PlayerErrorListener implements MediaPlayer.OnErrorListener {

	private final AudioEngine owner;

	PlayerErrorListener(AudioEngine audioEngine) {
		owner = audioEngine;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
		case MediaPlayer.MEDIA_ERROR_IO:
		case -38:
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			owner.internalListener.onError(String.valueOf(what));
			break;
		default:
			return false;
		}
		return true;
	}
}
