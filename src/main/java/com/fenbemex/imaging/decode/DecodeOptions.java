package com.fenbemex.imaging.decode;

/**
 * Keys of the options a decode takes (set on a ThumbnailGenerator), and the size that asks for the
 * picture as it is stored.
 */
public final class DecodeOptions {

	/** Integer: 0 decodes to ARGB_8888; 1 lets an opaque JPEG decode to RGB_565, half the memory. */
	public static final String PREFERRED_CONFIG = "decode.preferred_config";

	/** DecodeMode: how the picture is fitted to the requested size. */
	public static final String DECODE_MODE = "decode.mode";

	/** A requested width or height that keeps the stored one. */
	public static final int SIZE_ORIGINAL = Integer.MIN_VALUE;

	private DecodeOptions() {
	}
}
