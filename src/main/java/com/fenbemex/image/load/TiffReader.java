package com.fenbemex.image.load;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Decodes the first picture of a baseline TIFF file, which the platform decoder does not read:
 * strips or tiles, stored plain, PackBits, LZW or Deflate compressed (with or without horizontal
 * prediction), as bilevel, grey, palette, RGB or CMYK samples of 1, 4, 8 or 16 bits, interleaved.
 * JPEG-compressed and planar files are not read.
 */
final class TiffReader {
	private static final int NONE = 1, LZW = 5, DEFLATE = 8, DEFLATE_OLD = 32946, PACKBITS = 32773;

	final int width;
	final int height;
	/** EXIF orientation (1 to 8), or -1 when the file gives none. */
	final int orientation;

	private final byte[] data;
	private final boolean le;
	private int bits = 1, samples = 1, compression = NONE, photometric = 1, predictor = 1, planar = 1;
	private int alphaType;
	private int blockWidth, blockHeight;
	private long[] offsets, counts;
	private int[] colorMap;

	/** Whether the stream starts like a TIFF file; the stream is reset to where it was. */
	static boolean isTiff(InputStream in) throws IOException {
		in.mark(4);
		final int b0 = in.read(), b1 = in.read(), b2 = in.read(), b3 = in.read();
		in.reset();
		return (b0 == 'I' && b1 == 'I' && b2 == 42 && b3 == 0) || (b0 == 'M' && b1 == 'M' && b2 == 0 && b3 == 42);
	}

	/** Reads the whole stream and the first image directory. */
	TiffReader(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
		final byte[] buf = new byte[64 * 1024];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		data = out.toByteArray();
		if (data.length < 8) {
			throw new IOException("TIFF too short");
		}
		le = data[0] == 'I';
		final int ifd = (int) StreamDecoder.u32(data, 4, le);
		int w = 0, h = 0, rows = Integer.MAX_VALUE, tileWidth = 0, tileHeight = 0, exif = -1;
		final int count = ifd >= 8 && ifd + 2 <= data.length ? StreamDecoder.u16(data, ifd, le) : 0;
		for (int i = 0; i < count; i++) {
			final int entry = ifd + 2 + 12 * i;
			if (entry + 12 > data.length) {
				break;
			}
			final int tag = StreamDecoder.u16(data, entry, le);
			final long[] values = values(entry);
			if (values.length == 0) {
				continue;
			}
			switch (tag) {
			case 256: w = (int) values[0]; break;
			case 257: h = (int) values[0]; break;
			case 258: bits = (int) values[0]; break;
			case 259: compression = (int) values[0]; break;
			case 262: photometric = (int) values[0]; break;
			case 273: case 324: offsets = values; break;
			case 274: exif = (int) values[0]; break;
			case 277: samples = (int) values[0]; break;
			case 278: rows = (int) Math.min(Integer.MAX_VALUE, values[0]); break;
			case 279: case 325: counts = values; break;
			case 284: planar = (int) values[0]; break;
			case 317: predictor = (int) values[0]; break;
			case 320:
				colorMap = new int[values.length];
				for (int j = 0; j < values.length; j++) {
					colorMap[j] = (int) (values[j] >> 8);
				}
				break;
			case 322: tileWidth = (int) values[0]; break;
			case 323: tileHeight = (int) values[0]; break;
			case 338: alphaType = (int) values[0]; break;
			default: break;
			}
		}
		width = w;
		height = h;
		orientation = exif >= 1 && exif <= 8 ? exif : -1;
		blockWidth = tileWidth > 0 ? tileWidth : w;
		blockHeight = tileHeight > 0 ? tileHeight : Math.min(rows, h);
	}

	/** The values of a SHORT or LONG entry (BYTE for the others), inline or at their offset. */
	private long[] values(int entry) {
		final int type = StreamDecoder.u16(data, entry + 2, le);
		final long count = StreamDecoder.u32(data, entry + 4, le);
		final int size = type == 3 ? 2 : type == 4 ? 4 : 1;
		if (count <= 0 || count > data.length) {
			return new long[0];
		}
		int pos = count * size <= 4 ? entry + 8 : (int) StreamDecoder.u32(data, entry + 8, le);
		if (pos < 0 || pos + count * size > data.length) {
			return new long[0];
		}
		final long[] values = new long[(int) count];
		for (int i = 0; i < count; i++, pos += size) {
			values[i] = size == 2 ? StreamDecoder.u16(data, pos, le) : size == 4 ? StreamDecoder.u32(data, pos, le) : data[pos] & 0xFF;
		}
		return values;
	}

	/**
	 * Every sampleSize-th pixel of every sampleSize-th row, as an ARGB_8888 bitmap, or null for a
	 * file this reader does not handle.
	 */
	Bitmap decode(int sampleSize) throws IOException {
		if (width <= 0 || height <= 0 || offsets == null || counts == null || planar != 1 || blockWidth <= 0
				|| blockHeight <= 0 || (bits != 1 && bits != 4 && bits != 8 && bits != 16)
				|| (compression != NONE && compression != LZW && compression != DEFLATE && compression != DEFLATE_OLD
						&& compression != PACKBITS)
				|| (photometric > 3 && photometric != 5) || (photometric == 3 && colorMap == null)) {
			return null;
		}
		final int outWidth = (width + sampleSize - 1) / sampleSize;
		final int outHeight = (height + sampleSize - 1) / sampleSize;
		final int[] pixels = new int[outWidth * outHeight];
		final int rowBytes = (blockWidth * samples * bits + 7) / 8;
		final int blocksAcross = (width + blockWidth - 1) / blockWidth;
		final byte[] block = new byte[rowBytes * blockHeight];
		final int[] sample = new int[samples];
		for (int b = 0; b < offsets.length && b < counts.length; b++) {
			final int x0 = (b % blocksAcross) * blockWidth;
			final int y0 = (b / blocksAcross) * blockHeight;
			if (y0 >= height) {
				break;
			}
			final int offset = (int) offsets[b];
			final int length = (int) Math.min(counts[b], data.length - (long) offset);
			if (offset < 0 || length <= 0) {
				continue;
			}
			java.util.Arrays.fill(block, (byte) 0);
			expand(offset, length, block);
			for (int y = 0; y < blockHeight; y++) {
				final int gy = y0 + y;
				if (gy >= height) {
					break;
				}
				if (predictor == 2) {
					undoPrediction(block, y * rowBytes);
				}
				if (gy % sampleSize != 0) {
					continue;
				}
				for (int x = 0; x < blockWidth; x++) {
					final int gx = x0 + x;
					if (gx >= width) {
						break;
					}
					if (gx % sampleSize != 0) {
						continue;
					}
					for (int s = 0; s < samples; s++) {
						sample[s] = sampleAt(block, y * rowBytes, x * samples + s);
					}
					pixels[(gy / sampleSize) * outWidth + gx / sampleSize] = toArgb(sample);
				}
			}
		}
		final Bitmap bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, outWidth, 0, 0, outWidth, outHeight);
		return bitmap;
	}

	/** The index-th sample of a row, for palettes as stored, otherwise scaled to 0..255. */
	private int sampleAt(byte[] block, int row, int index) {
		switch (bits) {
		case 1: {
			final int bit = (block[row + (index >> 3)] >> (7 - (index & 7))) & 1;
			return photometric == 3 ? bit : bit * 255;
		}
		case 4: {
			final int nibble = (block[row + (index >> 1)] >> ((index & 1) == 0 ? 4 : 0)) & 0xF;
			return photometric == 3 ? nibble : nibble * 17;
		}
		case 16:
			return photometric == 3 ? StreamDecoder.u16(block, row + index * 2, le) : block[row + index * 2 + (le ? 1 : 0)] & 0xFF;
		default:
			return block[row + index] & 0xFF;
		}
	}

	private int toArgb(int[] s) {
		int a = 255, r, g, b;
		switch (photometric) {
		case 0:
		case 1: {
			final int grey = photometric == 0 ? 255 - s[0] : s[0];
			r = g = b = grey;
			if (samples > 1) {
				a = s[1];
			}
			break;
		}
		case 3: {
			final int n = colorMap.length / 3;
			final int i = Math.min(s[0], n - 1);
			r = colorMap[i];
			g = colorMap[n + i];
			b = colorMap[2 * n + i];
			break;
		}
		case 5: {
			final int k = samples > 3 ? s[3] : 0;
			r = (255 - s[0]) * (255 - k) / 255;
			g = (255 - (samples > 1 ? s[1] : 0)) * (255 - k) / 255;
			b = (255 - (samples > 2 ? s[2] : 0)) * (255 - k) / 255;
			break;
		}
		default:
			r = s[0];
			g = samples > 2 ? s[1] : s[0];
			b = samples > 2 ? s[2] : s[0];
			if (samples > 3) {
				a = s[3];
			}
			break;
		}
		// associated alpha: the colours were multiplied by it
		if (alphaType == 1 && a > 0 && a < 255) {
			r = Math.min(255, r * 255 / a);
			g = Math.min(255, g * 255 / a);
			b = Math.min(255, b * 255 / a);
		}
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	/** Horizontal differencing: each sample was stored as its difference to the one on its left. */
	private void undoPrediction(byte[] block, int row) {
		final int count = blockWidth * samples;
		if (bits == 8) {
			for (int i = samples; i < count; i++) {
				block[row + i] += block[row + i - samples];
			}
		} else if (bits == 16) {
			for (int i = samples; i < count; i++) {
				final int value = StreamDecoder.u16(block, row + 2 * i, le) + StreamDecoder.u16(block, row + 2 * (i - samples), le);
				block[row + 2 * i + (le ? 0 : 1)] = (byte) value;
				block[row + 2 * i + (le ? 1 : 0)] = (byte) (value >> 8);
			}
		}
	}

	private void expand(int offset, int length, byte[] out) throws IOException {
		switch (compression) {
		case PACKBITS: {
			int ip = offset, op = 0;
			final int end = offset + length;
			while (ip < end && op < out.length) {
				final int n = data[ip++];
				if (n >= 0) {
					final int run = Math.min(n + 1, Math.min(end - ip, out.length - op));
					System.arraycopy(data, ip, out, op, run);
					ip += n + 1;
					op += run;
				} else if (n != -128 && ip < end) {
					final byte value = data[ip++];
					for (int i = 0; i < 1 - n && op < out.length; i++) {
						out[op++] = value;
					}
				}
			}
			break;
		}
		case LZW:
			expandLzw(offset, length, out);
			break;
		case DEFLATE:
		case DEFLATE_OLD: {
			final Inflater inflater = new Inflater();
			try {
				inflater.setInput(data, offset, length);
				int op = 0;
				while (op < out.length && !inflater.finished()) {
					final int n = inflater.inflate(out, op, out.length - op);
					if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
						break;
					}
					op += n;
				}
			} catch (DataFormatException e) {
				throw new IOException(e);
			} finally {
				inflater.end();
			}
			break;
		}
		default:
			System.arraycopy(data, offset, out, 0, Math.min(length, out.length));
			break;
		}
	}

	/** TIFF LZW: MSB-first codes of 9 to 12 bits, widened one code early; 256 clears, 257 ends. */
	private void expandLzw(int offset, int length, byte[] out) {
		final byte[][] table = new byte[4096][];
		for (int i = 0; i < 256; i++) {
			table[i] = new byte[] { (byte) i };
		}
		final long end = (long) (offset + length) * 8;
		long bitPos = (long) offset * 8;
		int codeLength = 9, next = 258, op = 0;
		byte[] previous = null;
		while (op < out.length && bitPos + codeLength <= end) {
			int code = 0;
			for (int i = 0; i < codeLength; i++, bitPos++) {
				code = (code << 1) | ((data[(int) (bitPos >> 3)] >> (7 - (int) (bitPos & 7))) & 1);
			}
			if (code == 257) {
				break;
			}
			if (code == 256) {
				codeLength = 9;
				next = 258;
				previous = null;
				continue;
			}
			byte[] entry;
			if (code < next && table[code] != null) {
				entry = table[code];
			} else if (previous != null) {
				entry = new byte[previous.length + 1];
				System.arraycopy(previous, 0, entry, 0, previous.length);
				entry[previous.length] = previous[0];
			} else {
				break;
			}
			final int n = Math.min(entry.length, out.length - op);
			System.arraycopy(entry, 0, out, op, n);
			op += n;
			if (previous != null && next < 4096) {
				final byte[] added = new byte[previous.length + 1];
				System.arraycopy(previous, 0, added, 0, previous.length);
				added[previous.length] = entry[0];
				table[next++] = added;
			}
			previous = entry;
			if (next >= 511 && codeLength == 9 || next >= 1023 && codeLength == 10 || next >= 2047 && codeLength == 11) {
				codeLength++;
			}
		}
	}
}
