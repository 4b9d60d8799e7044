/*
 * Applies a decoded bitmap to a holder's image view: run turns off the view's shader flag, sets
 * the bitmap as its drawable through IntentUtils.toDrawable, then invalidates it.
 */
package com.fenbemex.adapter;

import android.graphics.Bitmap;

import app.util.IntentUtils;

final class BitmapSetTask implements Runnable {
	private final ItemViewHolder owner;
	private final Bitmap bitmap;

	BitmapSetTask(ItemViewHolder owner, Bitmap bitmap) {
		this.owner = owner;
		this.bitmap = bitmap;
	}

	@Override
	public final void run() {
		ItemViewHolder holder = owner;
		Bitmap image = bitmap;
		holder.getImageView().useShader = false;
		holder.getImageView().setImageDrawable(IntentUtils.toDrawable(image));
		holder.getImageView().invalidate();
	}
}
