package com.fenbemex.ftp.command;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** LIST in the "ls -l" form most clients parse, or NLST (names only) when namesOnly is set. */
final class ListCommand extends FtpCommand {
	private static final long HALF_YEAR = 182L * 24 * 3600 * 1000;
	private final String input;
	private final boolean namesOnly;

	ListCommand(FtpSession session, String input, boolean namesOnly) {
		super(session);
		this.input = input;
		this.namesOnly = namesOnly;
	}

	@Override
	public void run() {
		String param = getParameter(input, false);
		// options such as "-la" are ignored: hidden entries are always listed
		while (param.startsWith("-")) {
			int space = param.indexOf(' ');
			param = space < 0 ? "" : param.substring(space + 1);
		}
		File target = session.resolve(param);
		if (target == null || !target.exists()) {
			session.writeString("550 No such file or directory\r\n");
			return;
		}
		File[] files = target.isDirectory() ? target.listFiles() : new File[] { target };
		StringBuilder listing = new StringBuilder();
		if (files != null) {
			for (File f : files) {
				listing.append(namesOnly ? f.getName() : describe(f)).append("\r\n");
			}
		}
		session.writeString("150 Opening ASCII mode data connection for file list\r\n");
		try (Socket data = session.openDataSocket()) {
			OutputStream out = data.getOutputStream();
			out.write(listing.toString().getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			session.writeString("425 Data connection failed: " + e.getMessage() + "\r\n");
			return;
		}
		session.writeString("226 Transfer complete\r\n");
	}

	private static String describe(File f) {
		long modified = f.lastModified();
		boolean recent = Math.abs(System.currentTimeMillis() - modified) < HALF_YEAR;
		String date = new SimpleDateFormat(recent ? "MMM dd HH:mm" : "MMM dd  yyyy", Locale.US).format(new Date(modified));
		String rights = (f.isDirectory() ? "d" : "-") + (f.canRead() ? "r" : "-") + (f.canWrite() ? "w" : "-") + (f.isDirectory() ? "x" : "-");
		return String.format(Locale.US, "%s------ 1 owner group %13d %s %s", rights, f.isDirectory() ? 0 : f.length(), date, f.getName());
	}
}
