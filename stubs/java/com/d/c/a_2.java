/*
 * Stand-in for the SSH library bundle's SCP helper that reads the remote scp's acknowledgement
 * byte (0 ok, 1 error, 2 fatal, -1 end of stream); after 1 or 2 it consumes the message line that
 * follows, so the stream stays in step. Used by com.fenbemex.provider.SftpFileSystem for "scp -t".
 */
package com.d.c;

import java.io.IOException;
import java.io.InputStream;

public final class a_2 {

	private a_2() {
	}

	public static int a(InputStream in) throws IOException {
		int b = in.read();
		if (b == 1 || b == 2) {
			int c;
			do {
				c = in.read();
			} while (c != '\n' && c != -1);
		}
		return b;
	}
}
