/*
 * Saves the playback preferences whenever an orientation choice is made, whichever option was
 * picked.
 */
package com.fenbemex.activities;

final class SeekChangeListener implements HostActivity.OrientationListener {

	SeekChangeListener(PlayerActivity$2 owner) {
		this.owner = owner;
	}

	@Override
	public final void onOrientationSelected(int which) {
		owner.playerActivity.savePlaybackPrefs();
	}

	private final PlayerActivity$2 owner;

}
