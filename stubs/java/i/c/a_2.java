// Stand-in for the TGA reader the app bundles under the obfuscated name i.c.a: decodes a Truevision
// TGA file (colour-mapped, true-colour or grey, plain or run-length encoded) to a bitmap.
package i.c;

import android.graphics.Bitmap;

public final class a_2 {

	private a_2() {
	}

	/** decode(bytes): the picture, or null when the bytes are no TGA this reads. */
	public static Bitmap a(byte[] data) {
		if (data == null || data.length < 18) {
			return null;
		}
		final int idLength = data[0] & 0xFF;
		final int mapType = data[1] & 0xFF;
		final int type = data[2] & 0xFF;
		final int mapFirst = u16(data, 3);
		final int mapLength = u16(data, 5);
		final int mapDepth = data[7] & 0xFF;
		final int width = u16(data, 12);
		final int height = u16(data, 14);
		final int depth = data[16] & 0xFF;
		final int descriptor = data[17] & 0xFF;
		final int base = type & 7;
		final boolean rle = (type & 8) != 0;
		if (width == 0 || height == 0 || (base != 1 && base != 2 && base != 3) || (depth != 8 && depth != 15
				&& depth != 16 && depth != 24 && depth != 32)) {
			return null;
		}
		final boolean alpha = (descriptor & 0x0F) > 0;
		int pos = 18 + idLength;
		int[] map = null;
		if (mapType == 1) {
			final int entrySize = (mapDepth + 7) / 8;
			map = new int[mapFirst + mapLength];
			for (int i = 0; i < mapLength; i++, pos += entrySize) {
				map[mapFirst + i] = color(data, pos, mapDepth, alpha);
			}
		}
		if (base == 1 && map == null) {
			return null;
		}
		final int bytes = (depth + 7) / 8;
		final int[] pixels = new int[width * height];
		int count = 0;
		while (count < pixels.length && pos < data.length) {
			int run = 1;
			boolean repeat = false;
			if (rle) {
				final int header = data[pos++] & 0xFF;
				run = (header & 0x7F) + 1;
				repeat = (header & 0x80) != 0;
			}
			for (int i = 0; i < run && count < pixels.length; i++) {
				if (pos + bytes > data.length) {
					break;
				}
				final int argb;
				if (base == 1) {
					final int index = depth == 8 ? data[pos] & 0xFF : u16(data, pos);
					argb = index < map.length ? map[index] : 0xFF000000;
				} else if (base == 3) {
					final int grey = data[pos] & 0xFF;
					argb = 0xFF000000 | (grey << 16) | (grey << 8) | grey;
				} else {
					argb = color(data, pos, depth, alpha);
				}
				pixels[count++] = argb;
				if (!repeat) {
					pos += bytes;
				}
			}
			if (repeat) {
				pos += bytes;
			}
		}
		// rows are stored bottom-up unless bit 5 says top-down; bit 4 stores columns right to left
		final boolean topDown = (descriptor & 0x20) != 0;
		final boolean rightToLeft = (descriptor & 0x10) != 0;
		final int[] ordered = new int[pixels.length];
		for (int y = 0; y < height; y++) {
			final int row = topDown ? y : height - 1 - y;
			for (int x = 0; x < width; x++) {
				ordered[row * width + (rightToLeft ? width - 1 - x : x)] = pixels[y * width + x];
			}
		}
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(ordered, 0, width, 0, 0, width, height);
		return bitmap;
	}

	private static int color(byte[] data, int pos, int depth, boolean alpha) {
		if (depth == 15 || depth == 16) {
			final int v = u16(data, pos);
			final int r = ((v >> 10) & 0x1F) * 255 / 31;
			final int g = ((v >> 5) & 0x1F) * 255 / 31;
			final int b = (v & 0x1F) * 255 / 31;
			final int a = depth == 16 && alpha && (v & 0x8000) == 0 ? 0 : 0xFF;
			return (a << 24) | (r << 16) | (g << 8) | b;
		}
		if (depth == 8) {
			final int grey = data[pos] & 0xFF;
			return 0xFF000000 | (grey << 16) | (grey << 8) | grey;
		}
		final int b = data[pos] & 0xFF;
		final int g = data[pos + 1] & 0xFF;
		final int r = data[pos + 2] & 0xFF;
		final int a = depth == 32 && alpha ? data[pos + 3] & 0xFF : 0xFF;
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	private static int u16(byte[] data, int pos) {
		return (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8);
	}
}
