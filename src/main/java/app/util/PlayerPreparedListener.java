/*
 * Lets the engine update state and apply any pending seek, then starts playback unconditionally.
 */
package app.util;

import android.media.MediaPlayer;

final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {

	private final AudioEngine owner;

	PlayerPreparedListener(AudioEngine audioEngine) {
		owner = audioEngine;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		owner.internalListener.onPrepared();
		mp.start();
	}
}
