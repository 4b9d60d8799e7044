/*
 * Helpers for copying, skipping and reading streams, plus a mode-string mapping. `readBytes`,
 * `readByte` and `writeBytes` accept a `Closeable` and dispatch on its concrete type, so copying
 * works from a `MiRandomAccessFile` as well as an `InputStream`. The public copy and read-all
 * methods rethrow checked exceptions unchecked through `sneakyThrow`, so callers see them without
 * a `throws` clause.
 */
package app.util;

import app.charset.Charsets;
import com.fenbemex.ProgressListener;
import com.fenbemex.fileio.MiRandomAccessFile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public final class StreamUtils {
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Accepts only the five listed strings, with "w" and "wt" sharing a value; anything else,
	 * including null, throws `IllegalArgumentException`.
	 */
	public static int parseMode(String mode) {
		if ("r".equals(mode)) {
			return 268435456;
		} else if ("w".equals(mode) || "wt".equals(mode)) {
			return 738197504;
		} else if ("wa".equals(mode)) {
			return 704643072;
		} else if ("rw".equals(mode)) {
			return 939524096;
		} else if ("rwt".equals(mode)) {
			return 1006632960;
		} else {
			throw new IllegalArgumentException("Invalid mode: " + mode);
		}
	}

	/**
	 * Always closes both streams and reports no progress.
	 */
	public static long copyStream(InputStream is, OutputStream os, int bufferSize) {
		return copyWithProgress(is, os, 0, 0, bufferSize, null, true);
	}

	public static long copyStream(Closeable in, Closeable out, long copied, long total, int bufferSize, ProgressListener prl, boolean close) {
		return copyWithProgress(in, out, copied, total, bufferSize, prl, close);
	}
	
	public static long copyWithProgress(Closeable in, Closeable out, long copied, long total, int bufferSize, ProgressListener prl, boolean close) {
		try {
			try {
				// A known `total` caps the buffer: a total of 1000 with `bufferSize` 8192
				// allocates 1000 bytes, while a total of 0 uses the full `bufferSize`.
				int size = total > 0 ? (int) Math.min(total, bufferSize) : bufferSize;
				byte data[] = new byte[size];
				int count;

				// Only a negative read ends the loop; a sink that is not an `OutputStream` is
				// turned into an `IOException` by the handler below.
				while ((count = readBytes(in, data)) >= 0) {
					if (!(out instanceof OutputStream)) {
						throw new IllegalStateException();
					}
					((OutputStream) out).write(data, 0, count);
					copied += count;
					if (prl != null) {
						// Reports the size of this chunk, not the running count.
						prl.onProgress(count, total);
					}
				}
			} catch (IOException e) {
				throw e;
			} catch (Throwable e) {
				// interruptions pass through unchanged, anything else is reported as an I/O error
				if (e instanceof InterruptedException) {
					throw e;
				}
				throw new IOException(e.toString());
			} finally {
				// Runs on success and failure alike, closing the sink before the source.
				if (close) {
					CommonUtils.closeQuietly(out);
					CommonUtils.closeQuietly(in);
				}
			}

			// The count continues from the caller's `copied`, so 500 plus 1000 newly read returns
			// 1500.
			return copied;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Throws if the stream ends before `toSkip` bytes; a zero or negative `toSkip` returns 0.
	 */
	public static long skipFully(InputStream in, long toSkip) throws IOException {
		long skipped = 0;
		long remain = toSkip;

		while (remain > 0) {
			long skippedNow = in.skip(remain);
			if (skippedNow <= 0) {
				// skip() may return 0 without reaching the end; probe with read() to detect EOF
				if (in.read() < 0) {
					break;
				}
				// A successful probe read consumed exactly one byte.
				skippedNow = 1;
			}
			remain -= skippedNow;
			skipped += skippedNow;
		}

		if (remain != 0) {
			throw new IOException("Not skipped correctly!");
		}

		return skipped;
	}

	public static byte[] readBytes(InputStream in, int bufSize, long limit, boolean close) {
		return readAllBytes(in, bufSize, limit, close);
	}

	/**
	 * A null stream returns null, and a `limit` of 0 or less means no limit. With `limit` 10, 8
	 * bytes buffered and a read of 5, only 2 are kept before stopping. An interrupted thread ends
	 * the read with `InterruptedIOException`.
	 */
	public static byte[] readAllBytes(final InputStream in, final int bufSize, final long limit, final boolean close) {
		if (in == null) {
			return null;
		}
		try {
			Thread ct = Thread.currentThread();
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream(bufSize);
				byte[] buf = new byte[bufSize];
				int len;
				int rem = 1;
				while ((len = in.read(buf)) != -1) {
					if (ct.isInterrupted()) {
						throw new InterruptedIOException();						
					}
					if (limit > 0 && (bos.size() + len) > limit) {
						len = (int) limit - bos.size();
						rem = 0;
					}
					bos.write(buf, 0, len);
					if (rem == 0) {
						break;
					}
				}
				return bos.toByteArray();
			} finally {
				if (close) {
					CommonUtils.closeQuietly(in);
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public static int readBytes(Closeable src, byte[] buf) throws IOException {
		if (src instanceof InputStream) {
			return ((InputStream) src).read(buf);
		} else if (src instanceof MiRandomAccessFile) {
			return ((MiRandomAccessFile) src).read(buf);
		} else {
			throw new IllegalStateException();
		}
	}

	public static int readByte(Closeable src) throws IOException {
		if (src instanceof InputStream) {
			return ((InputStream) src).read();
		} else if (src instanceof MiRandomAccessFile) {
			return ((MiRandomAccessFile) src).read();
		} else {
			throw new IllegalStateException();
		}
	}

	public static int readBytes(Closeable src, byte[] buf, int o, int l) throws IOException {
		if (src instanceof InputStream) {
			return ((InputStream) src).read(buf, o, l);
		} else if (src instanceof MiRandomAccessFile) {
			return ((MiRandomAccessFile) src).read(buf, o, l);
		} else {
			throw new IllegalStateException();
		}
	}

	public static void writeBytes(Closeable dest, byte[] buf) throws IOException {
		if (dest instanceof OutputStream) {
			((OutputStream) dest).write(buf);
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * Decodes as UTF-8.
	 */
	public static String readTextBuffered(InputStream raw, int bufSize) throws IOException {
		return readString(raw, Charsets.UTF8, bufSize);
	}

	/**
	 * The default argument makes UTF-8 the fallback charset; the buffer is 16384 chars.
	 */
	public static String readTextCharset(InputStream raw, String charset) throws IOException {
		return readString(raw, Charsets.charsetForNameOrDefault(charset, Charsets.UTF8), BUFFER_SIZE * 2);
	}

	/**
	 * Returns "" for a null stream and always closes `raw`. Line endings are normalised, so
	 * "a\r\nb" yields "a\nb\n".
	 */
	public static String readString(InputStream raw, Charset charset, int bufSize) throws IOException {
		if (null == raw) {
			return "";
		}
		BufferedReader br = null;
		InputStreamReader isr = null;
		try {
			isr = new InputStreamReader(raw, charset);
			br = new BufferedReader(isr, bufSize);
			br.mark(bufSize);
			return readAllLines(br, "\n");
		} finally {
			CommonUtils.closeQuietly(br);
			CommonUtils.closeQuietly(isr);
			CommonUtils.closeQuietly(raw);
		}
	}

	/**
	 * Appends `newLine` after every line, including the last.
	 */
	private static String readAllLines(BufferedReader br, String newLine) throws IOException {
		try {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line).append(newLine);
			}
			br.close();
			return sb.toString();
		} finally {
			CommonUtils.closeQuietly(br);
		}
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The `RuntimeException` return type lets callers write `throw sneakyThrow(t)`, so the
		// compiler treats the call site as ending; the method itself always throws.
		throw (T) thrown;
	}

}
