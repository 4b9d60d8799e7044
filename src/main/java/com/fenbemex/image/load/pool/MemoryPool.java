package com.fenbemex.image.load.pool;

import android.graphics.Bitmap;

/**
 * Bitmaps that were released and may be decoded into again, so a new decode needs no new pixel
 * memory.
 */
public interface MemoryPool {

	/**
	 * A pooled mutable bitmap of the given config with room for width x height pixels, taken out of
	 * the pool, or null when none fits. Its pixels are left as they were.
	 */
	Bitmap get(int width, int height, Bitmap.Config config);

	/** Keeps the bitmap for reuse, or recycles it when it cannot be kept. */
	void put(Bitmap bitmap);

	/** Frees memory for one of the ComponentCallbacks2 trim levels. */
	void trimMemory(int level);
}
