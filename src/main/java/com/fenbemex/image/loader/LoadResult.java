package com.fenbemex.image.loader;

/**
 * A decoded resource handed out by the image loader. Whoever holds it calls release() once it is
 * no longer shown, so its memory can be reused; get() must not be used after that.
 */
public interface LoadResult<T> {

	T get();

	void release();

	default T getResult() {
		return get();
	}

	default T getBitmap() {
		return get();
	}

	default T getValue() {
		return get();
	}
}
