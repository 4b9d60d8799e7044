package com.fenbemex.ftp.command;

final class UserCommand extends FtpCommand {
	private final String input;

	UserCommand(FtpSession session, String input) {
		super(session);
		this.input = input;
	}

	@Override
	public void run() {
		session.login.username = getParameter(input, false).trim();
		session.setAuthenticated(false);
		session.writeString("331 Send password\r\n");
	}
}
