package com.fenbemex.ftp.command;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;

/** PASV, or EPSV when extended is set: listens for the next data connection. */
final class PasvCommand extends FtpCommand {
	private final boolean extended;

	PasvCommand(FtpSession session, boolean extended) {
		super(session);
		this.extended = extended;
	}

	@Override
	public void run() {
		InetAddress local = session.getLocalAddress();
		if (!extended && !(local instanceof Inet4Address)) {
			session.writeString("425 PASV needs IPv4, use EPSV\r\n");
			return;
		}
		int port;
		try {
			port = session.openPassive().getLocalPort();
		} catch (IOException e) {
			session.writeString("425 Cannot open passive port\r\n");
			return;
		}
		if (extended) {
			session.writeString("229 Entering Extended Passive Mode (|||" + port + "|)\r\n");
		} else {
			byte[] a = local.getAddress();
			session.writeString("227 Entering Passive Mode (" + (a[0] & 255) + "," + (a[1] & 255) + "," + (a[2] & 255) + "," + (a[3] & 255) + ","
					+ (port >> 8) + "," + (port & 255) + ")\r\n");
		}
	}
}
