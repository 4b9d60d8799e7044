/*
 * Forwards `MediaPlayer` completion to the engine, which marks playback completed and notifies its
 * listener.
 */
package app.util;

import android.media.MediaPlayer;

final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {

	private final AudioEngine owner;

	PlayerCompletionListener(AudioEngine audioEngine) {
		owner = audioEngine;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		owner.internalListener.onCompletion();
	}
}
