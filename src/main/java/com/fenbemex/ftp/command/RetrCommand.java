package com.fenbemex.ftp.command;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;

/** Sends a file, from the offset of a preceding REST. */
final class RetrCommand extends FtpCommand {
	private final String input;

	RetrCommand(FtpSession session, String input) {
		super(session);
		this.input = input;
	}

	@Override
	public void run() {
		File file = session.resolve(getParameter(input, false));
		long offset = session.takeRestartOffset();
		if (file == null || !file.isFile()) {
			session.writeString("550 File not found\r\n");
			return;
		}
		session.writeString("150 Opening BINARY mode data connection for " + file.getName() + "\r\n");
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); Socket data = session.openDataSocket()) {
			in.seek(offset);
			OutputStream out = data.getOutputStream();
			byte[] buf = new byte[64 * 1024];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			out.flush();
		} catch (IOException e) {
			session.writeString("426 Transfer aborted: " + e.getMessage() + "\r\n");
			return;
		}
		session.writeString("226 Transfer complete\r\n");
	}
}
