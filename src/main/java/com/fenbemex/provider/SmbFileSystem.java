/*
 * Exposes an SMB share through the NetExplorer operations. At construction it picks either the
 * jcifs-based SMB 1 path or the Smb2 addon, whose methods are called by name through callMethod on
 * a connection object created when first needed. Each network operation first calls connect(),
 * which reads the share's UriRecord and then either builds an NtlmPasswordAuthentication session
 * (SMB 1) or authenticates the Smb2 connection. Both paths turn their results into FileInfo
 * objects through toFileInfo or createFileInfo, and both of those end in resolveShortcut. Failures
 * pass through translateException, which maps message text to app exceptions. findItem,
 * openStream, updateSize and getFileInfo rerun themselves through a NetTask and block on its
 * result when called on the main thread, and quotaCache holds the last space stats of the share.
 */
package com.fenbemex.provider;

import app.util.AppUtils;
import app.util.DebugLog;
import util.LnkParser;
import app.util.PathUtils;
import app.util.StreamUtils;
import app.util.UriUtils;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.ProgressListener;
import com.fenbemex.UriRecord;
import com.fenbemex.addons.AddonRegistry;
import com.fenbemex.addons.Smb2;
import com.fenbemex.adapter.GridBase;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.fileio.BufferedFileInput;
import com.fenbemex.resources.Storages.Storage.SpaceStats;
import com.fenbemex.widgets.ListItemView;

import errors.AccessDeniedException;
import errors.AuthException;
import errors.AuthException2;
import errors.ConnectionLimitException;
import errors.CryptoException;
import errors.DecodeException;
import errors.StateException;
import errors.UnderflowException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import jcifs.Config;
import jcifs.UniAddress;
import jcifs.smb.NtlmPasswordAuthentication;

import lombok.SneakyThrows;
import network.NetworkAddressProvider;

public final class SmbFileSystem extends NetExplorer {

	/**
	 * jcifs credentials for SMB 1. This stays null on the SMB 2 path, so connect() re-checks the
	 * Smb2 session on every call, and refreshToken() clears it to force a new login.
	 */
	private NtlmPasswordAuthentication session;
	/**
	 * True when the Smb2 addon is installed and SMB 1 was not forced. It is fixed for the object's
	 * lifetime and chooses the SMB 2 or SMB 1 branch throughout the class.
	 */
	public final boolean useSmb2;
	/**
	 * Addon wrapper that is created only when useSmb2 is true; its connection field is filled in
	 * by getSmb2() on first use.
	 */
	private Smb2 smb2;
	private final boolean readOnly;
	private final boolean showHidden;
	private String url;
	/**
	 * Read from the record at each login in connect(). When true, target paths go through
	 * AppUtils.buildSafePath before rename, upload and fetch.
	 */
	private boolean fixIllegalChars;
	/**
	 * Last known space stats of the share, returned by getCacheEntry. Null means unknown; findItem
	 * then refreshes it when its search finds no match, and uploads and deletes set it back to
	 * null.
	 */
	private SpaceStats quotaCache;

	/**
	 * Sets the jcifs encoding through the static Config before anything else. The SMB 2 path is
	 * taken only when smb1 is false and the addon reports itself installed; otherwise smb2 stays
	 * null.
	 */
	SmbFileSystem(final String url, Charset charset, boolean readOnly, boolean showHidden, boolean smb1) {
		if (charset != null) {
			Config.setProperty("jcifs.encoding", charset.name());
		}
		this.readOnly = readOnly;
		this.showHidden = showHidden;

		this.url = url;
		String version = null;
		if (smb1 || !AddonRegistry.smbAddon.isInstalled((PackageInfo) null)) {
			version = "SMB 1.x";
			useSmb2 = false;
		} else {
			version = "SMB 2.x";
			smb2 = new Smb2();
			useSmb2 = true;
		}
		DebugLog.logInfoTag("SMBExplorer", version);

	}

	// Maps SMB error messages to the app's exceptions
	@SneakyThrows
	private void translateException(Exception e) {
		// Matching runs on the lower-cased message, so every pattern below must be lower case. The
		// SMB 2 patterns are checked first, and if none matches the checks fall through to the
		// shared ones. When nothing matches, the method returns normally and callers rethrow the
		// original exception.
		String message = PathUtils.getErrorMessage(e).toLowerCase(Locale.US);

		if (useSmb2) {
			if (message.endsWith("underflow")) {
				throw new UnderflowException(message);
			} else if (message.startsWith("status_access_denied")) {
				throw new AccessDeniedException(message);
			} else if (message.contains("authentication failed")) {
				throw new AuthException(message);
			} else if (message.contains("status_object_name_not_found") || message.contains("status_volume_dismounted")) {
				throw new DecodeException(message);
			}
		}

		if (e instanceof IllegalStateException && e.toString().contains(k.d.f_2.m[30])) {
			throw new StateException(e);
		}

		if (e instanceof k.d.u_2 || message.contains("logon fail")) {
			throw new AuthException2(message);
		}

		if (message.contains("the system cannot find")) {
			throw new DecodeException(message);
		} else if (message.contains("denied") || message.contains("invalid operation")) {
			throw new AccessDeniedException(message);
		} else if (message.startsWith("no more connections")) {
			// A connection-limit message marks the stored record with limit_conns=true and saves
			// it. If no record exists for the url, nothing is thrown here and the caller rethrows
			// the original exception.
			final UriRecord uri = AppImpl.uriDb.getRecord(url, 14);
			if (uri != null) {
				uri.setProperty("limit_conns", "true");
				AppImpl.uriDb.saveRecord(uri);
				throw new ConnectionLimitException();
			}
		} else if (message.contains("failed to connect") || message.contains("timedout")) {
			throw new CryptoException(message);
		} else if (message.startsWith("smb://")) {
			// A message that begins with an SMB url is reported as an unknown host, naming the
			// session's domain when a session exists.
			throw new UnknownHostException(session != null ? session.getDomain() : "xxx");
		}

	}

	/**
	 * Any exception, including the one raised on purpose when f() has length 1, is swallowed and
	 * gives false; otherwise the result is true.
	 */
	private static boolean isAccessible(k.d.bb f) {
		try {

			if (!f.h()) {

				if (f.f().length() == 1) {
					throw new k.d.ba("Invalid operation for workgroups, servers, or shares");
				}

				f.a(f.a(51, 0, 128, 0));

			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Converts one k.d.bb entry into a FileInfo. Entries whose f() is one character long are
	 * treated as folders, and their hidden state comes from a trailing $ in g. For other entries,
	 * bits of h are read after h(): bit 16 feeds the folder argument of FileInfo.create, bit 1
	 * clears the second permission argument, and bit 2 sets hiddenFlag. A failing attribute read
	 * only skips extraSize or the permissions.
	 */
	private FileInfo toFileInfo(k.d.bb f) {

		if (f == null) {
			return null;
		}

		FileInfo ff = FileInfo.create(this, f.e(), f.f().length() == 1 ? true : (f.h() && ((f.h & 16) == 16)));
		ff.setSize(f.getLastModified());
		try {
			if (!ff.remote) {
				ff.extraSize = f.j();
			}
		} catch (Exception e) {
		}
		try {
			ff.setPermissions(f.g() == 16 ? true : f.h(), f.g() == 16 ? true : f.h() ? (f.h & 1) == 0 : false);
		} catch (Exception e) {

		}

		if (f.g != null) {
			if (f.f().length() == 1) {
				ff.hiddenFlag = f.g.endsWith("$");
			} else {
				// Loads the attributes before the hidden bit is read
				f.h();
				ff.hiddenFlag = (f.h & 2) == 2;
			}
		} else {
			ff.hiddenFlag = false;
		}

		// With readOnly set, symlink is always false; otherwise it keeps the value FileInfo.create
		// gave it.
		ff.symlink = this.readOnly ? false : ff.symlink;

		return resolveShortcut(ff);

	}

	@SneakyThrows
	private k.d.bb openSmbFile(String path, boolean dir) {
		return new k.d.bb(path + (dir ? "/" : ""), session);
	}

	// Resolves Windows .lnk shortcuts to their target
	private FileInfo resolveShortcut(FileInfo fi) {
		// Only non-remote .lnk entries whose extraSize lies between 100 and
		// getMaxParallelUploads() (261860 on SMB 1, 1048576 on SMB 2) are read, so the whole file
		// fits in one read. A parsed folder target sets remote, and relative targets are joined to
		// the share url. Errors are swallowed and fi is still returned.
		if (fi.remote == false && "lnk".equalsIgnoreCase(fi.extension) && fi.extraSize >= 100 && fi.extraSize <= getMaxParallelUploads()) {
			try {
				byte[] data = StreamUtils.readBytes(fi.openStream(0L), getMaxParallelUploads(), 0L, true);
				LnkParser lnk = new LnkParser(data);
				if (lnk.isDirectory) {
					fi.remote = true;
				}
				String target = lnk.getTarget();
				fi.aliasPath = lnk.isRelative ? AppUtils.joinPath(url, target) : target;
			} catch (Throwable th) {

			}
		}
		return fi;
	}

	/**
	 * Creates the addon connection on first use by calling createInstance(url, showHidden). A
	 * failure is swallowed and leaves connection null, so the next call tries again. This must
	 * only be called when useSmb2 is true, because smb2 is null otherwise.
	 */
	private Smb2 getSmb2() {
		if (smb2.connection == null) {
			Smb2 smb = this.smb2;
			String instanceUrl = url;
			boolean hidden = this.showHidden;
			try {
				smb.connection = smb.callMethod("createInstance", new Class<?>[] { String.class, boolean.class }, new Object[] { instanceUrl, Boolean.valueOf(hidden) });
			} catch (Throwable e) {
			}
		}

		return smb2;
	}

	// Reads the settings of the stored record and logs in
	private void connect() throws DecodeException, NoSuchMethodException {

		// Once an SMB 1 session exists nothing is done; on SMB 2 the addon's own session state
		// decides.
		if (session == null) {

			if (useSmb2 && getSmb2().isSessionConnected()) {
				return;
			}

			// Without a stored record for the url there are no credentials, so DecodeException is
			// thrown.
			UriRecord r = AppImpl.uriDb.getRecord(url, 14);
			if (r == null) {
				throw new DecodeException();
			}

			String dfs = r.getProperties().getProperty("dfs", "false").trim();
			// dfs is true only for true, 1 or yes, ignoring case. The result is assigned to
			// k.d.d_2.d and read back from there for authenticate.
			k.d.d_2.d = !TextUtils.isEmpty(dfs) && (dfs.equalsIgnoreCase("true") || dfs.equalsIgnoreCase("1") || dfs.equalsIgnoreCase("yes"));

			String fix = r.getProperties().getProperty("fix_illegal_chars", "true").trim();
			// Unlike dfs, this setting defaults to on: a missing or empty value counts as true.
			// For example, "no" gives false and "" gives true.
			fixIllegalChars = TextUtils.isEmpty(fix) || fix.equalsIgnoreCase("true") || fix.equalsIgnoreCase("1") || fix.equalsIgnoreCase("yes");

			String wins = r.getProperties().getProperty("wins", "").trim();
			k.b.g_2.a(wins);

			String anonymous = r.getProperties().getProperty("anonymous", "false").trim();
			// Normalised to the literal "true" or "false" so that the later checks can compare
			// strings.
			anonymous = !TextUtils.isEmpty(anonymous) && (anonymous.equalsIgnoreCase("true") || anonymous.equalsIgnoreCase("1") || anonymous.equalsIgnoreCase("yes")) ? "true" : "false";

			String host = UriUtils.parseUri(url).getHost();
			boolean isIp = NetworkAddressProvider.isIpAddress(host);

			if (useSmb2) {

				String domain = null;
				// r.kind holds the user name and r.label the password; an empty kind means no
				// user.
				String username = !TextUtils.isEmpty(r.kind) ? r.kind : null;
				String password = r.label;

				// Host names are resolved to an address before authenticating. When several
				// addresses come back the last non-empty one wins, and a lookup failure is logged
				// while the name is kept.
				if (!isIp) {
					try {
						UniAddress[] addresses = UniAddress.getAllByName(host, true);
						for (UniAddress address : addresses) {
							if (address != null && !TextUtils.isEmpty(address.getHostAddress())) {
								String ip = address.getHostAddress();
								DebugLog.logDebugTag("SMBExplorer", String.format(Locale.US, "IP %s from hostname %s", ip, host));
								host = ip;
							}
						}

					} catch (Throwable e) {
						DebugLog.logErrorFormat("SMBExplorer", "HOSTNAME", PathUtils.getErrorMessage(e));
					}
				}

				// The domain defaults to the host
				domain = host;

				if (username != null) {
					int x = username.indexOf('@');
					if (x > 0) {
						domain = username.substring(x + 1);
						username = username.substring(0, x);
					} else {
						x = username.indexOf('\\');
						if (x > 0) {
							domain = username.substring(0, x);
							username = username.substring(x + 1);
						}
					}
				}

				getSmb2().authenticate(host, anonymous.equals("true"), k.d.d_2.d, username, password, domain);
			}

			else {

				// SMB 1 uses either the jcifs anonymous credentials or a user/password pair with
				// the host as domain. The credentials are only used later, when entries are
				// opened.
				if (anonymous.equals("true")) {
					session = NtlmPasswordAuthentication.ANONYMOUS;
				} else {
					String username = !TextUtils.isEmpty(r.kind) ? r.kind : null;
					String password = r.label;

					session = new NtlmPasswordAuthentication(host, username, password);
				}
			}

		}

	}

	@Override
	public FileInfo createFolder(FileInfo fi, String name) throws DecodeException, NoSuchMethodException, k.d.ba {

		connect();
		final String newPath = AppUtils.joinPath(AppUtils.getParentPath(fi.path), name);
		try {
			if (useSmb2) {
				Smb2 smb = getSmb2();
				Object[] m = (Object[]) smb.callMethod("rename", new Class<?>[] { Object.class, String.class, String.class, boolean.class }, new Object[] { smb.connection, fi.path, newPath, fi.remote });
				return createFileInfo(newPath, m);

			} else {
				k.d.bb f = openSmbFile(fi.path, false);
				k.d.bb ff = openSmbFile(newPath, false);
				f.a(ff);
				return toFileInfo(ff);
			}

		} catch (Exception e) {
			translateException(e);
			throw e;
		}

	}

	@Override
	public FileInfo renameItem(FileInfo fi, String newPath, ProgressListener t) throws StateException, DecodeException, NoSuchMethodException, k.d.ba {

		connect();

		if (fixIllegalChars) {
			newPath = AppUtils.buildSafePath(newPath);
		}

		try {
			if (useSmb2) {
				Smb2 smb = getSmb2();
				Object[] m = (Object[]) smb.callMethod("move", new Class<?>[] { Object.class, String.class, String.class, boolean.class }, new Object[] { smb.connection, fi.path, newPath, fi.remote });
				return createFileInfo(newPath, m);

			} else {
				k.d.bb f = openSmbFile(fi.path, false);
				k.d.bb ff = openSmbFile(newPath, false);
				f.a(ff);
				return toFileInfo(ff);
			}

		} catch (IllegalStateException e) {
			if (e.toString().contains(k.d.f_2.m[30])) {
				throw new StateException(e);
			} else {
				throw e;
			}

		} catch (Exception e) {
			translateException(e);
			throw e;
		}
	}

	@Override
	@SneakyThrows
	public FileInfo uploadChunk(StreamChunker sk, final long offset, String pathTo, ProgressListener listener, Properties extras, boolean retrying) {

		FileInfo fi = null;

		if (fixIllegalChars) {
			pathTo = AppUtils.buildSafePath(pathTo);
		}

		final String path = pathTo;

		try {
			StreamChunker.StreamChunk chunk = sk.nextChunk(offset);

			if (listener != null) {
				listener.onProgress(offset, chunk.start);
			}
			// copyStream's return value is compared with chunk.start. A mismatch is only logged
			// here, and the decision follows below.
			boolean hasAll = StreamUtils.copyStream(chunk.stream, openOutputStream(path, offset > 0), offset, chunk.start, 261860, listener, true) == chunk.start;
			if (!hasAll) {
				DebugLog.logWarnTag("SMBExplorer", "dst length != src length");
			}

			// When an encrypt property is present, a length mismatch is tolerated and the file
			// info is still returned; without it, a short copy gives null.
			boolean hasDate = extras != null && extras.getProperty("encrypt") != null;
			if (!hasAll && !hasDate) {
				quotaCache = null;
				return null;
			}

			if (useSmb2) {
				fi = createFileInfo(path, getSmb2().getFile(path));
			} else {
				fi = toFileInfo(openSmbFile(path, false));
			}

			if (extras != null) {
				String modified = extras.getProperty("modified");
				if (modified != null) {
					updateSize(fi, Long.parseLong(modified.toString()), false);
				}
			}

			quotaCache = null;

			return fi;

		} catch (IllegalStateException e) {
			if (e.toString().contains(k.d.f_2.m[30])) {
				throw new StateException(e);
			} else {
				throw e;
			}

		}

	}

	@Override
	public FileInfo fetchItemWithRetries(String path, ProgressListener listener, int retries) throws StateException, DecodeException, NoSuchMethodException, k.d.ba {

		connect();

		if (fixIllegalChars) {
			path = AppUtils.buildSafePath(path);
		}
		try {
			FileInfo fi = null;
			if (useSmb2) {
				Smb2 smb = getSmb2();
				Object[] m = (Object[]) smb.callMethod("mkDir", new Class<?>[] { Object.class, String.class }, new Object[] { smb.connection, path });
				fi = createFileInfo(path, m);
			} else {
				openSmbFile(path, false).l();
				fi = toFileInfo(openSmbFile(path, false));
			}

			if (fi != null && listener != null) {
				listener.onProgressPath(fi.path, true);
				listener.onProgressFi(fi);
			}

			return fi;
		} catch (IllegalStateException e) {
			if (e.toString().contains(k.d.f_2.m[30])) {
				throw new StateException(e);
			} else {
				throw e;
			}

		} catch (Exception e) {
			translateException(e);
			throw e;
		}

	}

	@Override
	@SneakyThrows
	public FileInfo findItem(String path, CloudService.ItemFilter fs) {

		if (AppUtils.isMainThread()) {

			return (FileInfo) android.a.c.c.c_2.a(new NetTask(), 2, path, fs).e.get();

		}

		try {
			connect();

			Thread thr = Thread.currentThread();
			// True only when path has the same length as the share url, so hidden flags are
			// cleared only for entries at the share root on SMB 1.
			boolean isRoot = url.length() == path.length();

			if (useSmb2) {
				Smb2 smb = getSmb2();
				SmbFindListener findListener = new SmbFindListener(this, fs, path);
				Object[] m = (Object[]) smb.callMethod("listFile", new Class<?>[] { Object.class, String.class, Object.class }, new Object[] { smb.connection, path, findListener });
				if (m != null) {
					return createFileInfo(path, m);
				}

			} else {
				k.d.bb[] ff = openSmbFile(path, true).a("*", showHidden ? 22 : 18);

				for (k.d.bb f : ff) {

					if (thr.isInterrupted()) {
						return null;
					}

					FileInfo fi = toFileInfo(f);
					if (isRoot) {
						fi.hiddenFlag = false;
					}

					// Only direct children of path match, compared by their parent path.
					if (path.equals(fi.getParentPath()) && fs.acceptItem(fi)) {
						return fi;
					}
				}

			}

			// Refresh the cached quota of the share
			if (quotaCache == null) {
				try {

					if (AppUtils.isMainThread()) {
						quotaCache = (SpaceStats) android.a.c.c.c_2.a(new NetTask(), 3, path).e.get();
					}

					connect();

					if (useSmb2) {
						Smb2 smb = getSmb2();
						long[] m = (long[]) smb.callMethod("getQuota", new Class<?>[] { Object.class, String.class }, new Object[] { smb.connection, path });
						if (m != null) {
							quotaCache = new SpaceStats(m[0], m[1]);
							if (quotaCache.totalBytes > 0) {
								// Only a positive total is written to the stored record.
								UriRecord.updateStorageSpace(path, quotaCache.totalBytes, quotaCache.usedBytes);
							}
							return null;
						}

					} else {
						final k.d.a_2 q = openSmbFile(path, true).k();
						if (q != null) {
							quotaCache = new SpaceStats(q.a(), q.b());
							if (quotaCache.totalBytes > 0) {
								UriRecord.updateStorageSpace(path, quotaCache.totalBytes, quotaCache.usedBytes);
							}
							return null;
						}

					}

				} catch (Throwable th) {
					DebugLog.logErrorFormat("SMBExplorer", "SMB_FI", PathUtils.getErrorMessage(th));
				}

				// Reached when no stats came back or an error occurred, so the next call tries
				// again.
				quotaCache = null;

			}

			return null;

		} catch (Exception e) {
			translateException(e);
			throw e;
		}

	}

	/**
	 * Builds a FileInfo from the addon's six-element array. [0] is the folder flag, [1] the name
	 * (null means the data describes root itself), [2] the value for setSize, [3] extraSize (used
	 * only when not remote), [4] a flag that denies the second permission when true, and [5] the
	 * hidden flag. Null data gives null. The method is package-visible so that SmbFindListener can
	 * use it.
	 */
	final FileInfo createFileInfo(String root, Object[] data) {

		if (data == null) {
			return null;
		}

		boolean dirFlag = (Boolean) data[0];
		String name = (String) data[1];
		FileInfo fi = FileInfo.create(this, name != null ? AppUtils.joinPath(root, name) : root, dirFlag);
		fi.setSize((Long) data[2]);
		if (!fi.remote) {
			fi.extraSize = (Long) data[3];
		}
		fi.setPermissions(true, !((Boolean) data[4]));
		fi.hiddenFlag = (Boolean) data[5];
		fi.symlink = this.readOnly ? false : fi.symlink;

		return resolveShortcut(fi);
	}

	@Override
	public InputStream openStream(FileInfo fi, long seek) {
		try {
			if (AppUtils.isMainThread()) {
				return (InputStream) android.a.c.c.c_2.a(new NetTask(), 0, fi, seek).e.get();
			}

			connect();

			FilterInputStream s;
			if (useSmb2) {
				Smb2 smb = getSmb2();
				InputStream raw = (InputStream) smb.callMethod("getInputStream", new Class<?>[] { Object.class, String.class, long.class }, new Object[] { smb.connection, fi.path, seek });
				s = new BufferedFileInput(raw);

			} else {
				k.d.bb f = openSmbFile(fi.path, false);
				k.d.bc input = new k.d.bc(f);
				s = new BufferedFileInput(input, getMaxParallelUploads());
			}
			// On SMB 1, seeking is done by skipping bytes over the stream.
			if (seek > 0 && !useSmb2) {
				StreamUtils.skipFully(s, seek);
			}

			return s;

		} catch (Exception e) {
			DebugLog.logErrorException("SMBExplorer", e);
			return null;
		}
	}

	@Override
	public OutputStream openOutputStream(String file, boolean append) {
		try {
			connect();

			if (useSmb2) {
				Smb2 smb = getSmb2();
				return (OutputStream) smb.callMethod("getOutputStream", new Class<?>[] { Object.class, String.class, boolean.class }, new Object[] { smb.connection, file, append });

			}

			String parent = AppUtils.getParentPath(file);

			// Create the parent folder if it is missing
			try {
				if (file.startsWith(parent) && !useSmb2) {
					k.d.bb p = new k.d.bb(parent + "/", session);
					boolean exist = p.h();
					if (!exist) {
						p.m();
					}
				}
			} catch (Throwable th) {
				DebugLog.logErrorFormat("SMBExplorer", "CHECK_PARENT", parent + " >\n" + PathUtils.describeError(th));
			}

			k.d.bb out = new k.d.bb(file, session);
			if (!append) {
				// The result is ignored; the call is made only for its effect before writing.
				isAccessible(out);
			}

			return new k.d.bd(out, append);

		} catch (Exception e) {
			DebugLog.logErrorThrowable("SMBExplorer", "OUTPUT", e);
		}
		return null;
	}

	@Override
	public String getFileId(FileInfo fi) {
		return UriUtils.toUriPath(fi.path);
	}

	@Override
	public boolean refreshItem(FileInfo fi, int what, ProgressListener t, boolean dc) throws DecodeException, NoSuchMethodException {
		connect();

		if (dc) {
			return false;
		}

		try {
			if (useSmb2) {
				Smb2 smb = getSmb2();
				smb.callMethod("delete", new Class<?>[] { Object.class, String.class, boolean.class }, new Object[] { smb.connection, fi.path, fi.remote });
			} else {
				k.d.bb f = openSmbFile(fi.path, fi.remote);
				f.i();
			}

			quotaCache = null;

			return true;

		} catch (Exception e) {
			translateException(e);
			throw e;
		}

	}

	@Override
	public boolean updateSize(FileInfo fi, long ts, boolean force) {
		try {
			if (AppUtils.isMainThread()) {

				return (Boolean) android.a.c.c.c_2.a(new NetTask(), 8, fi, ts, force).e.get();

			}

			if (!useSmb2) {
				k.d.bb f = openSmbFile(fi.path, fi.remote);

				if (f.f().length() == 1) {
					throw new k.d.ba("Invalid operation for workgroups, servers, or shares");
				}

				f.a(0, ts);
			}

			return true;
		} catch (Throwable e) {
			DebugLog.logErrorTag("SMBExplorer", PathUtils.describeError(e));
			return false;
		}

	}

	@Override
	public boolean applyPermissions(FileInfo fi, ListItemView v, GridBase.ItemCallback callback) {
		if (!readOnly && fi.remote) {
			scanChildren(fi, v, fi, callback, Thread.currentThread(), true);
			return true;
		}
		return false;
	}

	@Override
	public int getMaxParallelUploads() {
		return useSmb2 ? 1024 * 1024 : 261860;
	}

	@Override
	public String getParentPath(String path) {
		return UriUtils.toUriPath(path);
	}

	@Override
	public String getRemotePath(FileInfo fi) {
		return UriUtils.toUriPath(fi.path);
	}

	/**
	 * Only the SMB 1 path returns a value. On SMB 2 the thrown NullPointerException, like any
	 * other failure, becomes an IOException carrying the error description.
	 */
	public k.d.bf newFile(String path, String mode) throws IOException {
		k.d.bf f = null;
		try {
			connect();

			if (useSmb2) {

				throw new NullPointerException();

			} else {
				f = new k.d.bf(openSmbFile(path, false), mode);
			}

			return f;
		} catch (Exception e) {
			throw new IOException(PathUtils.describeError(e));
		}
	}

	@Override
	public InputStream openThumbnail(String path) {

		try {
			if (readOnly) {
				return null;
			}

			FileInfo fi = useSmb2 ? createFileInfo(path, getSmb2().getFile(path)) : toFileInfo(openSmbFile(path, false));
			return openStream(fi, 0L);

		} catch (Throwable e) {
			return null;
		}

	}

	@Override
	public FileInfo getFileInfo(String path) throws DecodeException, InterruptedException, NoSuchMethodException, ExecutionException {

		if (AppUtils.isMainThread()) {

			return (FileInfo) android.a.c.c.c_2.a(new NetTask(), 1, path).e.get();

		}

		connect();

		if (useSmb2) {
			return createFileInfo(path, getSmb2().getFile(path));
		}

		k.d.bb f = openSmbFile(path, false);
		if (f.h()) {
			return toFileInfo(f);
		}
		return null;
	}

	@Override
	public Map<String, String> getExtras() {
		Map<String, String> extras = new LinkedHashMap<String, String>();
		extras.put("mac", "");
		extras.put("wol", "");
		extras.put("limit_conns", "");
		extras.put("system_files", "");
		extras.put("dfs", "");
		extras.put("anonymous", "");
		extras.put("wins", "");
		extras.put("fix_illegal_chars", "");
		extras.put("smb1", "");
		return extras;
	}

	@Override
	public void refreshToken() {
		session = null;

		if (useSmb2) {
			Smb2 smb = getSmb2();
			try {
				smb.callMethod("logOff", new Class<?>[] { Object.class }, new Object[] { smb.connection });
			} catch (Throwable e) {

			}
		}

	}

	@Override
	public SpaceStats getCacheEntry(String path) {
		return quotaCache != null ? quotaCache : new SpaceStats(0L, 0L);
	}

}
