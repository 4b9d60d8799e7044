package com.fenbemex.imaging.decode;

/**
 * The EXIF orientation tag (1 to 8) as a clockwise rotation. The mirrored values turn like their
 * unmirrored neighbours; the mirroring itself is not applied.
 */
public final class ExifOrientation {

	private ExifOrientation() {
	}

	public static int toDegrees(int orientation) {
		switch (orientation) {
		case 3:
		case 4:
			return 180;
		case 5:
		case 6:
			return 90;
		case 7:
		case 8:
			return 270;
		default:
			return 0;
		}
	}
}
