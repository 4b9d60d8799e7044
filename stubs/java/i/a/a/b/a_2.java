// Stand-in for the ICO reader the app bundles under the obfuscated name i.a.a.b.a: reads every
// picture of a Windows icon (.ico/.cur) file, stored as PNG or as a device-independent bitmap with
// its transparency mask.
package i.a.a.b;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class a_2 {

	private a_2() {
	}

	/** read(stream): the icon's pictures in file order; one that cannot be read is left out. */
	public static List<Bitmap> a(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buf = new byte[16 * 1024];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		final byte[] data = out.toByteArray();
		if (data.length < 6 || u16(data, 0) != 0 || (u16(data, 2) != 1 && u16(data, 2) != 2)) {
			throw new IOException("Not an icon file");
		}
		final int count = u16(data, 4);
		final List<Bitmap> icons = new ArrayList<Bitmap>(count);
		for (int i = 0; i < count; i++) {
			final int entry = 6 + 16 * i;
			if (entry + 16 > data.length) {
				break;
			}
			final int size = (int) u32(data, entry + 8);
			final int offset = (int) u32(data, entry + 12);
			if (offset < 0 || size <= 0 || offset + size > data.length) {
				continue;
			}
			Bitmap bitmap;
			if (size > 8 && (data[offset] & 0xFF) == 0x89 && data[offset + 1] == 'P' && data[offset + 2] == 'N' && data[offset + 3] == 'G') {
				bitmap = BitmapFactory.decodeByteArray(data, offset, size);
			} else {
				bitmap = readDib(data, offset, offset + size);
			}
			if (bitmap != null) {
				icons.add(bitmap);
			}
		}
		return icons;
	}

	/** A DIB of 1, 4, 8, 16, 24 or 32 bits; its height counts the AND mask below the colours. */
	private static Bitmap readDib(byte[] data, int pos, int end) {
		if (pos + 40 > end) {
			return null;
		}
		final int headerSize = (int) u32(data, pos);
		final int width = (int) u32(data, pos + 4);
		final int height = ((int) u32(data, pos + 8)) / 2;
		final int bits = u16(data, pos + 14);
		final int compression = (int) u32(data, pos + 16);
		int colors = (int) u32(data, pos + 32);
		if (width <= 0 || height <= 0 || compression != 0 || (bits != 1 && bits != 4 && bits != 8 && bits != 16
				&& bits != 24 && bits != 32)) {
			return null;
		}
		if (colors == 0 && bits <= 8) {
			colors = 1 << bits;
		}
		final int paletteStart = pos + headerSize;
		final int pixelStart = paletteStart + (bits <= 8 ? colors * 4 : 0);
		final int rowBytes = ((width * bits + 31) / 32) * 4;
		final int maskStart = pixelStart + rowBytes * height;
		final int maskRowBytes = ((width + 31) / 32) * 4;
		if (pixelStart > end || maskStart > end) {
			return null;
		}
		final boolean hasMask = maskStart + maskRowBytes * height <= end;
		final int[] pixels = new int[width * height];
		boolean anyAlpha = false;
		for (int y = 0; y < height; y++) {
			final int row = pixelStart + (height - 1 - y) * rowBytes;
			for (int x = 0; x < width; x++) {
				int argb;
				switch (bits) {
				case 32:
					argb = ((data[row + 4 * x + 3] & 0xFF) << 24) | rgb(data, row + 4 * x);
					anyAlpha |= (argb >>> 24) != 0;
					break;
				case 24:
					argb = 0xFF000000 | rgb(data, row + 3 * x);
					break;
				case 16: {
					final int v = u16(data, row + 2 * x);
					argb = 0xFF000000 | ((((v >> 10) & 0x1F) * 255 / 31) << 16) | ((((v >> 5) & 0x1F) * 255 / 31) << 8)
							| ((v & 0x1F) * 255 / 31);
					break;
				}
				default: {
					final int bit = x * bits;
					final int index = ((data[row + (bit >> 3)] & 0xFF) >> (8 - bits - (bit & 7))) & ((1 << bits) - 1);
					argb = index < colors && paletteStart + 4 * index + 3 <= end ? 0xFF000000 | rgb(data, paletteStart + 4 * index) : 0xFF000000;
					break;
				}
				}
				pixels[y * width + x] = argb;
			}
		}
		// Pictures without their own alpha take their transparency from the AND mask.
		if (!anyAlpha && hasMask) {
			for (int y = 0; y < height; y++) {
				final int row = maskStart + (height - 1 - y) * maskRowBytes;
				for (int x = 0; x < width; x++) {
					if (((data[row + (x >> 3)] >> (7 - (x & 7))) & 1) != 0) {
						pixels[y * width + x] = 0;
					} else if (bits == 32) {
						pixels[y * width + x] |= 0xFF000000;
					}
				}
			}
		} else if (!anyAlpha && bits == 32) {
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] |= 0xFF000000;
			}
		}
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	private static int rgb(byte[] data, int pos) {
		return ((data[pos + 2] & 0xFF) << 16) | ((data[pos + 1] & 0xFF) << 8) | (data[pos] & 0xFF);
	}

	private static int u16(byte[] data, int pos) {
		return (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8);
	}

	private static long u32(byte[] data, int pos) {
		return (u16(data, pos) | ((long) u16(data, pos + 2) << 16));
	}
}
