/*
 * Lets a caller read exactly expectedLength bytes of a response, then completes the exchange on
 * close. Closing sends a zero byte, reads the peer's status reply, closes both streams and
 * finishes the Finisher if it is not already finished.
 */
package com.fenbemex.pipe;

import app.util.CommonUtils;

import com.remote.session.Finisher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class LengthCheckedStream extends InputStream {

	private InputStream     input;
	private OutputStream    output;
	private Finisher finisher;
	
	private long bytesRead;
	private long expectedLength;
	private boolean closed;
	
	@Override
	public final void close() throws IOException {
		if (!closed) {
			// Closing before every expected byte is read throws and leaves closed false, with both
			// streams still open.
			if (bytesRead != expectedLength) {
				throw new IOException("stream not finished (" + bytesRead + "!=" + expectedLength + ")");
			}
			
			output.write(0);
			output.flush();
			readHeader(input);
			closed = true;
			
			CommonUtils.closeQuietly(output);
			CommonUtils.closeQuietly(input);
			if (finisher != null) {
				if (!finisher.isFinished()) {
					finisher.finish();
				}
			}
		}
	}

	@Override
	public final int read() throws IOException {
		// Stops at the limit without touching input, so the status byte that follows the data is
		// left for close to read.
		if (bytesRead == expectedLength) {
			return -1;
		}
		bytesRead++;
		return input.read();
	}
	
	// Reads a status byte; types 1 and 2 are followed by a message line that is printed
	public static int readHeader(InputStream input) throws IOException {
		// Returns 0 and -1 at once, and returns any value other than 1 or 2 without reading
		// further; close ignores the returned type.
		int type = input.read();
		if (type == 0) {
			return type;
		}
		if (type == -1) {
			return type;
		}
		if (type == 1 || type == 2) {
			StringBuilder sb = new StringBuilder();
			int b;
			do {
				b = input.read();
				if (b == -1) {
					throw new IOException("end of stream in status message");
				}
				sb.append((char)b);
			} while (b != '\n');
			if (type == 1) {
				System.out.print(sb.toString());
			}
			if (type == 2) {
				System.out.print(sb.toString());
			}
		} 
		return type;
	} 
}
