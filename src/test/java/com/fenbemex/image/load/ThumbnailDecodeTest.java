package com.fenbemex.image.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.fenbemex.image.load.pool.LruBitmapPool;
import com.fenbemex.image.load.pool.LruMemoryPool;
import com.fenbemex.image.loader.LoadResult;
import com.fenbemex.imaging.decode.DecodeMode;
import com.fenbemex.imaging.decode.DecodeOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** How pictures are sized, turned and cut for thumbnails, and which pooled bitmaps are reused. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailDecodeTest {

	private final LruMemoryPool bitmaps = new LruMemoryPool(8 * 1024 * 1024);
	private final ResourceLoader loader = new ResourceLoader(new ResourceDecoder(new DisplayMetrics(), bitmaps,
			new LruBitmapPool(1024 * 1024)));

	private Bitmap decode(byte[] data, boolean tiff, Integer orientation, int size, DecodeMode mode) throws IOException {
		final ThumbnailGenerator options = new ThumbnailGenerator().set(DecodeOptions.DECODE_MODE, mode);
		final LoadResult<Bitmap> result = loader.decode(tiff, new ByteArrayInputStream(data), orientation, size, size, options);
		return result != null ? result.get() : null;
	}

	private static byte[] encode(int width, int height, Bitmap.CompressFormat format) {
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, 90, out);
		return out.toByteArray();
	}

	/** The JPEG with an EXIF segment saying it is stored turned a quarter anticlockwise (orientation 6). */
	private static byte[] withOrientation6(byte[] jpeg) {
		final ByteBuffer app1 = ByteBuffer.allocate(36).order(ByteOrder.BIG_ENDIAN);
		app1.put((byte) 0xFF).put((byte) 0xE1).putShort((short) 34).put("Exif\0\0MM".getBytes()).putShort((short) 42)
				.putInt(8).putShort((short) 1).putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) 6)
				.putShort((short) 0).putInt(0);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(jpeg, 0, 2);
		out.write(app1.array(), 0, 36);
		out.write(jpeg, 2, jpeg.length - 2);
		return out.toByteArray();
	}

	/** A 3x2 RGB TIFF: red, green, blue over white, black, grey; PackBits-packed or stored plain. */
	private static byte[] tiff(boolean packBits) {
		final byte[] pixels = { (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, (byte) 255, (byte) 255, (byte) 255, 0, 0,
				0, (byte) 128, (byte) 128, (byte) 128 };
		final ByteBuffer b = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
		final int[][] entries = { { 256, 3, 3 }, { 257, 3, 2 }, { 258, 3, 8 }, { 259, 3, packBits ? 32773 : 1 }, { 262, 3, 2 },
				{ 273, 4, 122 }, { 277, 3, 3 }, { 278, 3, 2 }, { 279, 4, packBits ? 19 : 18 } };
		b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) entries.length);
		for (int[] e : entries) {
			b.putShort((short) e[0]).putShort((short) e[1]).putInt(1);
			if (e[1] == 3) {
				b.putShort((short) e[2]).putShort((short) 0);
			} else {
				b.putInt(e[2]);
			}
		}
		b.putInt(0);
		if (packBits) {
			b.put((byte) 17); // a literal run of 18 bytes
		}
		b.put(pixels);
		final byte[] out = new byte[b.position()];
		System.arraycopy(b.array(), 0, out, 0, out.length);
		return out;
	}

	@Test
	public void picturesAreFittedTurnedAndCut() throws IOException {
		final byte[] png = encode(400, 200, Bitmap.CompressFormat.PNG);
		Bitmap b = decode(png, false, null, 100, DecodeMode.DEFAULT);
		assertEquals(200, b.getWidth()); // the shorter side shrinks to the requested size
		assertEquals(100, b.getHeight());
		b = decode(png, false, null, 100, DecodeMode.FIT);
		assertEquals(100, b.getWidth()); // the whole picture fits inside
		assertEquals(50, b.getHeight());
		b = decode(png, false, null, 100, DecodeMode.CENTER_CROP);
		assertEquals(100, b.getWidth()); // covered, then cut to the size
		assertEquals(100, b.getHeight());
		assertEquals(Color.RED, b.getPixel(50, 50));
		b = decode(png, false, null, 1000, DecodeMode.DEFAULT);
		assertEquals(400, b.getWidth()); // never enlarged
		b = decode(png, false, null, DecodeOptions.SIZE_ORIGINAL, DecodeMode.ORIGINAL);
		assertEquals(400, b.getWidth());

		// EXIF orientation 6 turns the stored 400x200 upright to 200x400 before it is fitted; an
		// orientation handed in replaces the file's.
		final byte[] jpeg = withOrientation6(encode(400, 200, Bitmap.CompressFormat.JPEG));
		b = decode(jpeg, false, null, 100, DecodeMode.DEFAULT);
		assertEquals(100, b.getWidth());
		assertEquals(200, b.getHeight());
		b = decode(jpeg, false, 1, 100, DecodeMode.DEFAULT);
		assertEquals(200, b.getWidth());
		assertEquals(100, b.getHeight());

		// TIFF, which the platform does not read, plain and PackBits-packed
		for (boolean packBits : new boolean[] { false, true }) {
			b = decode(tiff(packBits), true, null, DecodeOptions.SIZE_ORIGINAL, DecodeMode.ORIGINAL);
			assertEquals(3, b.getWidth());
			assertEquals(2, b.getHeight());
			assertEquals(Color.RED, b.getPixel(0, 0));
			assertEquals(Color.BLUE, b.getPixel(2, 0));
			assertEquals(Color.WHITE, b.getPixel(0, 1));
			assertEquals(Color.rgb(128, 128, 128), b.getPixel(2, 1));
		}
		// the TIFF flag on other bytes still decodes them; bytes that are no picture give null
		assertEquals(200, decode(png, true, null, 100, DecodeMode.DEFAULT).getWidth());
		assertNull(decode("no picture".getBytes(), false, null, 100, DecodeMode.DEFAULT));
	}

	@Test
	public void poolKeepsNewestBitmapsAndHandsOutOnlyFittingOnes() {
		final int size = 100 * 100 * 4;
		final LruMemoryPool pool = new LruMemoryPool(2 * size);
		final Bitmap oldest = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		final Bitmap middle = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		final Bitmap newest = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		pool.put(oldest);
		pool.put(middle);
		pool.put(newest);
		assertTrue(oldest.isRecycled()); // over the size, the one released longest ago goes
		assertFalse(middle.isRecycled());

		assertNull(pool.get(100, 100, Bitmap.Config.RGB_565)); // another config
		assertNull(pool.get(10, 10, Bitmap.Config.ARGB_8888)); // more than 8 times too large
		assertSame(middle, pool.get(100, 100, Bitmap.Config.ARGB_8888));
		assertNull(pool.get(100, 101, Bitmap.Config.ARGB_8888)); // too small

		final Bitmap immutable = Bitmap.createBitmap(new int[4], 2, 2, Bitmap.Config.ARGB_8888);
		pool.put(immutable);
		assertTrue(immutable.isRecycled()); // nothing can be decoded into it

		pool.trimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
		assertTrue(newest.isRecycled());
		assertNull(pool.get(100, 100, Bitmap.Config.ARGB_8888));
	}
}
