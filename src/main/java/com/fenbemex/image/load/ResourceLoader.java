package com.fenbemex.image.load;

import app.util.CommonUtils;

import android.graphics.Bitmap;

import com.fenbemex.image.loader.LoadResult;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads bitmaps from streams through the decoder, and closes each stream it is handed.
 */
public final class ResourceLoader {
	private final ResourceDecoder decoder;

	public ResourceLoader(ResourceDecoder decoder) {
		this.decoder = decoder;
	}

	/**
	 * Decodes the stream to about width x height (DecodeOptions.SIZE_ORIGINAL keeps the stored
	 * size), fitted as the options' DecodeMode says. tiff says the stream may hold a TIFF picture.
	 * Returns null when the stream holds no picture.
	 */
	public LoadResult<Bitmap> decode(boolean tiff, InputStream stream, Integer orientation, int width, int height,
			ThumbnailGenerator options) throws IOException {
		try {
			final InputStream in = stream.markSupported() ? stream : new BufferedInputStream(stream, 16 * 1024);
			return decoder.decode(tiff, in, orientation, width, height, options != null ? options : new ThumbnailGenerator());
		} finally {
			CommonUtils.closeQuietly(stream);
		}
	}
}
