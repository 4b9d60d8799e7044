package axml;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the app's binary XML (Android's compiled XML) detector: looks at the first chunk
 * header without consuming the stream, which must support mark and reset.
 */
public final class AxmlDetector {

	private AxmlDetector() {
	}

	/**
	 * Whether the stream starts with an XML chunk (type 3, header size 8) whose size is the file's
	 * size.
	 */
	public static boolean isBinaryXml(InputStream in, int size) throws IOException {
		if (!in.markSupported() || size < 8) {
			return false;
		}
		final byte[] b = new byte[8];
		in.mark(b.length);
		try {
			int n = 0;
			while (n < b.length) {
				final int r = in.read(b, n, b.length - n);
				if (r < 0) {
					return false;
				}
				n += r;
			}
		} finally {
			in.reset();
		}
		final int type = (b[0] & 0xff) | (b[1] & 0xff) << 8, headerSize = (b[2] & 0xff) | (b[3] & 0xff) << 8;
		final long chunkSize = (b[4] & 0xffL) | (b[5] & 0xffL) << 8 | (b[6] & 0xffL) << 16 | (b[7] & 0xffL) << 24;
		return type == 0x0003 && headerSize == 8 && chunkSize == size;
	}
}
