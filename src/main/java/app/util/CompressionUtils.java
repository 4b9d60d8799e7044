package app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * zlib (deflate) compression of byte arrays, used for the compressed strings of CommonUtils.
 */
public final class CompressionUtils {

	/**
	 * Writes the compressed input to out, which stays open.
	 */
	public static void compress(byte[] input, OutputStream out) throws IOException {
		DeflaterOutputStream deflater = new DeflaterOutputStream(out);
		deflater.write(input);
		deflater.finish();
		deflater.flush();
	}

	public static byte[] decompress(byte[] compressed) throws IOException {
		InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(compressed));
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream(compressed.length * 2);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
