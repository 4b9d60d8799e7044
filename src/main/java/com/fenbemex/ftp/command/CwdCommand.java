package com.fenbemex.ftp.command;

import java.io.File;

/** CWD, or CDUP when up is set. */
final class CwdCommand extends FtpCommand {
	private final String input;
	private final boolean up;

	CwdCommand(FtpSession session, String input, boolean up) {
		super(session);
		this.input = input;
		this.up = up;
	}

	@Override
	public void run() {
		File dir = session.resolve(up ? ".." : getParameter(input, false));
		if (dir == null || !dir.isDirectory()) {
			session.writeString("550 Invalid directory\r\n");
			return;
		}
		session.setWorkingDir(dir.getPath());
		session.writeString("250 CWD successful\r\n");
	}
}
