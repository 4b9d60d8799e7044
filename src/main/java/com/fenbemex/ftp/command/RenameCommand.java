package com.fenbemex.ftp.command;

import java.io.File;

/** RNFR, or RNTO when to is set. */
final class RenameCommand extends FtpCommand {
	private final String input;
	private final boolean to;

	RenameCommand(FtpSession session, String input, boolean to) {
		super(session);
		this.input = input;
		this.to = to;
	}

	@Override
	public void run() {
		File file = session.resolve(getParameter(input, false));
		if (!to) {
			session.renameFrom = file != null && file.exists() ? file : null;
			session.writeString(session.renameFrom != null ? "350 Ready for RNTO\r\n" : "550 File not found\r\n");
			return;
		}
		File from = session.renameFrom;
		session.renameFrom = null;
		if (from == null) {
			session.writeString("503 Send RNFR first\r\n");
		} else if (file == null || file.exists() || !from.renameTo(file)) {
			session.writeString("550 Rename failed\r\n");
		} else {
			session.writeString("250 Rename successful\r\n");
		}
	}
}
