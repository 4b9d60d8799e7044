// Stand-in for the support library's ExifInterface (obfuscated as android.a.b.a): reads and writes
// the EXIF tags of an image stream through android.media.ExifInterface, and estimates the JPEG
// quality from the image's quantization table.
package android.a.b;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class a_2 {

	/** The standard JPEG luminance quantization table at quality 50, in zigzag order. */
	private static final int[] STD_LUMINANCE = { 16, 11, 12, 14, 12, 10, 16, 14, 13, 14, 18, 17, 16, 19, 24, 40, 26, 24,
			22, 22, 24, 49, 35, 37, 29, 40, 58, 51, 61, 60, 57, 51, 56, 55, 64, 72, 92, 78, 64, 68, 87, 69, 55, 56, 80,
			109, 81, 87, 95, 98, 103, 104, 103, 62, 77, 113, 121, 112, 100, 120, 92, 101, 103, 99 };

	/** How far into the stream the quantization table is looked for. */
	private static final int SCAN_LIMIT = 512 * 1024;

	private static String[] tagNames;

	private final ExifInterface exif;

	/** hasThumbnail */
	public final boolean i;

	/** The estimated JPEG quality (1 to 100), or 0 when the stream is no baseline JPEG. */
	public final int j;

	/**
	 * Reads the tags of a whole image (JPEG, PNG, WebP, HEIF or a camera raw format). The thumbnail
	 * flag says whether the caller will ask for the embedded thumbnail; it is always read.
	 */
	public a_2(InputStream in, boolean thumbnail) throws IOException {
		BufferedInputStream bis = new BufferedInputStream(in, 64 * 1024);
		bis.mark(SCAN_LIMIT + 1024);
		int quality = estimateQuality(bis);
		bis.reset();
		exif = new ExifInterface(bis);
		i = exif.hasThumbnail();
		j = quality;
	}

	/** getAttribute(tag) */
	public String a(String tag) {
		return exif.getAttribute(tag);
	}

	/** getAttributeInt(tag, defaultValue) */
	public int a(String tag, int defaultValue) {
		return exif.getAttributeInt(tag, defaultValue);
	}

	/** getAttributeDouble(tag): rationals such as "7/1" are divided out, a missing tag gives 0. */
	public double b(String tag) {
		return exif.getAttributeDouble(tag, 0);
	}

	/** setAttribute(tag, value); a null value removes the tag. */
	public void a(String tag, String value) {
		exif.setAttribute(tag, value);
	}

	/** getRotationDegrees: how far the Orientation tag turns the image clockwise, 0, 90, 180 or 270. */
	public int a() {
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
		case ExifInterface.ORIENTATION_TRANSVERSE:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
		case ExifInterface.ORIENTATION_TRANSPOSE:
			return 270;
		default:
			return 0;
		}
	}

	/** parseDateTime: an EXIF date as "2017:05:31 14:02:09", in ms in the local time zone, or -1. */
	public long c(String dateTime) {
		if (dateTime == null) {
			return -1;
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
			Date date = format.parse(dateTime.trim(), new ParsePosition(0));
			return date != null ? date.getTime() : -1;
		} catch (IllegalArgumentException e) {
			return -1;
		}
	}

	/** getThumbnailBitmap */
	public Bitmap b() {
		return exif.getThumbnailBitmap();
	}

	/** getLatLong: {latitude, longitude}, or null without GPS tags. */
	public double[] c() {
		float[] latLong = new float[2];
		return exif.getLatLong(latLong) ? new double[] { latLong[0], latLong[1] } : null;
	}

	/**
	 * The names of the tags the reader knows, directory by directory as it reads them: the main
	 * image's TIFF, EXIF, GPS and interoperability tags, then the thumbnail's and the camera
	 * makers' own. A name that two directories share appears once for each.
	 */
	public static synchronized String[] d() {
		if (tagNames == null) {
			List<String> names = new ArrayList<String>();
			try {
				Field f = ExifInterface.class.getDeclaredField("EXIF_TAGS");
				f.setAccessible(true);
				for (Object group : (Object[]) f.get(null)) {
					Set<String> directory = new LinkedHashSet<String>();
					for (Object tag : (Object[]) group) {
						directory.add((String) tag.getClass().getField("name").get(tag));
					}
					names.addAll(directory);
				}
			} catch (ReflectiveOperationException e) {
				for (Field f : ExifInterface.class.getFields()) {
					if (f.getName().startsWith("TAG_") && f.getType() == String.class) {
						try {
							names.add((String) f.get(null));
						} catch (IllegalAccessException ignored) {
						}
					}
				}
			}
			tagNames = names.toArray(new String[0]);
		}
		return tagNames.clone();
	}

	/**
	 * Writes the image read from in to out, with this object's tags in place of the image's own.
	 */
	public void a(InputStream in, OutputStream out) throws IOException {
		File tmp = File.createTempFile("exif", ".img");
		try {
			copy(in, new FileOutputStream(tmp), true);
			ExifInterface target = new ExifInterface(tmp);
			for (String tag : new LinkedHashSet<String>(java.util.Arrays.asList(d()))) {
				String value = exif.getAttribute(tag);
				if (value != null || target.getAttribute(tag) != null) {
					target.setAttribute(tag, value);
				}
			}
			target.saveAttributes();
			copy(new FileInputStream(tmp), out, false);
		} finally {
			tmp.delete();
		}
	}

	private static void copy(InputStream in, OutputStream out, boolean closeOut) throws IOException {
		try {
			byte[] buf = new byte[64 * 1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			out.flush();
		} finally {
			if (closeOut) {
				out.close();
			} else {
				in.close();
			}
		}
	}

	/**
	 * Walks the JPEG segments up to the first luminance quantization table and compares it with
	 * the standard table, as libjpeg scales it: scale = 5000 / q below quality 50, 200 - 2q above.
	 */
	private static int estimateQuality(InputStream in) {
		try {
			return scanQuality(in);
		} catch (IOException e) {
			return 0;
		}
	}

	private static int scanQuality(InputStream in) throws IOException {
		int[] read = { 0 };
		if (next(in, read) != 0xFF || next(in, read) != 0xD8) {
			return 0;
		}
		while (read[0] < SCAN_LIMIT) {
			int b = next(in, read);
			if (b != 0xFF) {
				return 0;
			}
			int marker = next(in, read);
			while (marker == 0xFF) {
				marker = next(in, read);
			}
			if (marker < 0 || marker == 0xDA || marker == 0xD9) {
				return 0;
			}
			int length = (next(in, read) << 8 | next(in, read)) - 2;
			if (length < 0) {
				return 0;
			}
			if (marker != 0xDB) {
				while (length-- > 0 && read[0] < SCAN_LIMIT) {
					if (next(in, read) < 0) {
						return 0;
					}
				}
				continue;
			}
			while (length > 0) {
				int pq = next(in, read);
				boolean wide = (pq >> 4) != 0;
				long sum = 0;
				for (int k = 0; k < 64; k++) {
					sum += wide ? (next(in, read) << 8 | next(in, read)) : next(in, read);
				}
				if ((pq & 0x0F) == 0) {
					long std = 0;
					for (int v : STD_LUMINANCE) {
						std += v;
					}
					double scale = sum * 100.0 / std;
					int quality = (int) Math.round(scale <= 100 ? (200 - scale) / 2 : 5000 / scale);
					return Math.max(1, Math.min(100, quality));
				}
				length -= 1 + (wide ? 128 : 64);
			}
		}
		return 0;
	}

	private static int next(InputStream in, int[] read) throws IOException {
		read[0]++;
		int b = in.read();
		if (b < 0) {
			throw new IOException("Unexpected end of image");
		}
		return b;
	}
}
