package encfs;

import app.util.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

/**
 * The plain content of an EncFS file: its header (the file's IV, when the volume has per-file
 * IVs) is read first, then each block is decrypted (full blocks with CBC, the last short one with
 * the stream cipher) and its checksum bytes are checked and dropped.
 */
public final class EncFsInputStream extends InputStream {
	private final EncFsSession session;
	private final InputStream in;
	private final String path;
	private final byte[] block;
	private int pos, limit;
	private long blockNumber, fileIv;
	private boolean started, eof;

	/**
	 * @param path the file's plain path below the volume
	 */
	public EncFsInputStream(EncFsSession session, InputStream in, String path) {
		this.session = session;
		this.in = in;
		this.path = path;
		this.block = new byte[session.settings.blockSize];
	}

	private boolean nextBlock() throws IOException {
		try {
			if (!started) {
				started = true;
				if (session.settings.perFileIv) {
					final byte[] header = new byte[EncFsSession.HEADER_SIZE];
					final int n = ByteStreams.readFully(in, header, 0, header.length);
					if (n == 0) {
						return false;
					}
					if (n < header.length) {
						throw new IOException("EncFS file header cut short");
					}
					final long[] external = session.settings.externalIvChaining ? EncFsNames.chain(session, path) : null;
					session.streamDecode(header, 0, header.length, external != null ? external[0] : 0);
					for (byte b : header) {
						fileIv = fileIv << 8 | (b & 0xff);
					}
				}
			}
			final int n = ByteStreams.readFully(in, block, 0, block.length);
			if (n == 0) {
				return false;
			}
			final long seed = blockNumber++ ^ fileIv;
			if (session.settings.allowHoles && isZero(block, n)) {
				// A hole in a sparse file reads as zeros.
			} else if (n == block.length) {
				session.blockDecode(block, 0, n, seed);
			} else {
				session.streamDecode(block, 0, n, seed);
			}
			final int header = session.macHeader();
			if (session.settings.blockMacBytes > 0 && n > header && !isZero(block, n)) {
				long mac = session.mac64(block, session.settings.blockMacBytes, n - session.settings.blockMacBytes, null);
				for (int i = 0; i < session.settings.blockMacBytes; i++, mac >>>= 8) {
					if ((byte) mac != block[i]) {
						throw new IOException("EncFS block checksum mismatch in " + path);
					}
				}
			}
			pos = Math.min(header, n);
			limit = n;
			return true;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static boolean isZero(byte[] b, int n) {
		for (int i = 0; i < n; i++) {
			if (b[i] != 0) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int read() throws IOException {
		final byte[] b = new byte[1];
		return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		while (pos >= limit) {
			if (eof || !nextBlock()) {
				eof = true;
				return -1;
			}
		}
		final int n = Math.min(len, limit - pos);
		System.arraycopy(block, pos, b, off, n);
		pos += n;
		return n;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
