package com.fenbemex.ftp.command;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Socket;

/** STOR (from the offset of a preceding REST), or APPE when append is set. */
final class StorCommand extends FtpCommand {
	private final String input;
	private final boolean append;

	StorCommand(FtpSession session, String input, boolean append) {
		super(session);
		this.input = input;
		this.append = append;
	}

	@Override
	public void run() {
		File file = session.resolve(getParameter(input, false));
		long offset = session.takeRestartOffset();
		if (file == null || file.isDirectory()) {
			session.writeString("550 Invalid file name\r\n");
			return;
		}
		session.writeString("150 Opening BINARY mode data connection for " + file.getName() + "\r\n");
		try (RandomAccessFile out = new RandomAccessFile(file, "rw"); Socket data = session.openDataSocket()) {
			long start = append ? out.length() : offset;
			out.setLength(start);
			out.seek(start);
			InputStream in = data.getInputStream();
			byte[] buf = new byte[64 * 1024];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			session.writeString("451 Transfer failed: " + e.getMessage() + "\r\n");
			return;
		}
		session.writeString("226 Transfer complete\r\n");
	}
}
