package zip.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * The content of one archive entry. Unless crc is negative, reaching its end checks the CRC-32 of
 * what was read against it and throws on a mismatch (a damaged entry, or a wrong ZipCrypto
 * password that passed the one-byte check).
 */
public final class EntryStream extends InputStream {
	private final InputStream in;
	private final Closeable source;
	private final long crc;
	private final CRC32 actual = new CRC32();
	private boolean checked;

	public EntryStream(InputStream in, long crc, Closeable source) {
		this.in = in;
		this.crc = crc;
		this.source = source;
	}

	@Override
	public int read() throws IOException {
		final byte[] b = new byte[1];
		return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		final int n = in.read(b, off, len);
		if (n > 0) {
			actual.update(b, off, n);
		} else if (n == -1 && !checked) {
			checked = true;
			if (crc >= 0 && actual.getValue() != crc) {
				throw new IOException("CRC error");
			}
		}
		return n;
	}

	@Override
	public void close() throws IOException {
		try {
			in.close();
		} finally {
			source.close();
		}
	}
}
