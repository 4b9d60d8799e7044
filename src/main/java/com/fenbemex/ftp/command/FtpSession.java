package com.fenbemex.ftp.command;

import app.util.CommonUtils;
import app.util.DebugLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/**
 * One client's control connection: reads command lines, runs them, and keeps the login, the
 * working folder (an absolute path inside FtpConfig.rootDir) and the pending data connection.
 */
public final class FtpSession extends Thread {

	static final class Login {
		String username;

		public String getUsername() {
			return username;
		}
	}

	private static final List<String> OPEN_COMMANDS = Arrays.asList("USER", "PASS", "QUIT", "SYST", "FEAT", "NOOP", "OPTS");

	final Login login = new Login();
	private final Socket socket;
	private final Writer out;
	private boolean authenticated;
	private String workingDir = FtpConfig.rootDir;
	private ServerSocket passiveSocket;
	private InetSocketAddress activeAddress;
	private long restartOffset;
	File renameFrom;
	private volatile boolean terminated;

	public FtpSession(Socket socket) throws IOException {
		this.socket = socket;
		this.out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
	}

	/** The line with a PASS argument hidden, for logs. */
	public static String sanitize(String line) {
		return line != null && line.regionMatches(true, 0, "PASS ", 0, 5) ? "PASS ****" : line;
	}

	@Override
	public void run() {
		try {
			writeString("220 FTP server ready\r\n");
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8), 8192);
			String line;
			while (!terminated && (line = in.readLine()) != null) {
				DebugLog.logDebugTag("SERVER", "Received line: " + sanitize(line));
				dispatch(line);
			}
		} catch (IOException e) {
			DebugLog.logDebugTag("SERVER", "Session ended: " + e);
		} finally {
			closeSession();
		}
	}

	private void dispatch(String line) {
		int space = line.indexOf(' ');
		String verb = (space < 0 ? line : line.substring(0, space)).trim().toUpperCase(Locale.US);
		if (!authenticated && !OPEN_COMMANDS.contains(verb)) {
			writeString("530 Login first with USER and PASS\r\n");
			return;
		}
		FtpCommand command;
		switch (verb) {
			case "USER": command = new UserCommand(this, line); break;
			case "PASS": command = new PassCommand(this, line); break;
			case "PWD": case "XPWD": command = new PwdCommand(this); break;
			case "QUIT": command = new QuitCommand(this); break;
			case "CWD": case "XCWD": command = new CwdCommand(this, line, false); break;
			case "CDUP": case "XCUP": command = new CwdCommand(this, line, true); break;
			case "LIST": command = new ListCommand(this, line, false); break;
			case "NLST": command = new ListCommand(this, line, true); break;
			case "RETR": command = new RetrCommand(this, line); break;
			case "STOR": command = new StorCommand(this, line, false); break;
			case "APPE": command = new StorCommand(this, line, true); break;
			case "PASV": command = new PasvCommand(this, false); break;
			case "EPSV": command = new PasvCommand(this, true); break;
			case "PORT": command = new PortCommand(this, line); break;
			case "DELE": command = new DeleCommand(this, line, false); break;
			case "RMD": case "XRMD": command = new DeleCommand(this, line, true); break;
			case "MKD": case "XMKD": command = new MkdCommand(this, line); break;
			case "RNFR": case "RNTO": command = new RenameCommand(this, line, verb.equals("RNTO")); break;
			case "SIZE": case "MDTM": command = new InfoCommand(this, line, verb.equals("MDTM")); break;
			case "REST":
				try {
					restartOffset = Long.parseLong(FtpCommand.getParameter(line, false).trim());
					writeString("350 Restarting at " + restartOffset + "\r\n");
				} catch (NumberFormatException e) {
					writeString("501 Invalid offset\r\n");
				}
				return;
			case "SYST":
				writeString("215 UNIX Type: L8\r\n");
				return;
			case "TYPE": case "MODE": case "STRU": case "OPTS": case "NOOP":
				// transfers are always binary streams; the UTF8 option is always on
				writeString("200 OK\r\n");
				return;
			case "FEAT":
				writeString("211-Features:\r\n UTF8\r\n PASV\r\n EPSV\r\n SIZE\r\n MDTM\r\n REST STREAM\r\n211 End\r\n");
				return;
			default:
				writeString("502 Command not implemented\r\n");
				return;
		}
		command.run();
	}

	public void writeString(String reply) {
		try {
			synchronized (out) {
				out.write(reply);
				out.flush();
			}
		} catch (IOException e) {
			DebugLog.logDebugTag("SERVER", "Cannot write reply: " + e);
			closeConnection();
		}
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public String getWorkingDir() {
		return workingDir;
	}

	void setWorkingDir(String dir) {
		workingDir = dir;
	}

	/**
	 * The file a client path names, from the root when it starts with "/" and from the working
	 * folder otherwise; null when it would lead outside the root.
	 */
	File resolve(String clientPath) {
		String base = clientPath.startsWith("/") ? FtpConfig.rootDir : workingDir;
		Deque<String> parts = new ArrayDeque<>();
		for (String part : (base + "/" + clientPath).split("/")) {
			if (part.isEmpty() || part.equals(".")) {
				continue;
			}
			if (part.equals("..")) {
				if (parts.isEmpty()) {
					return null;
				}
				parts.removeLast();
			} else {
				parts.addLast(part);
			}
		}
		String path = "/" + String.join("/", parts);
		String root = FtpConfig.rootDir;
		boolean inside = root.equals("/") || path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/");
		return inside ? new File(path) : null;
	}

	long takeRestartOffset() {
		long offset = restartOffset;
		restartOffset = 0;
		return offset;
	}

	ServerSocket openPassive() throws IOException {
		CommonUtils.closeServerSocket(passiveSocket);
		activeAddress = null;
		passiveSocket = new ServerSocket(0, 1, socket.getLocalAddress());
		return passiveSocket;
	}

	InetAddress getLocalAddress() {
		return socket.getLocalAddress();
	}

	InetAddress getRemoteAddress() {
		return socket.getInetAddress();
	}

	void setActiveAddress(InetSocketAddress address) {
		CommonUtils.closeServerSocket(passiveSocket);
		passiveSocket = null;
		activeAddress = address;
	}

	/** The data connection that the last PASV or PORT prepared. */
	Socket openDataSocket() throws IOException {
		Socket data;
		if (passiveSocket != null) {
			passiveSocket.setSoTimeout(20000);
			try {
				data = passiveSocket.accept();
			} finally {
				CommonUtils.closeServerSocket(passiveSocket);
				passiveSocket = null;
			}
		} else if (activeAddress != null) {
			data = new Socket();
			data.connect(activeAddress, 20000);
			activeAddress = null;
		} else {
			throw new IOException("Use PASV or PORT first");
		}
		data.setSoTimeout(60000);
		return data;
	}

	public void closeConnection() {
		CommonUtils.closeSocket(socket);
	}

	public void terminate() {
		terminated = true;
		interrupt();
	}

	public void closeSession() {
		CommonUtils.closeServerSocket(passiveSocket);
		passiveSocket = null;
		closeConnection();
	}
}
