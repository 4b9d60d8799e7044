/*
 * Reads from `in` into `b` from index `off` until index `len` is reached or the stream ends,
 * returning the index reached; `off` 2, `len` 10 and reads of 3 then 5 give 10.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;

public final class ByteStreams {
	public static int readFully(InputStream in, final byte[] b, int off, final int len) throws IOException {
		int total = off;
		int result = off;
		while (result != -1 && total < len) {
			byte[] buf = new byte[len - total];
			if ((result = in.read(buf, 0, buf.length)) != -1) {
				System.arraycopy(buf, 0, b, total, result);
				total += result;
			}
		}
		return total;
	}
}
