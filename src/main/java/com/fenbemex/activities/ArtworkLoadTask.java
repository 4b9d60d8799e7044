/*
 * Worker task that computes a value from the artwork bitmap off the UI thread, then posts that
 * value with the artwork and track to the activity's handler for showArtwork.
 */
package com.fenbemex.activities;

import android.a.d.a.c_2;
import android.graphics.drawable.BitmapDrawable;

import com.fenbemex.resources.NowPlaying;

final class ArtworkLoadTask implements Runnable {

	ArtworkLoadTask(PlayerActivity activity, BitmapDrawable artwork, NowPlaying.Track metadata) {
		this.activity = activity;
		this.artwork = artwork;
		// Every task built here passes true as the scale flag.
		this.scaled = true;
		this.metadata = metadata;
	}

	@Override
	public final void run() {
		PlayerActivity activity = this.activity;
		BitmapDrawable artwork = this.artwork;
		boolean useScale = scaled;
		NowPlaying.Track metadata = this.metadata;

		Thread current = Thread.currentThread();

		c_2 palette = c_2.a(artwork.getBitmap()).a();
		// If the thread was interrupted while the bitmap was processed, nothing is posted, so an
		// interrupted load never reaches showArtwork.
		if (current.isInterrupted()) {
			return;
		}

		activity.ownHandler.post(() -> activity.showArtwork(palette, artwork, useScale, metadata));
	}

	private final PlayerActivity activity;
	private final BitmapDrawable artwork;
	private final boolean scaled;
	private final NowPlaying.Track metadata;

}
