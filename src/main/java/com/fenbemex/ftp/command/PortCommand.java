package com.fenbemex.ftp.command;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/** PORT h1,h2,h3,h4,p1,p2: the next data connection goes to the client; only its own address is accepted. */
final class PortCommand extends FtpCommand {
	private final String input;

	PortCommand(FtpSession session, String input) {
		super(session);
		this.input = input;
	}

	@Override
	public void run() {
		String[] parts = getParameter(input, false).trim().split(",");
		try {
			if (parts.length != 6) {
				throw new NumberFormatException();
			}
			byte[] address = new byte[4];
			for (int i = 0; i < 4; i++) {
				address[i] = (byte) Integer.parseInt(parts[i].trim());
			}
			int port = Integer.parseInt(parts[4].trim()) * 256 + Integer.parseInt(parts[5].trim());
			InetAddress host = InetAddress.getByAddress(address);
			if (!host.equals(session.getRemoteAddress())) {
				session.writeString("501 PORT must name the client's own address\r\n");
				return;
			}
			session.setActiveAddress(new InetSocketAddress(host, port));
			session.writeString("200 PORT command successful\r\n");
		} catch (Exception e) {
			session.writeString("501 Invalid PORT argument\r\n");
		}
	}
}
