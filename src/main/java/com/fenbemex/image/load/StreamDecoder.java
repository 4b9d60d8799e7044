package com.fenbemex.image.load;

import android.graphics.BitmapFactory;

import com.fenbemex.image.load.pool.BitmapPool;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what an image's header tells without decoding its pixels. Reads from the stream's current
 * position onward; the caller marks and resets it when it still needs the data.
 */
public final class StreamDecoder {
	/** How much of a TIFF file is read to find the orientation of its first image. */
	private static final int TIFF_HEADER_LIMIT = 64 * 1024;

	private final InputStream in;
	private final BitmapPool arrays;

	public StreamDecoder(InputStream in, BitmapPool arrays) {
		this.in = in;
		this.arrays = arrays;
	}

	/**
	 * The bytes a full-size ARGB_8888 decode of the image takes, or 0 when the stream holds no
	 * image the platform decodes.
	 */
	public int readImageSize() throws IOException {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		final byte[] temp = arrays.get(16 * 1024);
		try {
			options.inTempStorage = temp;
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			arrays.put(temp);
		}
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return 0;
		}
		return (int) Math.min(Integer.MAX_VALUE, 4L * options.outWidth * options.outHeight);
	}

	/**
	 * The EXIF orientation (1 to 8) of a JPEG or TIFF image, or -1 when the stream has none.
	 */
	public int readOrientation() throws IOException {
		final int b0 = in.read();
		final int b1 = in.read();
		if (b0 == 0xFF && b1 == 0xD8) {
			return readJpegOrientation();
		}
		if ((b0 == 'I' && b1 == 'I') || (b0 == 'M' && b1 == 'M')) {
			final byte[] buf = arrays.get(TIFF_HEADER_LIMIT);
			try {
				buf[0] = (byte) b0;
				buf[1] = (byte) b1;
				final int length = 2 + readUpTo(buf, 2, TIFF_HEADER_LIMIT - 2);
				return findOrientation(buf, 0, length);
			} finally {
				arrays.put(buf);
			}
		}
		return -1;
	}

	private int readJpegOrientation() throws IOException {
		while (true) {
			int marker = in.read();
			if (marker != 0xFF) {
				return -1;
			}
			// fill bytes may stand before the marker code
			while (marker == 0xFF) {
				marker = in.read();
			}
			// start of scan, end of image or a broken stream: no EXIF segment before the pixels
			if (marker < 0 || marker == 0xDA || marker == 0xD9) {
				return -1;
			}
			final int hi = in.read();
			final int lo = in.read();
			if ((hi | lo) < 0) {
				return -1;
			}
			final int length = ((hi << 8) | lo) - 2;
			if (length < 0) {
				return -1;
			}
			if (marker == 0xE1 && length > 6) {
				final byte[] buf = arrays.get(length);
				try {
					if (readUpTo(buf, 0, length) != length) {
						return -1;
					}
					if (buf[0] == 'E' && buf[1] == 'x' && buf[2] == 'i' && buf[3] == 'f' && buf[4] == 0 && buf[5] == 0) {
						return findOrientation(buf, 6, length);
					}
				} finally {
					arrays.put(buf);
				}
			} else {
				skipFully(length);
			}
		}
	}

	/**
	 * Looks up tag 0x0112 in the first image directory of the TIFF structure at buf[start..end).
	 */
	static int findOrientation(byte[] buf, int start, int end) {
		if (end - start < 8) {
			return -1;
		}
		final boolean le = buf[start] == 'I';
		if (u16(buf, start + 2, le) != 42) {
			return -1;
		}
		final long ifd = start + u32(buf, start + 4, le);
		if (ifd + 2 > end) {
			return -1;
		}
		final int count = u16(buf, (int) ifd, le);
		for (int i = 0; i < count; i++) {
			final int entry = (int) ifd + 2 + 12 * i;
			if (entry + 12 > end) {
				break;
			}
			if (u16(buf, entry, le) == 0x0112) {
				final int value = u16(buf, entry + 8, le);
				return value >= 1 && value <= 8 ? value : -1;
			}
		}
		return -1;
	}

	static int u16(byte[] buf, int pos, boolean le) {
		final int a = buf[pos] & 0xFF;
		final int b = buf[pos + 1] & 0xFF;
		return le ? (b << 8) | a : (a << 8) | b;
	}

	static long u32(byte[] buf, int pos, boolean le) {
		final long a = u16(buf, pos, le);
		final long b = u16(buf, pos + 2, le);
		return le ? (b << 16) | a : (a << 16) | b;
	}

	private int readUpTo(byte[] buf, int off, int len) throws IOException {
		int total = 0;
		while (total < len) {
			final int n = in.read(buf, off + total, len - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		return total;
	}

	private void skipFully(long n) throws IOException {
		while (n > 0) {
			final long skipped = in.skip(n);
			if (skipped <= 0) {
				if (in.read() < 0) {
					throw new EOFException();
				}
				n--;
			} else {
				n -= skipped;
			}
		}
	}
}
