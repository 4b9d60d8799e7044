package com.fenbemex.image.load.pool;

import android.content.ComponentCallbacks2;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps returned byte arrays up to a total size; past it the array returned longest ago is dropped
 * first. No single array larger than half the pool is kept.
 */
public final class LruBitmapPool implements BitmapPool {
	private static final int MAX_OVERSIZE = 8;

	private final int maxSize;
	/** Oldest return first. */
	private final List<byte[]> arrays = new ArrayList<byte[]>();
	private int currentSize;

	public LruBitmapPool(int maxSize) {
		this.maxSize = maxSize;
	}

	@Override
	public synchronized byte[] get(int size) {
		byte[] best = null;
		for (byte[] array : arrays) {
			if (array.length >= size && array.length <= (long) size * MAX_OVERSIZE && (best == null || array.length < best.length)) {
				best = array;
			}
		}
		if (best == null) {
			return new byte[size];
		}
		arrays.remove(best);
		currentSize -= best.length;
		return best;
	}

	@Override
	public synchronized void put(byte[] array) {
		if (array == null || array.length > maxSize / 2) {
			return;
		}
		for (byte[] kept : arrays) {
			if (kept == array) {
				return;
			}
		}
		arrays.add(array);
		currentSize += array.length;
		trimToSize(maxSize);
	}

	@Override
	public synchronized void trimMemory(int level) {
		if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
			trimToSize(0);
		} else if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
				|| level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
			trimToSize(maxSize / 2);
		}
	}

	private void trimToSize(int size) {
		while (currentSize > size && !arrays.isEmpty()) {
			currentSize -= arrays.remove(0).length;
		}
	}
}
