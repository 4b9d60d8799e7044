package com.fenbemex.image.load.pool;

import android.graphics.Bitmap;

/**
 * A pool that keeps nothing: a released bitmap is recycled at once, for releases that cannot decode
 * into an existing bitmap.
 */
public final class NoOpMemoryPool implements MemoryPool {

	@Override
	public Bitmap get(int width, int height, Bitmap.Config config) {
		return null;
	}

	@Override
	public void put(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	@Override
	public void trimMemory(int level) {
	}
}
