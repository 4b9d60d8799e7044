/*
 * Wraps a Bitmap with its byte size and a list of user tokens; the cache treats it as in use while
 * any token remains.
 */
package com.fenbemex.thumbcache;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public final class CachedBitmap {

	private final List<Long> users = new ArrayList<Long>();
	private int size;
	private Bitmap bitmap;

	CachedBitmap(Bitmap bitmap, long token) {
		this.bitmap = bitmap;
		// E.g. 96 rows of 384 bytes give 36,864 bytes.
		this.size = bitmap.getRowBytes() * bitmap.getHeight();
		users.add(token);
	}

	public boolean isRecycled() {
		if (bitmap != null && bitmap.isRecycled()) {
			bitmap = null;
		}
		return bitmap == null;
	}

	public void recycle() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
			size = 0;
		}
	}

	public Bitmap acquire(long token) {
		users.add(token);
		return bitmap;
	}

	public void release(long token) {
		// The long boxes to Long, so this removes one matching token rather than an index.
		users.remove(token);
	}

	public boolean isInUse() {
		return users.size() > 0;
	}

	public int getSize() {
		return isRecycled() ? 0 : size;
	}
}
