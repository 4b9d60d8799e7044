package com.fenbemex.image.load;

import android.graphics.Bitmap;

import com.fenbemex.image.load.pool.MemoryPool;
import com.fenbemex.image.loader.LoadResult;

/**
 * A decoded bitmap that goes back to the memory pool when released.
 */
public final class BitmapResource implements LoadResult<Bitmap> {
	private final Bitmap bitmap;
	private final MemoryPool pool;

	private BitmapResource(Bitmap bitmap, MemoryPool pool) {
		this.bitmap = bitmap;
		this.pool = pool;
	}

	/**
	 * Null for a null bitmap.
	 */
	public static BitmapResource obtain(Bitmap bitmap, MemoryPool pool) {
		return bitmap != null ? new BitmapResource(bitmap, pool) : null;
	}

	@Override
	public Bitmap get() {
		return bitmap;
	}

	@Override
	public void release() {
		pool.put(bitmap);
	}
}
