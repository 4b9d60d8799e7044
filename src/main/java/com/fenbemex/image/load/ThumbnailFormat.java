package com.fenbemex.image.load;

import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The formats a thumbnail is written to the disk cache in.
 */
public enum ThumbnailFormat {
	JPEG(Bitmap.CompressFormat.JPEG), PNG(Bitmap.CompressFormat.PNG), WEBP(Bitmap.CompressFormat.WEBP);

	final Bitmap.CompressFormat compressFormat;

	ThumbnailFormat(Bitmap.CompressFormat compressFormat) {
		this.compressFormat = compressFormat;
	}

	/**
	 * Writes the bitmap to the file in the encoder's format and quality. Returns false for a
	 * missing or recycled bitmap and when writing fails.
	 */
	public static boolean save(Bitmap bitmap, File file, ThumbnailGenerator encoder) {
		if (bitmap == null || bitmap.isRecycled()) {
			return false;
		}
		ThumbnailFormat format = encoder != null ? encoder.format : null;
		if (format == null) {
			format = bitmap.hasAlpha() ? PNG : JPEG;
		}
		final int quality = encoder != null ? encoder.quality : 90;
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(file), 16 * 1024);
			final boolean written = bitmap.compress(format.compressFormat, quality, out);
			out.close();
			out = null;
			return written;
		} catch (Throwable e) {
			DebugLog.logErrorTag("ThumbnailFormat", PathUtils.describeError(e));
			return false;
		} finally {
			CommonUtils.closeQuietly(out);
		}
	}
}
