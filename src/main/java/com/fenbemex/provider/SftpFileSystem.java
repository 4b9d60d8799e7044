/*
 * Provides a remote file system over SSH with the JSch library: SFTP channels list, stat, rename,
 * delete, create directories, change mode, owner and group, make symlinks and read files, while
 * uploads can instead go through scp on an exec channel. connect() lazily builds one Session per
 * instance from the profile stored under location, and every operation reuses it. Each operation
 * calls prepareFile, then connectChannel, then applyEncoding on a fresh channel, and disconnects
 * that channel in finally. openStream is the exception: its channel is closed when the returned
 * stream is closed. translateError maps failures to the app's exceptions, and sneakyThrow passes
 * other checked ones on undeclared. Public calls made on the main thread are routed through a
 * NetTask instead of doing network work there.
 */
package com.fenbemex.provider;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.Base64Codec;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.StreamUtils;
import app.util.UriUtils;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fenbemex.AppImpl;
import com.fenbemex.ProgressListener;
import com.fenbemex.UriRecord;
import com.fenbemex.activities.PreferenceActivity;
import com.fenbemex.fileio.BufferedFileInput;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.fileinfo.StreamChunker.StreamChunk;
import com.fenbemex.pipe.LengthCheckedStream;
import com.fenbemex.resources.PackageHelper;
import com.fenbemex.resources.RootHelper.FileOwnership;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import errors.AuthException2;
import errors.CryptoException;
import errors.DecodeException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

/**
 * Owns one JSch session per instance; all methods share it, and any method that nulls it forces
 * the next connect() to build a new one.
 */
final class SftpFileSystem extends NetExplorer {
	private static final String TAG = "SFTPExplorer";

	/**
	 * Key for looking up the connection profile in AppImpl.profiles each time connect() opens a
	 * new session.
	 */
	private final String location;
	/**
	 * Only consulted by openThumbnail; when false no thumbnail stream is ever opened.
	 */
	private final boolean readable;

	/**
	 * Null or disconnected means the next connect() builds a fresh session; failure paths set it
	 * to null for that reason.
	 */
	private Session session;
	/**
	 * Selects the scp upload path in uploadChunk; connect() overwrites it when the profile has a
	 * non-empty "scp" property.
	 */
	private boolean useScp;
	/**
	 * Milliseconds given to session.connect and channel.connect; replaced by the profile's
	 * connect_timeout when present.
	 */
	private int timeout = 30000;
	/**
	 * Used for SFTP file names on every channel and for the passphrase bytes; reloaded from the
	 * profile on each new session.
	 */
	private String encoding = "UTF-8";

	static {
		// Routes JSch messages to DebugLog by level number; isEnabled returns true for all levels
		// so filtering happens in DebugLog, and level numbers outside 0 to 4 fall through the
		// switch and are dropped.
		JSch.setLogger(new Logger() {

			@Override
			public boolean isEnabled(int level) {
				return true;
			}

			@Override
			public void log(int level, String message) {
				switch (level) {
				case 0:
					DebugLog.logDebugTag(TAG, message);
					break;
				case 1:
					DebugLog.logInfoTag(TAG, message);
					break;
				case 2:
					DebugLog.logWarnTag(TAG, message);
					break;
				case 3:
					DebugLog.logErrorTag(TAG, message);
					break;
				case 4:
					DebugLog.logVerboseTag(TAG, message);
					break;
				}
			}
		});
	}

	SftpFileSystem(boolean useScp, String location, boolean readable) {
		this.useScp = useScp;
		this.location = location;
		this.readable = readable;
	}

	/**
	 * Turns uid and gid into decimal strings by concatenation, e.g. uid 1000 becomes "1000", next
	 * to the permission string.
	 */
	private final static FileOwnership convertAttributes(SftpATTRS e) {
		return new FileOwnership(e.getPermissionsString(), "" + e.getUId(), "" + e.getGId());
	}

	/**
	 * Casts without a check, so it must only receive sftp channels; a failure is logged and the
	 * channel keeps its default name encoding.
	 */
	private void applyEncoding(Channel channel) {
		try {
			((ChannelSftp) channel).setFilenameEncoding(encoding);
		} catch (SftpException e) {
			DebugLog.logWarnThrowable(TAG, "4", e);
		}
	}

	/**
	 * Returns normally for anything it does not recognise, so every caller must rethrow the
	 * original exception afterwards. JSch messages are matched after lowercasing, e.g. "Auth fail"
	 * yields AuthException2.
	 */
	private static void translateError(Exception e) throws CryptoException, DecodeException, AuthException2 {
		final String msg = PathUtils.describeError(e).toLowerCase();
		final String mmsg = msg.toLowerCase();

		if (e instanceof SftpException) {
			SftpException ex = ((SftpException) e);
			if (ex.id == 2) {
				throw new DecodeException(msg);
			}
			if (ex.id == 6 || ex.id == 7) {
				throw new CryptoException(msg);
			}
		}
		if (e instanceof JSchException) {
			if (mmsg.contains("auth fail")) {
				DebugLog.logErrorException(TAG, e);
				throw new AuthException2(msg);
			}
			// Refused or unroutable connections share CryptoException with SFTP ids 6 and 7, so
			// callers see one exception type for both.
			if (mmsg.contains("connection refused") || mmsg.contains("no route to host")) {
				throw new CryptoException(msg);
			}
		}
	}

	/**
	 * Deletes depth first, because a directory can only be removed with rmdir after its children
	 * are gone. Children's results are ignored. It returns true only when this call really removed
	 * something; with simulate set it still walks the tree through ls but removes nothing and
	 * returns false. An interrupt returns false at once, and entries already removed stay removed.
	 */
	private boolean deleteTree(final ChannelSftp channel, final String path, final boolean isDir, final boolean simulate) throws SftpException {
		Thread t = Thread.currentThread();
		if (isDir) {
			final Vector<ChannelSftp.LsEntry> subs = channel.ls(path);
			for (ChannelSftp.LsEntry r : subs) {
				if (t.isInterrupted()) {
					return false;
				}
				// ls lists "." and "..", and recursing into them would never end.
				if (!".".equals(r.getFilename()) && !"..".equals(r.getFilename())) {
					deleteTree(channel, AppUtils.joinPath(path, r.getFilename()), r.getAttrs().isDir(), simulate);
				}
			}
			if (!simulate) {
				channel.rmdir(path);
				return true;
			}
		} else {
			if (!simulate) {
				channel.rm(path);
				return true;
			}
		}
		return false;
	}

	/**
	 * A key file path wins over the base64 property. It returns null when neither is set, and
	 * connect() then passes null as the public key to addIdentity.
	 */
	private static byte[] loadPublicKey(UriRecord r) throws IOException {
		// Always prefer path for base64
		final String pkey_path = r.getProperties().getProperty("public_key_path");
		if (!TextUtils.isEmpty(pkey_path)) {
			InputStream inp = null;
			try {
				inp = FileOperations.openInputStream(pkey_path);
				if (inp != null) {
					return StreamUtils.readBytes(inp, 1024, 0L, true);
				}
				// A null stream is turned into an IOException; finally still closes whatever was
				// opened.
				throw new IOException("Loading public key failed.");
			} finally {
				CommonUtils.closeQuietly(inp);
			}
		} else {
			final String pkey_base64 = r.getProperties().getProperty("public_key_base64");
			if (!TextUtils.isEmpty(pkey_base64)) {
				return Base64Codec.decode(pkey_base64, 3);
			}
		}
		return null;
	}

	/**
	 * On "channel is not opened" the session is rebuilt through connect() and the same channel
	 * object is connected once more; a second failure propagates unchanged.
	 */
	private void connectChannel(Channel channel) throws JSchException, CryptoException, DecodeException, AuthException2, IOException {
		try {
			channel.connect(timeout);
		} catch (JSchException e) {
			final String msg = PathUtils.describeError(e);
			Log.d(TAG, "555");

			if (msg.contains("channel is not opened")) {
				session = null;
				connect();
				channel.connect(timeout);
				return;
			}
			throw e;
		}
	}

	/**
	 * Same lookup order as loadPublicKey: the private_key_path file first, then
	 * private_key_base64, else null.
	 */
	private static byte[] loadPrivateKey(UriRecord r) throws IOException {
		// Always prefer path for base64
		final String pkey_path = r.getProperties().getProperty("private_key_path");
		if (!TextUtils.isEmpty(pkey_path)) {
			InputStream inp = null;
			try {
				inp = FileOperations.openInputStream(pkey_path);

				if (inp != null) {
					return StreamUtils.readBytes(inp, 2048, 0L, true);
				}
				throw new IOException("Loading private key failed.");
			} finally {
				CommonUtils.closeQuietly(inp);
			}
		} else {
			final String pkey_base64 = r.getProperties().getProperty("private_key_base64");
			if (!TextUtils.isEmpty(pkey_base64)) {
				return Base64Codec.decode(pkey_base64, 3);
			}
		}
		return null;
	}

	/**
	 * Opens a channel of the given type ("sftp" or "exec") on the shared session. If JSch reports
	 * "session is down", the session is rebuilt once and the open is retried.
	 */
	private Channel prepareFile(String channelType) throws JSchException, CryptoException, DecodeException, AuthException2, IOException {
		connect();
		try {
			return session.openChannel(channelType);
		} catch (JSchException e) {
			final String msg = PathUtils.describeError(e);
			if (msg.contains("session is down")) {
				session = null;
				connect();
				return session.openChannel(channelType);
			}
			throw e;
		}
	}

	/**
	 * Returns at once while the session is connected, so the per-operation call costs little.
	 * Otherwise it applies the profile in order: user and host, client version, password, key
	 * identity, proxies, port, scp, compression, keepalive, timeouts and host-key checking, and
	 * then connects. Every failure disconnects and nulls the session, so the next call starts
	 * over.
	 */
	private void connect() throws CryptoException, DecodeException, AuthException2, IOException {
		if (session != null && session.isConnected()) {
			return;
		}

		UriRecord r = AppImpl.profiles.getProfile(location, 14);

		if (r == null) {
			// A missing profile leaves nothing to connect with.
			throw new DecodeException();
		}

		// Character encoding configured for this server
		encoding = r.getEncoding();

		try {
			int S = 1000;
			JSch jsch = new JSch();
			// r.kind supplies the user name (null when empty), r.label the password, and the URI
			// host the server.
			this.session = TextUtils.isEmpty(r.kind) ? jsch.getSession(null, r.uri.getHost()) : jsch.getSession(r.kind, r.uri.getHost());
			this.session.setClientVersion("SSH-2.0-FenbeMex-" + PreferenceActivity.formatVersionInfo(PackageHelper.getSelfPackageInfo(), R.string.version));

			if (!TextUtils.isEmpty(r.label)) {
				this.session.setPassword(r.label);
			}

			// Public key is tried before password when both are configured.
			session.setConfig("PreferredAuthentications", "publickey,password");

			byte[] pkey = loadPrivateKey(r);
			if (pkey != null) {
				String passphrase = r.getProperties().getProperty("passphrase");
				try {
					// The passphrase is encoded with the server's file-name encoding; an empty one
					// is passed as null.
					final byte[] pkeybytes = TextUtils.isEmpty(passphrase) ? null : passphrase.getBytes(encoding);
					jsch.addIdentity("mi_private_key", pkey, loadPublicKey(r), pkeybytes);
				} catch (Throwable e) {
					DebugLog.logErrorThrowable(TAG, "PrivateKey", e);
					throw e;
				}
			}

			String proxy_http = r.getProperties().getProperty("proxy_http");
			if (!TextUtils.isEmpty(proxy_http)) {
				try {
					final String adr = proxy_http.substring(0, proxy_http.indexOf(':'));
					final int prt = Integer.parseInt(proxy_http.substring(proxy_http.indexOf(':') + 1));
					session.setProxy(new ProxyHTTP(adr, prt));
				} catch (Throwable e2) {
					DebugLog.logErrorException(TAG, e2);
				}
			}
			String proxy_socks = r.getProperties().getProperty("proxy_socks5");
			if (!TextUtils.isEmpty(proxy_socks)) {
				// Parse the host and port parts from the input
				try {
					final String adr = proxy_socks.substring(0, proxy_socks.indexOf(':'));
					final int prt = Integer.parseInt(proxy_socks.substring(proxy_socks.indexOf(':') + 1));
					session.setProxy(new ProxySOCKS5(adr, prt));
				} catch (Throwable e2) {
					DebugLog.logErrorException(TAG, e2);
				}
			}

			// Port
			this.session.setPort(r.uri.getPort() >= 0 ? r.uri.getPort() : 22);
			final String properPort = r.getProperties().getProperty("port");
			if (!TextUtils.isEmpty(properPort)) {
				try {
					final int p = Integer.parseInt(properPort);
					this.session.setPort(p);
				} catch (Exception e) {
					// do nothing
				}
			}

			// The scp way?
			final String scp = r.getProperties().getProperty("scp");
			if (!TextUtils.isEmpty(scp)) {
				// Only "true" in any case, or "1", enables scp; any other non-empty value disables
				// it.
				useScp = scp.trim().equalsIgnoreCase("true") || scp.trim().equals("1");
			}

			String optCompression = r.getProperties().getProperty("compression");
			// Compression is on by default when the property is unset.
			if (TextUtils.isEmpty(optCompression)) {
				optCompression = "1";
			}

			// Compression.
			if (AndroidVersion.atLeastSdk11() && (optCompression.trim().equalsIgnoreCase("true") || optCompression.trim().equals("1"))) {
				session.setConfig("compression.s2c", "zlib@openssh.com,zlib,none");
				session.setConfig("compression.c2s", "zlib@openssh.com,zlib,none");
				session.setConfig("compression_level", "9");
			} else {
				session.setConfig("compression.s2c", "none");
				session.setConfig("compression.c2s", "none");
				session.setConfig("compression_level", "0");
			}

			// The 1000 ms socket timeout set here is replaced by 180000 below; keepalive stays at
			// one probe per 1000 ms with up to 3 unanswered.
			this.session.setTimeout(S);
			session.setServerAliveInterval(S);
			session.setServerAliveCountMax(3);

			// Default timeouts
			session.setTimeout(180000);

			// Connection timeout
			String sTimeout = r.getProperties().getProperty("connect_timeout");
			// Values below 1000 count as seconds, e.g. "15" becomes 15000 ms, while "5000" stays
			// 5000 ms.
			if (!TextUtils.isEmpty(sTimeout)) {
				this.timeout = CommonUtils.parseInt(sTimeout.trim());
				if (timeout < S) {
					timeout *= S;
				}
			}

			// Very strict key checking!
			this.session.setConfig("StrictHostKeyChecking", "yes");

			String knowHostsPath = r.getProperties().getProperty("known_hosts_path");
			// A known_hosts_path that fails to load is logged and rethrown, which aborts connect;
			// a bad known_hosts_base64 is only logged.
			if (!TextUtils.isEmpty(knowHostsPath)) {
				InputStream inp = null;
				try {
					inp = FileOperations.openInputStream(knowHostsPath);
					if (inp != null) {
						jsch.setKnownHosts(inp);
					} else {
						throw new IOException("Loading hosts failed");
					}
				} catch (Throwable e) {
					DebugLog.logErrorFormat(TAG, "KnownHostPath", knowHostsPath + " >> " + e);
					throw e;
				} finally {
					CommonUtils.closeQuietly(inp);
				}
			}

			final String knownHostsB64 = r.getProperties().getProperty("known_hosts_base64");
			if (!TextUtils.isEmpty(knownHostsB64)) {
				try {
					jsch.setKnownHosts(new ByteArrayInputStream(Base64Codec.decode(knownHostsB64, 3)));
				} catch (Throwable e) {
					DebugLog.logErrorThrowable(TAG, "KnownHost", e);
				}
			}

			// if both none declared then just drop strict
			if (TextUtils.isEmpty(knowHostsPath) && TextUtils.isEmpty(knownHostsB64)) {
				// Without any known-hosts source, strict checking is switched off again.
				this.session.setConfig("StrictHostKeyChecking", "no");
			}

			// No known hosts loaded: use a repository that accepts every host key
			final HostKey[] knowHosts = jsch.getHostKeyRepository().getHostKey();
			// The empty repository also replaces an existing one when the configured sources
			// yielded no keys.
			final boolean emptyKnown = knowHosts.length == 0;
			if (emptyKnown) {
				session.setHostKeyRepository(new EmptyHostKeyRepository());
			}

			session.connect(timeout);
		} catch (JSchException e) {
			DebugLog.logErrorThrowable(TAG, "JSchException", e);
			if (session != null) {
				session.disconnect();
			}
			session = null;

			// Translate and re-throw exception
			String msg = PathUtils.describeError(e);

			translateError(e);

			// Rethrow
			if (msg.contains("key failed") || msg.contains("hosts failed")) {
				throw sneakyThrow(new Exception(ResourceHelper.getText(R.string.failed)));
			}
			if (msg.contains("failed to connect")) {
				throw new CryptoException();
			}
			if (msg.contains("UnknownHostException")) {
				throw new CryptoException();
			}
			throw sneakyThrow(new Exception(msg));
		} catch (Exception e) {
			DebugLog.logErrorThrowable(TAG, "3", e);
			if (session != null) {
				session.disconnect();
			}
			session = null;
			throw e;
		}
	}

	/**
	 * Renames the item at parent.path to name inside its own parent directory, e.g. "/home/u/a"
	 * with "b" goes to "/home/u/b". It returns a copy of parent re-pointed at the new path.
	 */
	@Override
	public FileInfo createFolder(final FileInfo parent, String name) throws JSchException, SftpException, CryptoException, DecodeException, AuthException2, IOException {
		final String dir = UriUtils.toRemotePath(parent.path);
		final String remote = AppUtils.joinPath(AppUtils.getParentPath(dir), name);
		final ChannelSftp channel = (ChannelSftp) prepareFile("sftp");

		try {
			connectChannel(channel);
			applyEncoding(channel);

			channel.rename(dir, remote);

			// Copy the item and point it at the new path
			final FileInfo fi = parent.copy();
			fi.initQuery(this, AppUtils.joinPath(parent.getParentPath(), name));
			return fi;
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
		}
	}

	/**
	 * newName is a full path, converted with toRemotePath, not a bare name. SftpException escapes
	 * undeclared through sneakyThrow.
	 */
	@Override
	public FileInfo renameItem(FileInfo item, String newName, ProgressListener progress) throws JSchException, CryptoException, DecodeException, AuthException2, IOException {
		final String oldName = UriUtils.toRemotePath(item.path);
		final String remoteName = UriUtils.toRemotePath(newName);

		final ChannelSftp channel = (ChannelSftp) prepareFile("sftp");
		try {
			connectChannel(channel);
			applyEncoding(channel);
			channel.rename(oldName, remoteName);

			final FileInfo fi = item.copy();
			fi.initQuery(this, newName);
			return fi;
		} catch (SftpException e) {
			// CloudService does not list SFTP errors; they pass on undeclared
			throw sneakyThrow(e);
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
		}
	}

	@Override
	public FileInfo uploadChunk(final StreamChunker r, final long offset, String ruri, final ProgressListener progress, final Properties hints, boolean fix) {
		try {
			Channel channel = null;

			InputStream inp = null;
			OutputStream out = null;

			SftpATTRS attr = null;
			long copied = -1;
			final String remote = UriUtils.toRemotePath(ruri);

			final String name = PathUtils.getFileName(remote);

			final StreamChunk chunk = r.nextChunk(offset);
			if (progress != null) {
				progress.onProgress(offset, chunk.start);
			}

			try {
				// In the scp sink exchange the remote answers each step with a status read by
				// readHeader, and any non-zero answer aborts. The steps are: the initial ready
				// answer, the "C0644 <size> <name>\n" header, the data, one zero byte, then the
				// final answer. For example, a size of 4096 and the name "a.txt" give "C0644 4096
				// a.txt\n".
				if (useScp) {
					channel = (ChannelExec) prepareFile("exec");
					((ChannelExec) channel).setCommand("scp -tq " + remote);

					BufferedOutputStream output = null;
					try {
						// the streams are taken before the channel connects: scp's first answer comes at once
						out = channel.getOutputStream();
						inp = channel.getInputStream();
						connectChannel(channel);

						if (LengthCheckedStream.readHeader(inp) != 0) {
							throw new Exception();
						}

						String command = "C0644 " + chunk.start + " " + name + "\n";
						out.write(command.getBytes());
						out.flush();

						if (LengthCheckedStream.readHeader(inp) != 0) {
							throw new Exception();
						}

						output = new BufferedOutputStream(out, 32768);
						copied = StreamUtils.copyStream(chunk.stream, output, offset, chunk.start, 32768, progress, false);

						// the end mark follows the buffered tail of the data
						output.write(0);
						output.flush();

						if (LengthCheckedStream.readHeader(inp) != 0) {
							throw new Exception();
						}
					} finally {
						// Closing order: the buffer first so its tail is written, then the chunk
						// and both channel streams.
						CommonUtils.closeQuietly(output);
						CommonUtils.closeQuietly(chunk);
						CommonUtils.closeQuietly(inp);
						CommonUtils.closeQuietly(out);
					}
				} else {
					channel = prepareFile("sftp");

					connectChannel(channel);
					applyEncoding(channel);

					// put gets mode 2 for a chunk after the first and 0 for the first one,
					// together with the offset.
					final int mode = offset > 0 ? 2 : 0;
					out = ((ChannelSftp) channel).put(remote, null, mode, offset);
					copied = StreamUtils.copyStream(chunk.stream, new BufferedOutputStream(out, 32768), offset, chunk.start, 32768, progress, true);

					// Only the SFTP path stats the file, so scp uploads return no shareInfo.
					attr = ((ChannelSftp) channel).stat(remote);
				}

				// stat
				final FileInfo fii = FileInfo.init(this, ruri, false);
				// As in findItem, setSize carries a time in milliseconds in this class and
				// extraSize the byte count.
				fii.setSize(System.currentTimeMillis());
				fii.extraSize = copied;

				if (attr != null) {
					fii.shareInfo = convertAttributes(attr);
				}

				return fii;
			} finally {
				if (channel != null) {
					channel.disconnect();
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Creates the directory at path and sets its mode from the digits 775 read as octal. A
	 * non-SFTP failure is wrapped as SftpException id 4. It then stats the new directory and
	 * reports the path and the item to progress, in that order.
	 */
	@Override
	public FileInfo fetchItemWithRetries(final String path, final ProgressListener progress, int retries) throws JSchException, SftpException, CryptoException, DecodeException,
			AuthException2, IOException {
		final String remote = UriUtils.toRemotePath(path);

		final ChannelSftp channel = (ChannelSftp) prepareFile("sftp");
		try {
			connectChannel(channel);
			applyEncoding(channel);

			// Mkdir
			boolean mkok = false;

			try {
				channel.mkdir(remote);
				mkok = true;
			} catch (Exception ex) {
				if (ex instanceof SftpException) {
					throw (SftpException) ex;
				} else {
					throw new SftpException(4, "", ex);
				}
			}
			if (mkok) {
				channel.chmod(CommonUtils.parseOctal(775), remote);
			}

			final SftpATTRS attr = channel.stat(remote);

			// stat
			final FileInfo fi = FileInfo.init(this, path, true);
			fi.setSize(System.currentTimeMillis());
			fi.shareInfo = convertAttributes(attr);

			if (progress != null) {
				progress.onProgressPath(fi.path, true);
				progress.onProgressFi(fi);
			}

			return fi;
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
		}
	}

	/**
	 * Lists the parent directory and returns the first entry the filter accepts. It returns null
	 * when none is accepted or the thread is interrupted. Failures pass through translateError and
	 * then escape undeclared.
	 */
	@Override
	public FileInfo findItem(String path, ItemFilter l) {
		try {
			if (AppUtils.isMainThread()) {
				NetTask t = new NetTask();
				return (FileInfo) android.a.c.c.c_2.a(t, 2, path, l).e.get();
			}

			final Uri n = UriUtils.parseUri(path);
			final String dir = UriUtils.uriToPath(n);
			final String baseDir = n.getScheme() + "://" + n.getAuthority();

			ChannelSftp channel = null;
			try {
				channel = (ChannelSftp) prepareFile("sftp");
				connectChannel(channel);
				applyEncoding(channel);

				final List<ChannelSftp.LsEntry> items = channel.ls(dir);
				final Thread t = Thread.currentThread();

				for (final ChannelSftp.LsEntry item : items) {
					if (t.isInterrupted()) {
						return null;
					}
					if (".".equals(item.getFilename()) || "..".equals(item.getFilename())) {
						continue;
					}

					String fname = item.getFilename();
					SftpATTRS attr = item.getAttrs();
					FileInfo fi = FileInfo.init(this, path + "/" + fname, attr.isDir());
					// SFTP mtime is in seconds, so multiplying by 1000 gives milliseconds.
					fi.setSize(attr.getMTime() * 1000L);
					fi.extraSize = attr.getSize();

					fi.shareInfo = convertAttributes(attr);

					// Check for link
					if (item.getAttrs().isLink()) {
						String linkedTo = null;
						final String relativePath = AppUtils.joinPath(dir, fi.getName());

						try {
							linkedTo = channel.readlink(relativePath);

							DebugLog.logDebugTag(TAG, "Linked_to: " + linkedTo);
							if (!TextUtils.isEmpty(linkedTo)) {
								fi.aliasPath = AppUtils.joinPath(baseDir, linkedTo);

								final SftpATTRS dx = channel.stat(linkedTo);
								if (dx != null) {
									DebugLog.logDebugTag(TAG, "ATTR: " + dx.isDir());
									fi.remote = dx.isDir();
								} else {
									DebugLog.logDebugTag(TAG, "ATTR: NULL!");
								}
							}
						} catch (Exception e) {
							DebugLog.logErrorThrowable(TAG, "1", e);
						}

						if (TextUtils.isEmpty(linkedTo)) {
							fi.remote = true;
							fi.aliasPath = AppUtils.joinPath(baseDir, "unknown");
						}
					}

					if (l.acceptItem(fi)) {
						return fi;
					}
				}
				return null;
			} catch (Exception e) {
				translateError(e);
				throw e;
			} finally {
				if (channel != null) {
					channel.disconnect();
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Tries up to two times; on success the SFTP get stream is wrapped by closeWithChannel, so
	 * closing it disconnects its channel. Failures are logged and null is returned.
	 */
	@Override
	public InputStream openStream(FileInfo file, long offset) {
		final String dir = UriUtils.toRemotePath(file.path);
		InputStream inp = null;
		Channel channel = null;

		try {
			if (AppUtils.isMainThread()) {
				final NetTask t = new NetTask();
				return (InputStream) android.a.c.c.c_2.a(t, 0, file, offset).e.get();
			}

			for (int x = 0; x < 2; x++) {
				try {
					channel = prepareFile("sftp");

					connectChannel(channel);
					applyEncoding(channel);

					inp = closeWithChannel(((ChannelSftp) channel).get(dir, null, offset), channel);
					// break leaves the loop before the disconnect below, so the successful channel
					// stays open.
					break;
				} catch (Throwable e1) {
					inp = null;
				}
				// The channel stays open while the stream is in use; only failed attempts are closed
				if (channel != null) {
					channel.disconnect();
				}
			}

			inp = new BufferedFileInput(inp, 32768);
			return inp;
		} catch (Exception e) {
			if (channel != null) {
				channel.disconnect();
			}

			DebugLog.logErrorThrowable(TAG, "2", e);
			return null;
		}
	}

	@Override
	public String getFileId(FileInfo file) {
		return UriUtils.toRemotePath(file.path);
	}

	/**
	 * fileInfo.remote decides whether a directory tree or a single file is deleted. The result is
	 * deleteTree's, so a simulated run returns false.
	 */
	@Override
	public boolean refreshItem(FileInfo fileInfo, int mode, ProgressListener progress, boolean simulate) throws JSchException, CryptoException, DecodeException, AuthException2,
			IOException {
		ChannelSftp channel = null;
		final String dir = UriUtils.toRemotePath(fileInfo.path);
		try {
			channel = (ChannelSftp) prepareFile("sftp");
			connectChannel(channel);
			applyEncoding(channel);

			return deleteTree(channel, dir, fileInfo.remote, simulate);
		} catch (SftpException e) {
			// CloudService does not list SFTP errors; they pass on undeclared
			throw sneakyThrow(e);
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
		}
	}

	/**
	 * Reads the mode digits as octal, e.g. 644 becomes 0644. Any failure is logged and gives
	 * false; this method never throws.
	 */
	@Override
	public boolean checkStatus(String symPath, int mode, boolean isRoot) {
		try {
			if (AppUtils.isMainThread()) {
				NetTask t = new NetTask();
				return (Boolean) android.a.c.c.c_2.a(t, 6, symPath, mode, isRoot).e.get();
			}

			final String dir = UriUtils.toRemotePath(symPath);

			ChannelSftp channel = null;
			try {
				channel = (ChannelSftp) prepareFile("sftp");

				connectChannel(channel);
				applyEncoding(channel);

				channel.chmod(CommonUtils.parseOctal(mode), dir);

				return true;
			} catch (Exception e) {
				DebugLog.logErrorThrowable(TAG, "CHMOD", e);
				return false;
			} finally {
				if (channel != null) {
					channel.disconnect();
				}
			}
		} catch (Exception e) {
			DebugLog.logErrorThrowable(TAG, "CHMOD", e);
			return false;
		}
	}

	/**
	 * Streams are taken before connect, so no output is missed. Stdout is read fully before
	 * stderr, and lines are joined without separators, e.g. "a\nb\n" gives "ab". A negative exit
	 * status means none was set yet. It connects directly, without connectChannel's retry, so
	 * session-down messages only null the session for the next call.
	 */
	@Override
	public String[] getLinks(String query, String cmd) throws JSchException, CryptoException, DecodeException, AuthException2, IOException {
		ChannelExec channel = null;
		BufferedReader bIn = null;
		BufferedReader bErr = null;

		try {
			channel = (ChannelExec) prepareFile("exec");
			bIn = new BufferedReader(new InputStreamReader(channel.getInputStream()));
			bErr = new BufferedReader(new InputStreamReader(channel.getErrStream()));

			channel.setCommand(cmd);
			channel.connect(timeout);

			final StringBuilder output = new StringBuilder();
			String buffer;
			while ((buffer = bIn.readLine()) != null) {
				output.append(buffer);
			}
			while ((buffer = bErr.readLine()) != null) {
				output.append(buffer);
			}

			final int status = channel.getExitStatus();
			DebugLog.logInfo(status < 0 ? "Done, but exit status not set!" : (status > 0 ? "Done, but with error!" : "Done!"));

			return new String[] { output.toString() };
		} catch (JSchException e) {
			final String m = PathUtils.describeError(e);
			if (m.contains("session is down") || m.contains("channel is not opened")) {
				session = null;
			}
			throw e;
		} catch (Exception e) {
			DebugLog.logErrorTag(TAG, "Couldn't execute command. " + e);
			translateError(e);
			throw e;
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
			CommonUtils.closeQuietly(bIn);
			CommonUtils.closeQuietly(bErr);
		}
	}

	@Override
	public int getMaxParallelUploads() {
		return 32 * 1024;
	}

	@Override
	public String getRemotePath(FileInfo root) {
		return UriUtils.toRemotePath(root.path);
	}

	@Override
	public String getParentPath(String path) {
		return UriUtils.toRemotePath(path);
	}

	/**
	 * Passes mode to chown as the owner id. It returns true on success and false, after logging,
	 * on any failure.
	 */
	@Override
	public boolean supportsRange(String symPath, int mode, boolean isRoot) {
		ChannelSftp channel = null;
		try {
			if (AppUtils.isMainThread()) {
				NetTask t = new NetTask();
				return (Boolean) android.a.c.c.c_2.a(t, 4, symPath, mode, isRoot).e.get();
			}

			final String root = UriUtils.toRemotePath(symPath);

			try {
				channel = (ChannelSftp) prepareFile("sftp");

				connectChannel(channel);
				applyEncoding(channel);
			} catch (Exception e) {
				DebugLog.logErrorThrowable(TAG, "CHOWN", e);
				return false;
			}

			// Try changing the owner
			try {
				channel.chown(mode, root);
			} catch (Exception x) {
				if (x instanceof SftpException) {
					throw (SftpException) x;
				} else {
					throw new SftpException(4, "", x);
				}
			}

			return true;
		} catch (Exception e) {
			DebugLog.logErrorThrowable(TAG, "CHOWN", e);
			return false;
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
		}
	}

	/**
	 * Creates a symlink at path pointing to target; servers below SFTP version 3 are refused with
	 * SftpException id 8. Errors propagate as declared, and success returns true.
	 */
	@Override
	public boolean authorize(final String path, final String target) throws JSchException, SftpException, CryptoException, DecodeException, AuthException2, IOException, InterruptedException,
			ExecutionException {
		ChannelSftp channel = null;

		try {
			if (AppUtils.isMainThread()) {
				final NetTask t = new NetTask();
				return (Boolean) android.a.c.c.c_2.a(t, 7, path, target).e.get();
			}

			final String remote_oldpath = UriUtils.toRemotePath(target);
			final String remote_newpath = UriUtils.toRemotePath(path);

			channel = (ChannelSftp) prepareFile("sftp");

			connectChannel(channel);
			applyEncoding(channel);

			// Symlinks need SFTP protocol version 3 or later
			if (channel.getServerVersion() < 3) {
				throw new SftpException(8, "The remote sshd is too old to support symlink operation.");
			}

			// Compose symlink command
			try {
				channel.symlink(remote_oldpath, remote_newpath);
			} catch (Exception e) {
				if (e instanceof SftpException) {
					throw (SftpException) e;
				} else {
					throw new SftpException(4, "", e);
				}
			}
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
		}

		return true;
	}

	/**
	 * Sets the group of symPath to gid; like supportsRange it returns false, after logging, on any
	 * failure.
	 */
	@Override
	public boolean isAvailable(String symPath, int gid, boolean isRoot) {
		ChannelSftp channel = null;
		try {
			if (AppUtils.isMainThread()) {
				NetTask t = new NetTask();
				return (Boolean) android.a.c.c.c_2.a(t, 5, symPath, gid, isRoot).e.get();
			}

			final String root = UriUtils.toRemotePath(symPath);

			try {
				channel = (ChannelSftp) prepareFile("sftp");

				connectChannel(channel);
				applyEncoding(channel);
			} catch (Exception e) {
				DebugLog.logErrorThrowable(TAG, "CHGRP", e);
				return false;
			}

			// Try changing owner/group
			try {
				channel.chgrp(gid, root);
			} catch (Exception x) {
				if (x instanceof SftpException) {
					throw (SftpException) x;
				} else {
					throw new SftpException(4, "", x);
				}
			}

			return true;
		} catch (Exception e) {
			DebugLog.logErrorThrowable(TAG, "CHGRP", e);
			return false;
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
		}
	}

	/**
	 * Opens the whole file from offset 0 only when readable; otherwise, or on error, it returns
	 * null.
	 */
	@Override
	public InputStream openThumbnail(String path) {
		InputStream inp = null;
		FileInfo fi;
		try {
			if (readable) {
				fi = FileInfo.init(this, path, false);
				inp = openStream(fi, 0);
			}
		} catch (Exception e) {
			inp = null;
		}
		return inp;
	}

	/**
	 * Lists the profile property names with empty defaults; LinkedHashMap keeps this insertion
	 * order for callers.
	 */
	@Override
	public Map<String, String> getExtras() {
		final LinkedHashMap<String, String> extras = new LinkedHashMap<String, String>();
		extras.put("private_key_path", "");
		extras.put("private_key_base64", "");
		extras.put("passphrase", "");
		extras.put("public_key_path", "");
		extras.put("public_key_base64", "");
		extras.put("proxy_http", "");
		extras.put("proxy_socks5", "");
		extras.put("known_hosts_path", "");
		extras.put("known_hosts_base64", "");
		extras.put("port", "");
		extras.put("scp", "");
		extras.put("encoding", "");
		extras.put("compression", "");
		extras.put("connect_timeout", "");
		extras.put("thumbnail", "");
		return extras;
	}

	@Override
	public boolean isAuthenticated() {
		return false;
	}

	/**
	 * Drops the session so the next operation reconnects with fresh profile settings; errors from
	 * disconnect are ignored.
	 */
	@Override
	public void refreshToken() {
		try {
			if (session != null) {
				session.disconnect();
				session = null;
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * The finally block disconnects the channel even when closing the stream throws.
	 */
	private static InputStream closeWithChannel(final InputStream in, final Channel channel) {
		return new FilterInputStream(in) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					channel.disconnect();
				}
			}
		};
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Erasure makes the cast unchecked, so the throwable leaves as is; the RuntimeException
		// return type lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}

	/**
	 * check returns 0 for every host and key, and add and remove do nothing, so no key is
	 * remembered between sessions. connect() installs it only when JSch's repository holds no
	 * keys.
	 */
	static final class EmptyHostKeyRepository implements HostKeyRepository {
		private static final HostKey[] emptyKeys = new HostKey[0];

		@Override
		public int check(String host, byte[] key) {
			return 0;
		}

		@Override
		public String getKnownHostsRepositoryID() {
			return "";
		}

		@Override
		public HostKey[] getHostKey() {
			return emptyKeys;
		}

		@Override
		public HostKey[] getHostKey(String host, String type) {
			return emptyKeys;
		}

		@Override
		public void remove(String host, String type) {
			// nop
		}

		@Override
		public void remove(String host, String type, byte[] key) {
			// nop
		}

		@Override
		public void add(HostKey hostKey, UserInfo userInfo) {
			// nop
		}
	}

}
