/*
 * Passes `MediaPlayer` video size changes to the engine, which forwards them and may reapply a
 * pending seek.
 */
package app.util;

import android.media.MediaPlayer;

final class PlayerVideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {

	private final AudioEngine owner;

	PlayerVideoSizeListener(AudioEngine audioEngine) {
		owner = audioEngine;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		owner.internalListener.onVideoSizeChanged(width, height);
	}
}
