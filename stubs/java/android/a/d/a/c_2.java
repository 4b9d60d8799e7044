// Stand-in for the support library's Palette (obfuscated as android.a.d.a.c): the colours of a bitmap,
// found by counting its pixels in a 5-bit-per-channel histogram.
package android.a.d.a;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.SparseIntArray;

public final class c_2 {

	/** What b(bitmap) gives when the bitmap has no opaque pixel. */
	private static final int NO_COLOR = 1001;

	/** Bitmaps are scaled down to about this many pixels before they are counted. */
	private static final int MAX_AREA = 112 * 112;

	public static final class Builder {

		private final Bitmap bitmap;

		Builder(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		/** generate */
		public c_2 a() {
			return new c_2(dominant(bitmap));
		}
	}

	private final int dominantColor;

	private c_2(int dominantColor) {
		this.dominantColor = dominantColor;
	}

	/** from(bitmap) */
	public static Builder a(Bitmap bitmap) {
		return new Builder(bitmap);
	}

	/** The most frequent colour of the bitmap, or 1001 when it has none. */
	public static int b(Bitmap bitmap) {
		return dominant(bitmap);
	}

	/** The most frequent colour, or defaultColor when the bitmap had none. */
	public int getDominantColor(int defaultColor) {
		return dominantColor == NO_COLOR ? defaultColor : dominantColor;
	}

	private static int dominant(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
			return NO_COLOR;
		}
		Bitmap scaled = bitmap;
		int area = bitmap.getWidth() * bitmap.getHeight();
		if (area > MAX_AREA) {
			double scale = Math.sqrt(MAX_AREA / (double) area);
			scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
					Math.max(1, (int) (bitmap.getHeight() * scale)), false);
		}
		int[] pixels = new int[scaled.getWidth() * scaled.getHeight()];
		scaled.getPixels(pixels, 0, scaled.getWidth(), 0, 0, scaled.getWidth(), scaled.getHeight());
		if (scaled != bitmap) {
			scaled.recycle();
		}
		SparseIntArray counts = new SparseIntArray();
		int best = -1;
		int bestCount = 0;
		for (int p : pixels) {
			if (Color.alpha(p) < 128) {
				continue;
			}
			int key = (Color.red(p) >> 3) << 10 | (Color.green(p) >> 3) << 5 | Color.blue(p) >> 3;
			int count = counts.get(key) + 1;
			counts.put(key, count);
			if (count > bestCount) {
				bestCount = count;
				best = key;
			}
		}
		if (best < 0) {
			return NO_COLOR;
		}
		// the middle of the 5-bit bucket
		return Color.rgb((best >> 10 & 31) << 3 | 4, (best >> 5 & 31) << 3 | 4, (best & 31) << 3 | 4);
	}
}
