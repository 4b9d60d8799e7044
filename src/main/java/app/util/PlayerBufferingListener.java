/*
 * Stores each `MediaPlayer` buffering percentage in the engine, then forwards it through the
 * engine's internal listener.
 */
package app.util;

import android.media.MediaPlayer;

final class PlayerBufferingListener implements MediaPlayer.OnBufferingUpdateListener {

	private final AudioEngine owner;

	PlayerBufferingListener(AudioEngine owner) {
		this.owner = owner;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		owner.bufferingPercent = percent;
		owner.internalListener.onBufferingUpdate(owner.bufferingPercent);
	}
}
