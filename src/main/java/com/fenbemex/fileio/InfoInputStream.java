package com.fenbemex.fileio;

import com.fenbemex.fileinfo.FileInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads a file the app may not open itself from the output of a root shell's cat. The first byte
 * is read at once, so a file the shell can't read either fails in the constructor.
 */
public final class InfoInputStream extends InputStream {
	private final Process process;
	private final PushbackInputStream in;

	public InfoInputStream(FileInfo fi) throws IOException {
		String path = fi.getResolvedPath();
		// Single quotes keep every character literal; a quote inside is closed, escaped and
		// reopened: a'b becomes 'a'\''b'.
		String quoted = "'" + path.replace("'", "'\\''") + "'";
		process = Runtime.getRuntime().exec(new String[] { "su", "-c", "cat " + quoted });
		in = new PushbackInputStream(process.getInputStream(), 1);
		try {
			int first = in.read();
			if (first >= 0) {
				in.unread(first);
			} else if (process.waitFor() != 0) {
				// No output and a failed cat: not readable. No output and success: an empty file.
				throw new FileNotFoundException(path);
			}
		} catch (IOException | InterruptedException e) {
			close();
			throw e instanceof IOException ? (IOException) e : new FileNotFoundException(path);
		}
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	@Override
	public int available() throws IOException {
		return in.available();
	}

	@Override
	public void close() {
		try {
			in.close();
		} catch (IOException ignored) {
		}
		// Stops a cat still writing when the reader gives up early.
		process.destroy();
	}
}
