package com.fenbemex.ftp.command;

import java.io.File;

/** DELE, or RMD (an empty folder) when folder is set. */
final class DeleCommand extends FtpCommand {
	private final String input;
	private final boolean folder;

	DeleCommand(FtpSession session, String input, boolean folder) {
		super(session);
		this.input = input;
		this.folder = folder;
	}

	@Override
	public void run() {
		File file = session.resolve(getParameter(input, false));
		boolean ok = file != null && !file.getPath().equals(FtpConfig.rootDir) && (folder ? file.isDirectory() : file.isFile()) && file.delete();
		session.writeString(ok ? "250 Deleted\r\n" : "550 Cannot delete\r\n");
	}
}
