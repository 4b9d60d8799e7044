package encfs;

import app.util.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * The EncFS file content of a plain stream, to be written to the volume: a header with a new
 * random file IV (when the volume has per-file IVs), then the blocks, each with its checksum
 * bytes and encrypted (full blocks with CBC, the last short one with the stream cipher). An
 * empty stream gives an empty file.
 */
public final class ChunkStream extends InputStream {
	private final EncFsSession session;
	private final InputStream in;
	private final String path;
	private final byte[] block;
	private byte[] out = new byte[0];
	private int pos;
	private long blockNumber, fileIv;
	private boolean started, eof;

	/**
	 * @param path the file's plain path below the volume
	 */
	public ChunkStream(EncFsSession session, InputStream in, String path) {
		this.session = session;
		this.in = in;
		this.path = path;
		this.block = new byte[session.settings.blockSize];
	}

	private boolean fill() throws IOException {
		final int header = session.macHeader();
		int n = ByteStreams.readFully(in, block, header, block.length);
		if (n == header) {
			return false;
		}
		try {
			byte[] prefix = new byte[0];
			if (!started) {
				started = true;
				if (session.settings.perFileIv) {
					prefix = new byte[EncFsSession.HEADER_SIZE];
					new SecureRandom().nextBytes(prefix);
					for (byte b : prefix) {
						fileIv = fileIv << 8 | (b & 0xff);
					}
					final long[] external = session.settings.externalIvChaining ? EncFsNames.chain(session, path) : null;
					session.streamEncode(prefix, 0, prefix.length, external != null ? external[0] : 0);
				}
			}
			if (session.settings.blockMacRandBytes > 0) {
				final byte[] rand = new byte[session.settings.blockMacRandBytes];
				new SecureRandom().nextBytes(rand);
				System.arraycopy(rand, 0, block, session.settings.blockMacBytes, rand.length);
			}
			if (session.settings.blockMacBytes > 0) {
				long mac = session.mac64(block, session.settings.blockMacBytes, n - session.settings.blockMacBytes, null);
				for (int i = 0; i < session.settings.blockMacBytes; i++, mac >>>= 8) {
					block[i] = (byte) mac;
				}
			}
			final long seed = blockNumber++ ^ fileIv;
			if (n == block.length) {
				session.blockEncode(block, 0, n, seed);
			} else {
				session.streamEncode(block, 0, n, seed);
			}
			out = new byte[prefix.length + n];
			System.arraycopy(prefix, 0, out, 0, prefix.length);
			System.arraycopy(block, 0, out, prefix.length, n);
			pos = 0;
			return true;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	@Override
	public int read() throws IOException {
		final byte[] b = new byte[1];
		return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		while (pos >= out.length) {
			if (eof || !fill()) {
				eof = true;
				return -1;
			}
		}
		final int n = Math.min(len, out.length - pos);
		System.arraycopy(out, pos, b, off, n);
		pos += n;
		return n;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
