package com.fenbemex.ftp.command;

import app.util.DebugLog;

/**
 * One FTP command line, run on the session's thread; it writes its own reply.
 */
abstract class FtpCommand implements Runnable {
	protected final FtpSession session;

	FtpCommand(FtpSession session) {
		this.session = session;
	}

	/** The text after the command word ("a b.txt" for "STOR a b.txt"); logged unless silent. */
	static String getParameter(String input, boolean silent) {
		int space = input.indexOf(' ');
		String param = space < 0 ? "" : input.substring(space + 1);
		if (!silent) {
			DebugLog.logDebugTag("SERVER", "Parameter: " + param);
		}
		return param;
	}
}
