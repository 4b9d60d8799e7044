package com.fenbemex.image.load.pool;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps released bitmaps up to a total byte size; past it the bitmap released longest ago is
 * recycled first. A bitmap is handed out again for a decode that needs no more than its memory,
 * and at most 8 times less, so a small thumbnail does not pin a large buffer.
 */
public final class LruMemoryPool implements MemoryPool {
	private static final int MAX_OVERSIZE = 8;

	private final long maxSize;
	/** Oldest release first. */
	private final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private long currentSize;

	public LruMemoryPool(long maxSize) {
		this.maxSize = maxSize;
	}

	@Override
	public synchronized Bitmap get(int width, int height, Bitmap.Config config) {
		final long needed = (long) width * height * bytesPerPixel(config);
		Bitmap best = null;
		for (Bitmap bitmap : bitmaps) {
			final int size = bitmap.getAllocationByteCount();
			if (bitmap.getConfig() == config && size >= needed && size <= needed * MAX_OVERSIZE
					&& (best == null || size < best.getAllocationByteCount())) {
				best = bitmap;
			}
		}
		if (best != null) {
			bitmaps.remove(best);
			currentSize -= best.getAllocationByteCount();
		}
		return best;
	}

	@Override
	public synchronized void put(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled() || bitmaps.contains(bitmap)) {
			return;
		}
		final int size = bitmap.getAllocationByteCount();
		if (!bitmap.isMutable() || size > maxSize) {
			bitmap.recycle();
			return;
		}
		bitmaps.add(bitmap);
		currentSize += size;
		trimToSize(maxSize);
	}

	/**
	 * From TRIM_MEMORY_BACKGROUND on everything goes; from TRIM_MEMORY_UI_HIDDEN, or when running
	 * critically low, half.
	 */
	@Override
	public synchronized void trimMemory(int level) {
		if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
			trimToSize(0);
		} else if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
				|| level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
			trimToSize(maxSize / 2);
		}
	}

	private void trimToSize(long size) {
		while (currentSize > size && !bitmaps.isEmpty()) {
			final Bitmap oldest = bitmaps.remove(0);
			currentSize -= oldest.getAllocationByteCount();
			oldest.recycle();
		}
	}

	static int bytesPerPixel(Bitmap.Config config) {
		if (config == Bitmap.Config.ALPHA_8) {
			return 1;
		}
		if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
			return 2;
		}
		return 4;
	}
}
