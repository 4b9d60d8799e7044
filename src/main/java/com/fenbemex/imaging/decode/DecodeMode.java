package com.fenbemex.imaging.decode;

/**
 * How a decoded picture is fitted to the requested width and height.
 */
public enum DecodeMode {
	/** Shrinks until the picture just covers the requested size; never enlarges. */
	DEFAULT,
	/** Scales the picture to cover the requested size, then crops its centre to exactly that size. */
	CENTER_CROP,
	/** Shrinks until the whole picture fits inside the requested size; never enlarges. */
	FIT,
	/** Keeps the stored size. */
	ORIGINAL;

	/**
	 * The factor that takes a srcWidth x srcHeight picture to the requested size. For example
	 * 4000x3000 asked as 300x300 gives 0.1 for DEFAULT and CENTER_CROP (400x300), 0.075 for FIT.
	 */
	public float scaleFactor(int srcWidth, int srcHeight, int reqWidth, int reqHeight) {
		if (this == ORIGINAL || reqWidth <= 0 || reqHeight <= 0 || srcWidth <= 0 || srcHeight <= 0) {
			return 1f;
		}
		float widthFactor = reqWidth / (float) srcWidth;
		float heightFactor = reqHeight / (float) srcHeight;
		switch (this) {
		case CENTER_CROP:
			return Math.max(widthFactor, heightFactor);
		case FIT:
			return Math.min(1f, Math.min(widthFactor, heightFactor));
		default:
			return Math.min(1f, Math.max(widthFactor, heightFactor));
		}
	}
}
