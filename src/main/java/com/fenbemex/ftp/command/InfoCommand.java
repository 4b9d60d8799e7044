package com.fenbemex.ftp.command;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** SIZE, or MDTM (modification time, UTC) when time is set. */
final class InfoCommand extends FtpCommand {
	private final String input;
	private final boolean time;

	InfoCommand(FtpSession session, String input, boolean time) {
		super(session);
		this.input = input;
		this.time = time;
	}

	@Override
	public void run() {
		File file = session.resolve(getParameter(input, false));
		if (file == null || !file.isFile()) {
			session.writeString("550 File not found\r\n");
			return;
		}
		if (time) {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
			session.writeString("213 " + fmt.format(new Date(file.lastModified())) + "\r\n");
		} else {
			session.writeString("213 " + file.length() + "\r\n");
		}
	}
}
