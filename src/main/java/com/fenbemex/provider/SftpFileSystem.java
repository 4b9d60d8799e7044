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

import com.d.a.ae;
import com.d.a.af;
import com.d.a.ak;
import com.d.a.am;
import com.d.a.aw;
import com.d.a.b_2;
import com.d.a.bc;
import com.d.a.bd;
import com.d.a.bo;
import com.d.a.bp;
import com.d.a.bq;
import com.d.a.ce;
import com.d.a.cf;
import com.d.a.e_2;
import com.d.a.h_2;
import com.fenbemex.AppImpl;
import com.fenbemex.ProgressListener;
import com.fenbemex.UriRecord;
import com.fenbemex.activities.PreferenceActivity;
import com.fenbemex.fileio.BufferedFileInput;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.fileinfo.StreamChunker.StreamChunk;
import com.fenbemex.provider.BaseExplorer.ListingFilter;
import com.fenbemex.resources.PackageHelper;
import com.fenbemex.resources.PermissionHelper.FileOwnership;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import errors.AuthException2;
import errors.CryptoException;
import errors.DecodeException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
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

final class SftpFileSystem extends NetExplorer {
	private static final String TAG = "SFTPExplorer";

	private final String location;
	private final boolean readable;

	private bo session;
	private boolean useScp;
	private int timeout = 30000;
	private String encoding = "UTF-8";

	static {
		ak.a(new aw() {

			@Override
			public boolean a() {
				return true;
			}

			@Override
			public void a(int level, String message) {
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

	private final static FileOwnership convertAttributes(bp e) {
		return new FileOwnership(e.a(), "" + e.c, "" + e.d);
	}

	private void applyEncoding(b_2 channel) {
		try {
			((h_2) channel).j(encoding);
		} catch (bq e) {
			DebugLog.logWarnThrowable(TAG, "4", e);
		}
	}

	private static void translateError(Exception e) throws CryptoException, DecodeException, AuthException2 {
		final String msg = PathUtils.describeError(e).toLowerCase();
		final String mmsg = msg.toLowerCase();

		if (e instanceof bq) {
			bq ex = ((bq) e);
			if (ex.a == 2) {
				throw new DecodeException(msg);
			}
			if (ex.a == 6 || ex.a == 7) {
				throw new CryptoException(msg);
			}
		}
		if (e instanceof am) {
			if (mmsg.contains("auth fail")) {
				DebugLog.logErrorException(TAG, e);
				throw new AuthException2(msg);
			}
			if (mmsg.contains("connection refused") || mmsg.contains("no route to host")) {
				throw new CryptoException(msg);
			}
		}
	}

	private boolean deleteTree(final h_2 channel, final String path, final boolean isDir, final boolean simulate) {
		Thread t = Thread.currentThread();
		if (isDir) {
			@SuppressWarnings("unchecked")
			final Vector<h_2.b_2> subs = channel.b(path);
			for (h_2.b_2 r : subs) {
				if (t.isInterrupted()) {
					return false;
				}
				if (!".".equals(r.a) && !"..".equals(r.a)) {
					deleteTree(channel, AppUtils.joinPath(path, r.a), r.b.a(16384), simulate);
				}
			}
			if (!simulate) {
				channel.d(path);
				return true;
			}
		} else {
			if (!simulate) {
				channel.c(path);
				return true;
			}
		}
		return false;
	}

	private static byte[] loadPublicKey(UriRecord r) throws IOException {
		// Always prefer path for base64
		final String pkey_path = r.getProperties().getProperty("public_key_path");
		if (!TextUtils.isEmpty(pkey_path)) {
			InputStream inp = null;
			try {
				inp = LineBreaker.openInputStream(pkey_path);
				if (inp != null) {
					return StreamUtils.readBytes(inp, 1024, 0L, true);
				}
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

	private void connectChannel(b_2 channel) throws am, CryptoException, DecodeException, AuthException2, IOException {
		try {
			channel.b(timeout);
		} catch (am e) {
			final String msg = PathUtils.describeError(e);
			Log.d(TAG, "555");

			if (msg.contains("channel is not opened")) {
				session = null;
				connect();
				channel.b(timeout);
			}
			throw e;
		}
	}

	private static byte[] loadPrivateKey(UriRecord r) throws IOException {
		// Always prefer path for base64
		final String pkey_path = r.getProperties().getProperty("private_key_path");
		if (!TextUtils.isEmpty(pkey_path)) {
			InputStream inp = null;
			try {
				inp = LineBreaker.openInputStream(pkey_path);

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

	private b_2 prepareFile(String channelType) throws am, CryptoException, DecodeException, AuthException2, IOException {
		connect();
		try {
			return session.a(channelType);
		} catch (am e) {
			final String msg = PathUtils.describeError(e);
			if (msg.contains("session is down")) {
				session = null;
				connect();
				return session.a(channelType);
			}
			throw e;
		}
	}

	private void connect() throws CryptoException, DecodeException, AuthException2, IOException {
		if (session != null && session.d) {
			return;
		}

		UriRecord r = AppImpl.profiles.getProfile(location, 14);

		if (r == null) {
			throw new DecodeException();
		}

		// Character encoding configured for this server
		encoding = r.getEncoding();

		try {
			int S = 1000;
			ak jsch = new ak();
			this.session = TextUtils.isEmpty(r.kind) ? jsch.a(null, r.uri.getHost()) : jsch.a(r.kind, r.uri.getHost());
			this.session.a = cf.b("SSH-2.0-FenbeMex-" + PreferenceActivity.formatVersionInfo(PackageHelper.getSelfPackageInfo(), R.string.version));

			if (!TextUtils.isEmpty(r.label)) {
				this.session.y = cf.b(r.label);
			}

			session.a("PreferredAuthentications", "publickey,password");

			byte[] pkey = loadPrivateKey(r);
			if (pkey != null) {
				String passphrase = r.getProperties().getProperty("passphrase");
				try {
					final byte[] pkeybytes = TextUtils.isEmpty(passphrase) ? null : passphrase.getBytes(encoding);
					jsch.a("mi_private_key", pkey, loadPublicKey(r), pkeybytes);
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
					session.m = new bc(adr, prt);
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
					session.m = new bd(adr, prt);
				} catch (Throwable e2) {
					DebugLog.logErrorException(TAG, e2);
				}
			}

			// Port
			this.session.w = (r.uri.getPort() >= 0 ? r.uri.getPort() : 22);
			final String properPort = r.getProperties().getProperty("port");
			if (!TextUtils.isEmpty(properPort)) {
				try {
					final int p = Integer.parseInt(properPort);
					this.session.w = p;
				} catch (Exception e) {
					// do nothing
				}
			}

			// The scp way?
			final String scp = r.getProperties().getProperty("scp");
			if (!TextUtils.isEmpty(scp)) {
				useScp = scp.trim().equalsIgnoreCase("true") || scp.trim().equals("1");
			}

			String optCompression = r.getProperties().getProperty("compression");
			if (TextUtils.isEmpty(optCompression)) {
				optCompression = "1";
			}

			// Compression.
			if (AndroidVersion.atLeastSdk11() && (optCompression.trim().equalsIgnoreCase("true") || optCompression.trim().equals("1"))) {
				session.a("compression.s2c", "zlib@openssh.com,zlib,none");
				session.a("compression.c2s", "zlib@openssh.com,zlib,none");
				session.a("compression_level", "9");
			} else {
				session.a("compression.s2c", "none");
				session.a("compression.c2s", "none");
				session.a("compression_level", "0");
			}

			this.session.b(S);
			session.o = S;
			session.p = (3);

			// Default timeouts
			session.b(180000);

			// Connection timeout
			String sTimeout = r.getProperties().getProperty("connect_timeout");
			if (!TextUtils.isEmpty(sTimeout)) {
				this.timeout = CommonUtils.parseInt(sTimeout.trim());
				if (timeout < S) {
					timeout *= S;
				}
			}

			// Very strict key checking!
			this.session.a("StrictHostKeyChecking", "yes");

			String knowHostsPath = r.getProperties().getProperty("known_hosts_path");
			if (!TextUtils.isEmpty(knowHostsPath)) {
				InputStream inp = null;
				try {
					inp = LineBreaker.openInputStream(knowHostsPath);
					if (inp != null) {
						jsch.a(inp);
					} else {
						throw new IOException("Loading hosts failed");
					}
				} catch (Throwable e) {
					DebugLog.logErrorFormat(TAG, "KnownHostPath", knowHostsPath + " >> " + e);
				} finally {
					CommonUtils.closeQuietly(inp);
				}
			}

			final String knownHostsB64 = r.getProperties().getProperty("known_hosts_base64");
			if (!TextUtils.isEmpty(knownHostsB64)) {
				try {
					jsch.a(new ByteArrayInputStream(Base64Codec.decode(knownHostsB64, 3)));
				} catch (Throwable e) {
					DebugLog.logErrorThrowable(TAG, "KnownHost", e);
				}
			}

			// if both none declared then just drop strict
			if (TextUtils.isEmpty(knowHostsPath) && TextUtils.isEmpty(knownHostsB64)) {
				this.session.a("StrictHostKeyChecking", "no");
			}

			// No known hosts loaded: use a repository that accepts every host key
			final ae[] knowHosts = jsch.b().b();
			final boolean emptyKnown = knowHosts.length == 0;
			if (emptyKnown) {
				session.q = (new EmptyHostKeyRepository());
			}

			session.a(timeout);
		} catch (am e) {
			DebugLog.logErrorThrowable(TAG, "JSchException", e);
			if (session != null) {
				session.a();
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
				session.a();
			}
			session = null;
			throw e;
		}
	}

	@Override
	public FileInfo createFolder(final FileInfo parent, String name) throws am, CryptoException, DecodeException, AuthException2, IOException {
		final String dir = UriUtils.toRemotePath(parent.path);
		final String remote = AppUtils.joinPath(AppUtils.getParentPath(dir), name);
		final h_2 channel = (h_2) prepareFile("sftp");

		try {
			connectChannel(channel);
			applyEncoding(channel);

			channel.a(dir, remote);

			// Copy the item and point it at the new path
			final FileInfo fi = parent.copy();
			fi.initQuery(this, AppUtils.joinPath(parent.getParentPath(), name));
			return fi;
		} finally {
			if (channel != null) {
				channel.g();
			}
		}
	}

	@Override
	public FileInfo renameItem(FileInfo item, String newName, ProgressListener progress) throws am, CryptoException, DecodeException, AuthException2, IOException {
		final String oldName = UriUtils.toRemotePath(item.path);
		final String remoteName = UriUtils.toRemotePath(newName);

		final h_2 channel = (h_2) prepareFile("sftp");
		try {
			connectChannel(channel);
			applyEncoding(channel);
			channel.a(oldName, remoteName);

			final FileInfo fi = item.copy();
			fi.initQuery(this, newName);
			return fi;
		} finally {
			if (channel != null) {
				channel.g();
			}
		}
	}

	@Override
	public FileInfo uploadChunk(final StreamChunker r, final long offset, String ruri, final ProgressListener progress, final Properties hints, boolean fix) {
		try {
			b_2 channel = null;

			InputStream inp = null;
			OutputStream out = null;

			bp attr = null;
			long copied = -1;
			final String remote = UriUtils.toRemotePath(ruri);

			final String name = PathUtils.getFileName(remote);

			final StreamChunk chunk = r.nextChunk(offset);
			if (progress != null) {
				progress.onProgress(offset, chunk.length);
			}

			try {
				if (useScp) {
					channel = (e_2) prepareFile("exec");
					((e_2) channel).b("scp -tq " + remote);

					BufferedOutputStream output = null;
					try {
						connectChannel(channel);

						out = channel.f();
						inp = channel.c();

						if (com.d.c.a_2.a(inp) != 0) {
							throw new Exception();
						}

						String command = "C0644 " + chunk.length + " " + name + "\n";
						out.write(command.getBytes());
						out.flush();

						if (com.d.c.a_2.a(inp) != 0) {
							throw new Exception();
						}

						output = new BufferedOutputStream(out, 32768);
						copied = StreamUtils.copyStream(chunk.stream, output, offset, chunk.length, 32768, progress, false);

						out.write(0);
						out.flush();

						if (com.d.c.a_2.a(inp) != 0) {
							throw new Exception();
						}
					} finally {
						CommonUtils.closeQuietly(output);
						CommonUtils.closeQuietly(chunk);
						CommonUtils.closeQuietly(inp);
						CommonUtils.closeQuietly(out);
					}
				} else {
					channel = prepareFile("sftp");

					connectChannel(channel);
					applyEncoding(channel);

					final int mode = offset > 0 ? 2 : 0;
					out = ((h_2) channel).a(remote, mode, offset);
					copied = StreamUtils.copyStream(chunk.stream, new BufferedOutputStream(out, 32768), offset, chunk.length, 32768, progress, true);

					attr = ((h_2) channel).f(remote);
				}

				// stat
				final FileInfo fii = FileInfo.init(this, ruri, false);
				fii.setSize(System.currentTimeMillis());
				fii.extraSize = copied;

				if (attr != null) {
					fii.shareInfo = convertAttributes(attr);
				}

				return fii;
			} finally {
				if (channel != null) {
					channel.g();
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public FileInfo fetchItemWithRetries(final String path, final ProgressListener progress, int retries) throws am, bq, CryptoException, DecodeException,
			AuthException2, IOException {
		final String remote = UriUtils.toRemotePath(path);

		final h_2 channel = (h_2) prepareFile("sftp");
		try {
			connectChannel(channel);
			applyEncoding(channel);

			// Mkdir
			boolean mkok = false;

			try {
				((com.d.a.b_2.a_2) channel.J).a();
				byte[] _dir = cf.b(channel.h(remote), channel.K);
				channel.H.a();
				channel.a((byte) 14, _dir.length + 9 + 4);
				channel.G.a(channel.v++);
				channel.G.b(_dir);
				channel.G.a(0);
				channel.i().a(channel.H, channel, _dir.length + 9 + 4 + 4);
				final h_2.a_2 response = channel.new a_2();
				final h_2.a_2 ret = channel.a(channel.G, response);
				final int length = ret.a;
				final int type = ret.b;
				channel.b(channel.G, length);
				if (type != 101) {
					throw new bq(4, "");
				}
				int id = channel.G.c();
				if (id != 0) {
					channel.a(channel.G, id);
				}
				mkok = true;
			} catch (Exception ex) {
				if (ex instanceof bq) {
					throw (bq) ex;
				} else {
					throw new bq("", (ex));
				}
			}
			if (mkok) {
				channel.a(CommonUtils.parseOctal(775), remote);
			}

			final bp attr = channel.f(remote);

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
				channel.g();
			}
		}
	}

	@Override
	public FileInfo findItem(String path, ListingFilter l) {
		try {
			if (AppUtils.isMainThread()) {
				NetTask t = new NetTask();
				return (FileInfo) android.a.c.c.c_2.a(t, 2, path, l).e.get();
			}

			final Uri n = UriUtils.parseUri(path);
			final String dir = UriUtils.uriToPath(n);
			final String baseDir = n.getScheme() + "://" + n.getAuthority();

			h_2 channel = null;
			try {
				channel = (h_2) prepareFile("sftp");
				connectChannel(channel);
				applyEncoding(channel);

				@SuppressWarnings("unchecked")
				final List<h_2.b_2> items = channel.b(dir);
				final Thread t = Thread.currentThread();

				for (final h_2.b_2 item : items) {
					if (t.isInterrupted()) {
						return null;
					}
					if (".".equals(item.a) || "..".equals(item.a)) {
						continue;
					}

					String fname = item.a;
					bp attr = item.b;
					FileInfo fi = FileInfo.init(this, path + "/" + fname, attr.a(16384));
					fi.setSize(attr.g * 1000L);
					fi.extraSize = attr.b;

					fi.shareInfo = convertAttributes(attr);

					// Check for link
					if (item.b.a(40960)) {
						String linkedTo = null;
						final String relativePath = AppUtils.joinPath(dir, fi.getName());

						try {
							linkedTo = channel.k(relativePath);

							DebugLog.logDebugTag(TAG, "Linked_to: " + linkedTo);
							if (!TextUtils.isEmpty(linkedTo)) {
								fi.aliasPath = AppUtils.joinPath(baseDir, linkedTo);

								final bp dx = channel.f(linkedTo);
								if (dx != null) {
									DebugLog.logDebugTag(TAG, "ATTR: " + dx.a(16384));
									fi.remote = dx.a(16384);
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

					if (l.accept(fi)) {
						return fi;
					}
				}
				return null;
			} catch (Exception e) {
				translateError(e);
				throw e;
			} finally {
				if (channel != null) {
					channel.g();
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public InputStream openStream(FileInfo file, long offset) {
		final String dir = UriUtils.toRemotePath(file.path);
		InputStream inp = null;
		b_2 channel = null;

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

					inp = ((h_2) channel).a(dir, offset);
					break;
				} catch (Throwable e1) {
					inp = null;
				}
				// The channel stays open while the stream is in use; only failed attempts are closed
				if (channel != null) {
					channel.g();
				}
			}

			inp = new BufferedFileInput(inp, 32768);
			return inp;
		} catch (Exception e) {
			if (channel != null) {
				channel.g();
			}

			DebugLog.logErrorThrowable(TAG, "2", e);
			return null;
		}
	}

	@Override
	public String getFileId(FileInfo file) {
		return UriUtils.toRemotePath(file.path);
	}

	@Override
	public boolean refreshItem(FileInfo fileInfo, int mode, ProgressListener progress, boolean simulate) throws am, CryptoException, DecodeException, AuthException2,
			IOException {
		h_2 channel = null;
		final String dir = UriUtils.toRemotePath(fileInfo.path);
		try {
			channel = (h_2) prepareFile("sftp");
			connectChannel(channel);
			applyEncoding(channel);

			return deleteTree(channel, dir, fileInfo.remote, simulate);
		} finally {
			if (channel != null) {
				channel.g();
			}
		}
	}

	@Override
	public boolean checkStatus(String symPath, int mode, boolean isRoot) {
		try {
			if (AppUtils.isMainThread()) {
				NetTask t = new NetTask();
				return (Boolean) android.a.c.c.c_2.a(t, 6, symPath, mode, isRoot).e.get();
			}

			final String dir = UriUtils.toRemotePath(symPath);

			h_2 channel = null;
			try {
				channel = (h_2) prepareFile("sftp");

				connectChannel(channel);
				applyEncoding(channel);

				channel.a(CommonUtils.parseOctal(mode), dir);

				return true;
			} catch (Exception e) {
				DebugLog.logErrorThrowable(TAG, "CHMOD", e);
				return false;
			} finally {
				if (channel != null) {
					channel.g();
				}
			}
		} catch (Exception e) {
			DebugLog.logErrorThrowable(TAG, "CHMOD", e);
			return false;
		}
	}

	@Override
	public String[] getLinks(String query, String cmd) throws am, CryptoException, DecodeException, AuthException2, IOException {
		e_2 channel = null;
		BufferedReader bIn = null;
		BufferedReader bErr = null;

		try {
			channel = (e_2) prepareFile("exec");
			bIn = new BufferedReader(new InputStreamReader(channel.c()));
			bErr = new BufferedReader(new InputStreamReader(channel.d()));

			channel.b(cmd);
			channel.b(timeout);

			final StringBuilder output = new StringBuilder();
			String buffer;
			while ((buffer = bIn.readLine()) != null) {
				output.append(buffer);
			}
			while ((buffer = bErr.readLine()) != null) {
				output.append(buffer);
			}

			final int status = channel.q;
			DebugLog.logInfo(status < 0 ? "Done, but exit status not set!" : (status > 0 ? "Done, but with error!" : "Done!"));

			return new String[] { output.toString() };
		} catch (am e) {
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
				channel.g();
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

	@Override
	public boolean supportsRange(String symPath, int mode, boolean isRoot) {
		h_2 channel = null;
		try {
			if (AppUtils.isMainThread()) {
				NetTask t = new NetTask();
				return (Boolean) android.a.c.c.c_2.a(t, 4, symPath, mode, isRoot).e.get();
			}

			final String root = UriUtils.toRemotePath(symPath);

			try {
				channel = (h_2) prepareFile("sftp");

				connectChannel(channel);
				applyEncoding(channel);
			} catch (Exception e) {
				DebugLog.logErrorThrowable(TAG, "CHOWN", e);
				return false;
			}

			// Try changing the owner
			try {
				((com.d.a.b_2.a_2) channel.J).a();

				@SuppressWarnings("unchecked")
				final Vector<String> subs = channel.g(channel.h(root));
				final int cnt = subs.size();
				String sub;
				bp attrs;

				for (int i = 0; i < cnt; i++) {
					sub = subs.elementAt(i);

					attrs = channel.e(sub);
					attrs.a = 0;

					// New owner
					attrs.a(mode, attrs.d);
					channel.a(sub, attrs);
				}
			} catch (Exception x) {
				if (x instanceof bq) {
					throw (bq) x;
				} else {
					throw new bq("", (x));
				}
			}

			return true;
		} catch (Exception e) {
			DebugLog.logErrorThrowable(TAG, "CHOWN", e);
			return false;
		} finally {
			if (channel != null) {
				channel.g();
			}
		}
	}

	@Override
	public boolean authorize(final String path, final String target) throws am, bq, CryptoException, DecodeException, AuthException2, IOException, InterruptedException,
			ExecutionException {
		h_2 channel = null;

		try {
			if (AppUtils.isMainThread()) {
				final NetTask t = new NetTask();
				return (Boolean) android.a.c.c.c_2.a(t, 7, path, target).e.get();
			}

			final String remote_oldpath = UriUtils.toRemotePath(target);
			final String remote_newpath = UriUtils.toRemotePath(path);

			channel = (h_2) prepareFile("sftp");

			connectChannel(channel);
			applyEncoding(channel);

			// Symlinks need SFTP protocol version 3 or later
			if (channel.I < 3) {
				throw new bq(8, "The remote sshd is too old to support symlink operation.");
			}

			// Compose symlink command
			try {
				((com.d.a.b_2.a_2) channel.J).a();
				String absOldpath = channel.h(remote_oldpath);
				String sourcel = channel.h(remote_newpath);
				String targetl = channel.i(absOldpath);
				if (remote_oldpath.charAt(0) != '/') {
					String cwd = channel.o();
					targetl = targetl.substring(cwd.length() + (cwd.endsWith("/") ? 0 : 1));
				}

				if (h_2.a(sourcel, (byte[][]) null)) {
					throw new bq(4, sourcel);
				}

				final String unquoted = cf.a(sourcel);
				byte[] _target = cf.b(unquoted, channel.K);
				byte[] _path = cf.b(targetl, channel.K);

				channel.a((byte) 20, _path, _target, null);

				com.d.a.h_2.a_2 response = channel.new a_2();
				com.d.a.h_2.a_2 ret = channel.a(channel.G, response);
				int length = ret.a;
				int type = ret.b;

				channel.b(channel.G, length);

				if (type != 101) {
					throw new bq(4, "");
				}

				int i = channel.G.c();

				if (i != 0) {
					channel.a(channel.G, i);
				}
			} catch (Exception e) {
				if (e instanceof bq) {
					throw (bq) e;
				} else {
					throw new bq("", (e));
				}
			}
		} finally {
			if (channel != null) {
				channel.g();
			}
		}

		return true;
	}

	@Override
	public boolean changeGroup(String symPath, int gid, boolean isRoot) {
		h_2 channel = null;
		try {
			if (AppUtils.isMainThread()) {
				NetTask t = new NetTask();
				return (Boolean) android.a.c.c.c_2.a(t, 5, symPath, gid, isRoot).e.get();
			}

			final String root = UriUtils.toRemotePath(symPath);

			try {
				channel = (h_2) prepareFile("sftp");

				connectChannel(channel);
				applyEncoding(channel);
			} catch (Exception e) {
				DebugLog.logErrorThrowable(TAG, "CHGRP", e);
				return false;
			}

			// Try changing owner/group
			try {
				((com.d.a.b_2.a_2) channel.J).a();

				@SuppressWarnings("unchecked")
				final Vector<String> subs = channel.g(channel.h(root));
				final int cnt = subs.size();
				String sub;
				bp attrs;

				for (int i = 0; i < cnt; i++) {
					sub = subs.elementAt(i);
					attrs = channel.e(sub);
					attrs.a = 0;

					// New owner/group
					attrs.a(attrs.c, gid);
					channel.a(sub, attrs);
				}
			} catch (Exception x) {
				if (x instanceof bq) {
					throw (bq) x;
				} else {
					throw new bq("", (x));
				}
			}

			return true;
		} catch (Exception e) {
			DebugLog.logErrorThrowable(TAG, "CHGRP", e);
			return false;
		} finally {
			if (channel != null) {
				channel.g();
			}
		}
	}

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

	@Override
	public void refreshToken() {
		try {
			if (session != null) {
				session.a();
				session = null;
			}
		} catch (Throwable e) {
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	static final class EmptyHostKeyRepository implements af {
		private static final ae[] emptyKeys = new ae[0];

		@Override
		public int a(String host, byte[] key) {
			return 0;
		}

		@Override
		public String a() {
			return "";
		}

		@Override
		public ae[] b() {
			return emptyKeys;
		}

		@Override
		public ae[] b(String host, String type) {
			return emptyKeys;
		}

		@Override
		public void a(String host, String type) {
			// nop
		}

		@Override
		public void a(ae hostKey, ce userInfo) {
			// nop
		}
	}

}
