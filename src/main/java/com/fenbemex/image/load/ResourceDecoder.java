package com.fenbemex.image.load;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

import com.fenbemex.image.load.pool.BitmapPool;
import com.fenbemex.image.load.pool.MemoryPool;
import com.fenbemex.image.loader.LoadResult;
import com.fenbemex.imaging.decode.DecodeMode;
import com.fenbemex.imaging.decode.DecodeOptions;
import com.fenbemex.imaging.decode.ExifOrientation;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a picture at about the size it is shown at: the stored picture is subsampled by a power
 * of two while it stays larger than asked, then scaled to the exact size, turned upright by its
 * EXIF orientation and, for CENTER_CROP, cut to the requested size. Decodes go into pooled bitmaps
 * when one fits.
 */
public final class ResourceDecoder {
	/** How far the stream is buffered for reading the header again before the decode. */
	private static final int MARK_LIMIT = 5 * 1024 * 1024;
	private static final int TEMP_STORAGE = 64 * 1024;

	private final DisplayMetrics displayMetrics;
	private final MemoryPool memoryPool;
	private final BitmapPool arrays;

	public ResourceDecoder(DisplayMetrics displayMetrics, MemoryPool memoryPool, BitmapPool arrays) {
		this.displayMetrics = displayMetrics;
		this.memoryPool = memoryPool;
		this.arrays = arrays;
	}

	/**
	 * The stream must support mark and reset. A positive orientation is taken as the picture's EXIF
	 * orientation; otherwise it is read from the stream. A TIFF stream with tiff set is decoded
	 * here, as the platform decodes no TIFF. Returns null when the stream holds no picture.
	 */
	LoadResult<Bitmap> decode(boolean tiff, InputStream in, Integer orientation, int reqWidth, int reqHeight,
			ThumbnailGenerator options) throws IOException {
		final DecodeMode mode = options.get(DecodeOptions.DECODE_MODE, DecodeMode.DEFAULT);
		final int preferredConfig = options.get(DecodeOptions.PREFERRED_CONFIG, Integer.valueOf(0)).intValue();
		final boolean original = reqWidth == DecodeOptions.SIZE_ORIGINAL || reqHeight == DecodeOptions.SIZE_ORIGINAL;

		TiffReader tiffReader = null;
		if (tiff && TiffReader.isTiff(in)) {
			tiffReader = new TiffReader(in);
		}

		int exif = orientation != null ? orientation.intValue() : 0;
		if (exif <= 0) {
			if (tiffReader != null) {
				exif = tiffReader.orientation;
			} else {
				in.mark(MARK_LIMIT);
				exif = new StreamDecoder(in, arrays).readOrientation();
				in.reset();
			}
		}
		final int degrees = ExifOrientation.toDegrees(exif);

		final byte[] temp = arrays.get(TEMP_STORAGE);
		try {
			final BitmapFactory.Options bounds = new BitmapFactory.Options();
			final int srcWidth;
			final int srcHeight;
			if (tiffReader != null) {
				srcWidth = tiffReader.width;
				srcHeight = tiffReader.height;
			} else {
				bounds.inJustDecodeBounds = true;
				bounds.inTempStorage = temp;
				in.mark(MARK_LIMIT);
				BitmapFactory.decodeStream(in, null, bounds);
				in.reset();
				srcWidth = bounds.outWidth;
				srcHeight = bounds.outHeight;
			}
			if (srcWidth <= 0 || srcHeight <= 0) {
				return null;
			}

			// The requested size applies to the upright picture.
			final boolean turned = degrees == 90 || degrees == 270;
			final float factor = original ? 1f : mode.scaleFactor(turned ? srcHeight : srcWidth,
					turned ? srcWidth : srcHeight, reqWidth, reqHeight);
			int sampleSize = 1;
			while (sampleSize * 2 * factor <= 1f) {
				sampleSize *= 2;
			}

			Bitmap bitmap;
			if (tiffReader != null) {
				bitmap = tiffReader.decode(sampleSize);
			} else {
				bitmap = decodeSampled(in, sampleSize, srcWidth, srcHeight,
						preferredConfig == 1 && "image/jpeg".equals(bounds.outMimeType) ? Bitmap.Config.RGB_565
								: Bitmap.Config.ARGB_8888, temp);
			}
			if (bitmap == null) {
				return null;
			}

			final int width = Math.max(1, Math.round(srcWidth * factor));
			final int height = Math.max(1, Math.round(srcHeight * factor));
			if (factor != 1f && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
				bitmap = replace(bitmap, Bitmap.createScaledBitmap(bitmap, width, height, true));
			}
			if (degrees != 0) {
				final Matrix matrix = new Matrix();
				matrix.postRotate(degrees);
				bitmap = replace(bitmap, Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
			}
			if (mode == DecodeMode.CENTER_CROP && !original && reqWidth > 0 && reqHeight > 0
					&& (bitmap.getWidth() > reqWidth || bitmap.getHeight() > reqHeight)) {
				final int cropWidth = Math.min(reqWidth, bitmap.getWidth());
				final int cropHeight = Math.min(reqHeight, bitmap.getHeight());
				bitmap = replace(bitmap, Bitmap.createBitmap(bitmap, (bitmap.getWidth() - cropWidth) / 2,
						(bitmap.getHeight() - cropHeight) / 2, cropWidth, cropHeight));
			}
			// drawn one bitmap pixel to one screen pixel
			bitmap.setDensity(displayMetrics.densityDpi);
			return BitmapResource.obtain(bitmap, memoryPool);
		} finally {
			arrays.put(temp);
		}
	}

	private Bitmap decodeSampled(InputStream in, int sampleSize, int srcWidth, int srcHeight, Bitmap.Config config,
			byte[] temp) throws IOException {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTempStorage = temp;
		options.inSampleSize = sampleSize;
		options.inPreferredConfig = config;
		options.inMutable = true;
		options.inBitmap = memoryPool.get((srcWidth + sampleSize - 1) / sampleSize,
				(srcHeight + sampleSize - 1) / sampleSize, config);
		in.mark(MARK_LIMIT);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} catch (IllegalArgumentException e) {
			// the pooled bitmap could not take this picture: decode into a new one
			if (options.inBitmap == null) {
				throw e;
			}
			memoryPool.put(options.inBitmap);
			options.inBitmap = null;
			in.reset();
			bitmap = BitmapFactory.decodeStream(in, null, options);
		}
		if (bitmap == null && options.inBitmap != null) {
			memoryPool.put(options.inBitmap);
		}
		return bitmap;
	}

	/**
	 * Hands the old bitmap back to the pool when a new one replaced it.
	 */
	private Bitmap replace(Bitmap old, Bitmap result) {
		if (result != old) {
			memoryPool.put(old);
		}
		return result;
	}
}
