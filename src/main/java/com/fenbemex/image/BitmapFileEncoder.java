/*
 * Adapts a bitmap and its ThumbnailGenerator to DiskCache.Writer, so that a disk cache put can
 * write the bitmap into the file the cache supplies.
 */
package com.fenbemex.image;

import android.graphics.Bitmap;

import com.fenbemex.image.cache.DiskCache;
import com.fenbemex.image.load.ThumbnailFormat;
import com.fenbemex.image.load.ThumbnailGenerator;

import java.io.File;

final class BitmapFileEncoder implements DiskCache.Writer {
	private final Bitmap bitmap;
	private final ThumbnailGenerator encoder;

	BitmapFileEncoder(Bitmap bitmap, ThumbnailGenerator encoder) {
		this.bitmap = bitmap;
		this.encoder = encoder;
	}

	@Override
	public final boolean encode(File file) {
		// Success is whatever ThumbnailFormat.save reports.
		return ThumbnailFormat.save(bitmap, file, encoder);
	}
}
