package com.fenbemex.image.load.pool;

/**
 * Byte arrays the decoders borrow for reading headers and as decode scratch space.
 */
public interface BitmapPool {

	/** An array of at least size bytes, pooled when one fits, otherwise new. */
	byte[] get(int size);

	/** Gives an array back for a later get. */
	void put(byte[] array);

	/** Frees memory for one of the ComponentCallbacks2 trim levels. */
	void trimMemory(int level);
}
