/*
 * Stand-in for the FTP client library's connection (FTP, and FTPS implicit or explicit); written
 * from the callers in com.fenbemex.provider.FtpFileSystem. It hands the work on to Apache Commons
 * Net's FTPClient / FTPSClient.
 */
package ftp;

import java.io.BufferedWriter;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.CRLFLineReader;

public class FtpClient {

	public boolean inUse;
	public boolean forceShowHidden;
	/** List with NLST (names only) for servers whose LIST output cannot be parsed. */
	public boolean listNames;
	/** With secure: explicit TLS (AUTH TLS on the plain port) when set, implicit TLS otherwise. */
	public AtomicBoolean explicitTls;
	public boolean secure;
	public String rootPath;
	public final Object lock = new Object();
	public boolean connected;
	public boolean authenticated;
	public final Communication communication = new Communication();

	private final Connector connector = new Connector();
	private final List<FtpCommunicationListener> listeners = new ArrayList<>();
	private FTPClient ftp = new PlainControl();

	/** Timeouts in seconds; a value below zero keeps the library's default. */
	public final class Connector {
		private int connectTimeout = -1;
		private int readTimeout = -1;
		private int readDataTimeout = -1;

		public void setConnectionTimeout(int seconds) {
			connectTimeout = seconds;
		}

		public void setReadTimeout(int seconds) {
			readTimeout = seconds;
		}

		public void setReadDataTimeout(int seconds) {
			readDataTimeout = seconds;
		}

		public void apply() {
			if (connectTimeout >= 0) {
				ftp.setConnectTimeout(connectTimeout * 1000);
			}
			if (readTimeout >= 0) {
				ftp.setDefaultTimeout(readTimeout * 1000);
			}
			if (readDataTimeout >= 0) {
				ftp.setDataTimeout(Duration.ofSeconds(readDataTimeout));
			}
		}
	}

	/** Raw commands on the control connection; the reply is read with the command. */
	public final class Communication {
		private FtpReply reply;

		public void sendCommand(String command) throws IOException {
			reply = new FtpReply(ftp.sendCommand(command), ftp.getReplyStrings());
		}

		public FtpReply readReply() {
			return reply;
		}
	}

	public Connector getConnector() {
		return connector;
	}

	public void addListener(FtpCommunicationListener listener) {
		listeners.add(listener);
	}

	public void connect(String host, int port) throws IOException {
		if (secure) {
			ftp = new SecureControl(explicitTls == null || !explicitTls.get());
		}
		ftp.setControlEncoding("UTF-8");
		connector.apply();
		for (FtpCommunicationListener listener : listeners) {
			ftp.addProtocolCommandListener(new Forward(listener));
		}
		ftp.connect(host, port);
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
			FtpReply reply = lastReply();
			ftp.disconnect();
			throw new FtpCommandException(reply);
		}
		connected = true;
	}

	public void login(String user, String password, String account) throws IOException {
		boolean ok = account != null ? ftp.login(user, password, account) : ftp.login(user, password);
		if (!ok) {
			throw new FtpCommandException(lastReply());
		}
		if (ftp instanceof FTPSClient) {
			((FTPSClient) ftp).execPBSZ(0);
			((FTPSClient) ftp).execPROT("P");
		}
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		authenticated = true;
	}

	/** The charset of names on the control connection, from now on. */
	public void setCharset(String charset) throws IOException {
		if (charset == null || charset.isEmpty()) {
			return;
		}
		ftp.setControlEncoding(charset);
		if (ftp.isConnected()) {
			((Recodable) ftp).recode();
		}
	}

	public void setPassive(boolean passive) {
		if (passive) {
			ftp.enterLocalPassiveMode();
		} else {
			ftp.enterLocalActiveMode();
		}
	}

	public boolean hasRootPath() {
		return rootPath != null;
	}

	public String currentDirectory() throws IOException {
		String dir = ftp.printWorkingDirectory();
		if (dir == null) {
			throw new FtpCommandException(lastReply());
		}
		return dir;
	}

	public void changeDirectory(String path) throws IOException {
		if (!ftp.changeWorkingDirectory(path)) {
			throw new FtpCommandException("CWD " + path + ": " + lastReply(), ftp.getReplyCode());
		}
	}

	/** The entries of the folder name (relative to the working folder, or absolute). */
	public FtpFile[] list(String name) throws IOException {
		List<FtpFile> out = new ArrayList<>();
		if (listNames) {
			String[] names = ftp.listNames(name);
			if (names != null) {
				for (String n : names) {
					out.add(new FtpFile(n.substring(n.lastIndexOf('/') + 1)));
				}
			}
		} else {
			ftp.setListHiddenFiles(forceShowHidden);
			for (FTPFile f : ftp.listFiles(name)) {
				if (f != null) {
					out.add(new FtpFile(f));
				}
			}
		}
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
			throw new FtpCommandException(lastReply());
		}
		return out.toArray(new FtpFile[0]);
	}

	public void deleteDirectory(String path) throws IOException {
		check(ftp.removeDirectory(path));
	}

	public void deleteFile(String path) throws IOException {
		check(ftp.deleteFile(path));
	}

	public void rename(String from, String to) throws IOException {
		check(ftp.rename(from, to));
	}

	public FtpReply sendCommand(String command) throws IOException {
		return new FtpReply(ftp.sendCommand(command), ftp.getReplyStrings());
	}

	/** Sets the modification time (milliseconds since 1970, as text) with MFMT. */
	public boolean setModifiedTime(String path, String millis) throws IOException {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		return ftp.setModificationTime(path, fmt.format(new Date(Long.parseLong(millis))));
	}

	/** The file's content from pos; closing the stream ends the transfer. */
	public InputStream openInputStream(String path, long pos) throws IOException {
		ftp.setRestartOffset(pos);
		InputStream in = ftp.retrieveFileStream(path);
		if (in == null) {
			throw new FtpCommandException(lastReply());
		}
		return new TransferInput(in);
	}

	/** A stream that (re)writes the file; closing it ends the transfer. */
	public OutputStream openOutputStream(String path, long size) throws IOException {
		OutputStream out = ftp.storeFileStream(path);
		if (out == null) {
			throw new FtpCommandException(lastReply());
		}
		return new TransferOutput(out);
	}

	public boolean isConnected() {
		return ftp.isConnected();
	}

	/** The control connection was open and has dropped. */
	public boolean isBroken() {
		return connected && !ftp.isConnected();
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	/** Whether the server still answers a NOOP. */
	public boolean isAlive() {
		try {
			return ftp.sendNoOp();
		} catch (IOException e) {
			return false;
		}
	}

	/** No keep-alive timer runs in this client, so there is nothing to reset. */
	public void touchNoopTimer() {
	}

	public void logout() throws IOException {
		try {
			ftp.logout();
		} finally {
			authenticated = false;
		}
	}

	public void disconnect(boolean sendQuit) throws IOException {
		try {
			if (sendQuit && authenticated) {
				logout();
			}
		} finally {
			terminate();
		}
	}

	public void terminate() throws IOException {
		connected = false;
		authenticated = false;
		ftp.disconnect();
	}

	private FtpReply lastReply() {
		return new FtpReply(ftp.getReplyCode(), ftp.getReplyStrings());
	}

	private void check(boolean ok) throws FtpCommandException {
		if (!ok) {
			throw new FtpCommandException(lastReply());
		}
	}

	private interface Recodable {
		void recode() throws IOException;
	}

	private static final class PlainControl extends FTPClient implements Recodable {
		@Override
		public void recode() throws IOException {
			_controlInput_ = new CRLFLineReader(new InputStreamReader(_socket_.getInputStream(), getControlEncoding()));
			_controlOutput_ = new BufferedWriter(new OutputStreamWriter(_socket_.getOutputStream(), getControlEncoding()));
		}
	}

	private static final class SecureControl extends FTPSClient implements Recodable {
		SecureControl(boolean implicit) {
			super(implicit);
		}

		@Override
		public void recode() throws IOException {
			_controlInput_ = new CRLFLineReader(new InputStreamReader(_socket_.getInputStream(), getControlEncoding()));
			_controlOutput_ = new BufferedWriter(new OutputStreamWriter(_socket_.getOutputStream(), getControlEncoding()));
		}
	}

	private static final class Forward implements ProtocolCommandListener {
		private final FtpCommunicationListener listener;

		Forward(FtpCommunicationListener listener) {
			this.listener = listener;
		}

		@Override
		public void protocolCommandSent(ProtocolCommandEvent event) {
			listener.onCommand(event.getMessage().trim());
		}

		@Override
		public void protocolReplyReceived(ProtocolCommandEvent event) {
			listener.onAnswer(event.getMessage().trim());
		}
	}

	private final class TransferInput extends FilterInputStream {
		TransferInput(InputStream in) {
			super(in);
		}

		@Override
		public void close() throws IOException {
			super.close();
			ftp.completePendingCommand();
		}
	}

	private final class TransferOutput extends FilterOutputStream {
		TransferOutput(OutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
		}

		@Override
		public void close() throws IOException {
			super.close();
			if (!ftp.completePendingCommand()) {
				throw new FtpCommandException(lastReply());
			}
		}
	}
}
