package com.fenbemex.ftp.command;

import java.io.File;

final class MkdCommand extends FtpCommand {
	private final String input;

	MkdCommand(FtpSession session, String input) {
		super(session);
		this.input = input;
	}

	@Override
	public void run() {
		String param = getParameter(input, false);
		File dir = session.resolve(param);
		if (dir == null || !dir.mkdir()) {
			session.writeString("550 Cannot create directory\r\n");
			return;
		}
		session.writeString("257 \"" + param + "\" created\r\n");
	}
}
