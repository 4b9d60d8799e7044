/*
 * Exposes an FTP server as a browsable file system by keeping a small pool of FtpClient
 * connections and running each remote operation on one of them. Each operation that talks to the
 * server gets its client from prepareFile, which returns an idle live client (or opens and logs in
 * a new one from the stored UriRecord) already changed into the needed directory and marked inUse.
 * The operation then sends its commands and clears inUse in a finally block. On failure the client
 * is terminated and dropped with releaseClient, and translateError rethrows connection, login and
 * path errors as app exception types. Several methods, when called on the main thread, route their
 * work through a NetTask instead of using the network there.
 */
package com.fenbemex.provider;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.StreamUtils;
import app.util.UriUtils;

import android.net.Uri;
import android.text.TextUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.ProgressListener;
import com.fenbemex.UriRecord;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.fileio.BufferedFileInput;
import com.fenbemex.ftp.command.FtpSession;
import com.fenbemex.resources.RootHelper;

import errors.AuthException;
import errors.CryptoException;
import errors.DecodeException;
import ftp.AbortedException;
import ftp.FtpClient;
import ftp.FtpCommandException;
import ftp.FtpCommunicationListener;
import ftp.FtpFile;
import ftp.FtpReply;
import ftp.IllegalReplyException;
import java.net.ProtocolException;

import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

final class FtpFileSystem extends NetExplorer {

	/**
	 * Key used with uriStore.find in prepareFile to load the host, port, credentials and
	 * properties of the server.
	 */
	private final String serverId;
	/**
	 * When false, openThumbnail returns null without opening a stream.
	 */
	private final boolean streamEnabled;
	/**
	 * Pool of open connections, guarded by this object's monitor through the synchronized methods;
	 * a client with inUse set belongs to one running operation.
	 */
	private final Set<FtpClient> clients = new HashSet<FtpClient>();
	/**
	 * Start directory taken from the first client that had no root path of its own, then copied
	 * onto each later client so all connections share it; null until then.
	 */
	private String rootPath;

	/**
	 * Copy buffer for uploads in bytes, 262144 by default; the "buffer" property replaces it in
	 * KiB, e.g. "64" gives 65536.
	 */
	private int bufferSize = 256 * 1024;

	FtpFileSystem(String serverId, boolean streamEnabled) {
		this.serverId = serverId;
		this.streamEnabled = streamEnabled;
	}

	/**
	 * Terminates the given client and removes it from the pool, matching by identity. A null or
	 * unpooled client is ignored, and an error while terminating is swallowed so the removal still
	 * happens.
	 */
	private synchronized void releaseClient(FtpClient client) {
		if (client == null) {
			return;
		}
		for (Iterator<FtpClient> iterator = clients.iterator(); iterator.hasNext(); ) {
			FtpClient cl = iterator.next();
			if (cl == client) {
				try {
					client.terminate();
				} catch (Exception e) {
				}
				iterator.remove();
				break;
			}
		}
	}

	/**
	 * After a failed change the connection's working directory is unknown, so the client is
	 * dropped from the pool before the error is mapped and rethrown.
	 */
	private void changeDirectory(FtpClient client, String parent) throws FtpCommandException, IllegalReplyException,
			IOException {
		try {
			client.changeDirectory(UriUtils.decodePath(parent));
		} catch (Exception e) {
			releaseClient(client);
			translateError(e);
			throw e;
		}
	}

	/**
	 * Maps failures by their lowercased text: any ConnectException or refused, unroutable or
	 * closed connection becomes CryptoException, reply code 530 or "login failed" becomes
	 * AuthException, and missing paths or failed CWD/CDUP become DecodeException. Anything else
	 * returns normally so the caller rethrows the original; SneakyThrows lets checked exceptions
	 * escape undeclared.
	 */
	@SneakyThrows
	private static void translateError(Throwable e) {
		final String desc = PathUtils.describeError(e).toLowerCase();
		String d = desc.toLowerCase();
		if (e instanceof ConnectException || d.contains("connection refused") || d.contains("no route to host") || d.contains("connection closed")) {
			throw new CryptoException(desc);
		}
		if ((e instanceof FtpCommandException && ((FtpCommandException) e).code == 530) || d.contains("login failed")) {
			throw new AuthException(desc);
		}
		if (d.contains("no such path") || d.contains("cwd") || d.contains("cdup")) {
			throw new DecodeException(desc);
		}
	}

	/**
	 * Deletes a file or a directory tree depth first, removing children before their directory.
	 * Every call first changes into the item's parent. Returns true only when the item itself was
	 * deleted; with dryRun the tree is walked but nothing is deleted and false is returned, and an
	 * interrupted thread stops the walk with false. Results of child calls are not checked.
	 */
	private boolean deleteTree(FtpClient client, String path, boolean directory, boolean dryRun) throws AbortedException,
			ProtocolException, FtpCommandException, IllegalReplyException, IOException {
		changeDirectory(client, AppUtils.getParentPath(path));
		Thread thread = Thread.currentThread();
		if (directory) {
			FtpFile[] list = client.list(PathUtils.getFileName(path));
			if (list != null) {
				for (FtpFile item : list) {
					if (thread.isInterrupted()) {
						return false;
					}
					// Listings can contain the self and parent entries; recursing into them would
					// revisit or climb out of the tree.
					if (".".equals(item.name) || "..".equals(item.name)) {
						continue;
					}
					deleteTree(client, AppUtils.joinPath(path, item.name), item.isDirectory(), dryRun);
				}
			}
			if (dryRun) {
				return false;
			}
			client.deleteDirectory(path);
			return true;
		}
		if (dryRun) {
			return false;
		}
		client.deleteFile(path);
		return true;
	}

	/**
	 * Sends a raw command and returns the reply lines on success. A failing reply or any exception
	 * is logged and yields null instead of propagating, so the client is not released here.
	 */
	private static String[] siteCommand(FtpClient client, String command) {
		try {
			DebugLog.logDebugTag("FTPExplorer", command);
			FtpReply result = client.sendCommand(command);
			if (!result.isSuccess()) {
				DebugLog.logInfo("FTPExplorer", result.toString());
				return null;
			}
			return result.messages;
		} catch (Exception e) {
			DebugLog.logError("FTPExplorer", "Cannot execute operation Site " + e);
		}
		return null;
	}

	/**
	 * Returns a client marked inUse and already changed into parent. Pool entries that are broken,
	 * disconnected or unauthenticated are removed, and the first idle live one is taken. Because
	 * this is synchronized and inUse is set before returning, concurrent callers never pick the
	 * same idle client.
	 */
	@SneakyThrows
	private synchronized FtpClient prepareFile(String parent) {
		// Reuse an idle connected client and drop the other idle ones
		for (Iterator<FtpClient> iterator = clients.iterator(); iterator.hasNext(); ) {
			FtpClient client = iterator.next();
			if (client == null || client.isBroken() || !client.isConnected() || !client.isAuthenticated()) {
				iterator.remove();
				continue;
			}
			if (client.inUse) {
				continue;
			}
			client.inUse = true;
			// Every other idle client is terminated and removed, leaving only busy ones beside the
			// chosen client.
			for (Iterator<FtpClient> otherIterator = clients.iterator(); otherIterator.hasNext(); ) {
				FtpClient otherClient = otherIterator.next();
				if (otherClient == null || otherClient.inUse) {
					continue;
				}
				try {
					otherClient.terminate();
				} catch (Exception e) {
				}
				otherIterator.remove();
			}
			// A failed change has already released this client inside changeDirectory, which
			// altered the pool, so the loop is left rather than continued.
			try {
				changeDirectory(client, parent);
				return client;
			} catch (Exception e) {
			}
			// Fall back to a new connection
			break;
		}
		// Without a stored record for this server there is nothing to connect to, so
		// DecodeException is thrown.
		UriRecord record = AppImpl.uriStore.find(serverId, 14);
		if (record == null) {
			throw new DecodeException();
		}
		// Port from the stored URI; the "port" property overrides it when it parses as an integer,
		// and an unparsable value keeps this one.
		int port = record.uri.getPort();
		try {
			FtpClient client = new FtpClient();
			final boolean forceShowHidden;
			// Properties
			String tmp = record.getProperties().getProperty("force_show_hidden");
			if (!TextUtils.isEmpty(tmp)) {
				try {
					forceShowHidden = tmp.trim().equalsIgnoreCase("true") || tmp.trim().equalsIgnoreCase("1")
							|| tmp.trim().equalsIgnoreCase("yes");
					client.forceShowHidden = forceShowHidden;
				} catch (Exception e) {
					client.forceShowHidden = false;
				}
			}
			tmp = record.getProperties().getProperty("list_name");
			if (!TextUtils.isEmpty(tmp)) {
				try {
					final boolean listName;
					listName = tmp.trim().equalsIgnoreCase("true") || tmp.trim().equalsIgnoreCase("1")
							|| tmp.trim().equalsIgnoreCase("yes");
					client.listNames = listName;
				} catch (Exception e) {
					client.listNames = false;
				}
			}
			// Timeouts are integers handed to the connector; an unparsable value falls back to 15,
			// 10 or 60 respectively and an absent one keeps the connector default. apply() runs
			// after all three are set and before connect.
			tmp = record.getProperties().getProperty("connect_timeout");
			if (!TextUtils.isEmpty(tmp)) {
				try {
					int val = Integer.parseInt(tmp.trim());
					client.getConnector().setConnectionTimeout(val);
				} catch (Exception e) {
					client.getConnector().setConnectionTimeout(15);
				}
			}
			tmp = record.getProperties().getProperty("read_timeout");
			if (!TextUtils.isEmpty(tmp)) {
				try {
					int val = Integer.parseInt(tmp.trim());
					client.getConnector().setReadTimeout(val);
				} catch (Exception e) {
					client.getConnector().setReadTimeout(10);
				}
			}
			tmp = record.getProperties().getProperty("read_data_timeout");
			if (!TextUtils.isEmpty(tmp)) {
				try {
					int val = Integer.parseInt(tmp.trim());
					client.getConnector().setReadDataTimeout(val);
				} catch (Exception e) {
					client.getConnector().setReadDataTimeout(60);
				}
			}
			client.getConnector().apply();
			// This is a JVM-wide system property, so it affects every client in the process, not
			// just this one.
			System.setProperty("mix.activeDataTransfer.acceptTimeout", "10");

			// The document id names the protocol: "ftpes" turns on explicit TLS, and any value
			// other than "ftp", including "ftpes", marks the client secure.
			final String strProtocol = record.getDocumentId().toString();
			boolean isFtpes = false;
			if (strProtocol.equalsIgnoreCase("ftpes")) {
				isFtpes = true;
			}
			if (client.explicitTls == null) {
				client.explicitTls = new AtomicBoolean();
			}
			client.explicitTls.set(isFtpes);

			final boolean isFtps = !strProtocol.equalsIgnoreCase("ftp") ? true : false;
			client.secure = isFtps;
			tmp = record.getProperties().getProperty("port");
			if (!TextUtils.isEmpty(tmp)) {
				try {
					port = Integer.parseInt(tmp.trim());
				} catch (Exception e) {
				}
			}
			// Written while the pool lock is held, so each new connection can change the shared
			// buffer size; e.g. "0.5" gives 512 bytes.
			tmp = record.getProperties().getProperty("buffer");
			if (!TextUtils.isEmpty(tmp)) {
				try {
					double bf = Double.parseDouble(tmp.trim());
					bufferSize = (int) (bf * 1024.0d);
				} catch (Exception e) {
					bufferSize = 256 * 1024;
				}
			}
			// Logs the protocol exchange; commands pass through FtpSession.sanitize first, while
			// answers are logged as received.
			client.addListener(new FtpCommunicationListener() {
				@Override
				public final void onCommand(String input) {
					DebugLog.logInfo("FTPExplorer", "Command: " + FtpSession.sanitize(input));
				}

				@Override
				public final void onAnswer(String input) {
					DebugLog.logInfoTag("FTPExplorer", "Answer: " + input);
				}
			});
			client.connect(record.uri.getHost(), port);
			// With an "account" property, login gets record.kind, record.label and the account.
			// Otherwise it logs in as "anonymous" with an empty password, unless kind is set (kind
			// and label are used) or only label is set (label becomes the password).
			tmp = record.getProperties().getProperty("account");
			if (!TextUtils.isEmpty(tmp)) {
				client.login(record.kind, record.label, tmp);
			} else {
				String username = "anonymous", password = "";
				if (!TextUtils.isEmpty(record.kind)) {
					username = record.kind;
					password = record.label;
				} else if (!TextUtils.isEmpty(record.label)) {
					password = record.label;
				}
				client.login(username, password, null);
			}

			client.setCharset(record.getEncoding());

			// Transfer mode: a "passive" property wins when present (true/1/yes means passive,
			// anything else active). Otherwise "active" set to true/1/yes means active and any
			// other value passive. Example: passive absent, active "no" gives passive.
			boolean passive = false;
			String pas = record.getProperties().getProperty("passive");
			if (!TextUtils.isEmpty(pas)) {
				if (pas.equalsIgnoreCase("true") || pas.equalsIgnoreCase("1") || pas.equalsIgnoreCase("yes")) {
					passive = true;
				}
			} else {
				pas = record.getProperties().getProperty("active");
				// Has active but not passive ? reverse it
				boolean isActive = false;
				if (!TextUtils.isEmpty(pas)) {
					isActive = false;
					if (pas.equalsIgnoreCase("true") || pas.equalsIgnoreCase("1") || pas.equalsIgnoreCase("yes")) {
						isActive = true;
					}
					passive = isActive ? false : true;
				} else {
					passive = true;
				}
			}
			// pas is empty only when neither property is set, which forces passive mode.
			client.setPassive(TextUtils.isEmpty(pas) || passive);

			// The first connection records its starting directory as the shared root unless it
			// already has its own; later connections receive that root.
			if (rootPath == null) {
				if (!client.hasRootPath()) {
					try {
						rootPath = client.currentDirectory();
					} catch (Throwable e) {
					}
				}
			} else {
				client.rootPath = rootPath;
			}

			// Marked busy and pooled before the directory change; if the change fails,
			// changeDirectory removes it again.
			client.inUse = true;
			clients.add(client);
			changeDirectory(client, parent);
			return client;
		} catch (Throwable e) {

			// record is non-null here, since the null case threw before this try; the error is
			// logged with the target URI, mapped, and otherwise rethrown unchanged.
			String desc = PathUtils.describeError(e);
			DebugLog.logDebugTag("FTPExplorer", "Error for: " + record.uri.toString());
			DebugLog.logError("FTPExplorer", desc);
			translateError(e);
			throw e;
		}
	}

	/**
	 * Renames the item to name inside its current parent, e.g. /docs/a.txt with name b.txt becomes
	 * /docs/b.txt, and returns a copy of the FileInfo pointed at the new path.
	 */
	@Override
	public final FileInfo createFolder(FileInfo file, String name) throws FtpCommandException, IllegalReplyException,
			IOException {
		final String path = UriUtils.decodePath(file.path);
		final String newName = AppUtils.joinPath(AppUtils.getParentPath(path), name);
		final FtpClient client = prepareFile(file.getParentPath());
		try {
			client.rename(path, newName);
			FileInfo renamed = file.copy();
			renamed.initQuery(this, AppUtils.joinPath(file.getParentPath(), name));
			return renamed;
		} catch (Exception e) {
			releaseClient(client);
			translateError(e);
			throw e;
		} finally {
			if (client != null) {
				client.inUse = false;
			}
		}
	}

	/**
	 * Moves the item to the full path name, decoded for the server but kept as given for the
	 * returned FileInfo.
	 */
	@Override
	public final FileInfo renameItem(FileInfo file, String name, ProgressListener pgs_l) throws FtpCommandException,
			IllegalReplyException, IOException {
		final String path = UriUtils.decodePath(file.path);
		final String newName = UriUtils.decodePath(name);
		final FtpClient client = prepareFile(file.getParentPath());
		try {
			client.rename(path, newName);
			FileInfo moved = file.copy();
			moved.initQuery(this, name);
			return moved;
		} catch (Exception e) {
			releaseClient(client);
			translateError(e);
			throw e;
		} finally {
			if (client != null) {
				client.inUse = false;
			}
		}
	}

	/**
	 * Takes the next chunk of size bytes from the chunker and copies it from the chunk's start
	 * offset into an upload stream at newPath, using bufferSize and reporting to pgs_l. The byte
	 * count from copyStream becomes the new FileInfo's extraSize. A "modified" extra is parsed as
	 * a long and applied via updateSize; a non-numeric value throws and releases the client.
	 */
	@Override
	@SneakyThrows
	public final FileInfo uploadChunk(StreamChunker in, long size, String newPath, ProgressListener pgs_l,
			Properties extras, boolean main) {
		final String path = UriUtils.decodePath(newPath);
		final FtpClient client = prepareFile(AppUtils.getParentPath(newPath));

		StreamChunker.StreamChunk out = in.nextChunk(size);
		try {
			size = StreamUtils.copyStream(out.stream, client.openOutputStream(path, size), size, out.start, bufferSize,
					pgs_l, true);
			final FileInfo newFile = FileInfo.init(this, newPath, false);
			newFile.setSize(System.currentTimeMillis());
			newFile.extraSize = size;
			if (extras != null) {
				String mod = extras.getProperty("modified");
				if (mod != null) {
					// This client is still inUse, so updateSize's own prepareFile call is served
					// by another pooled client or a new connection.
					updateSize(newFile, Long.parseLong((mod.toString())), false);
				}
			}
			return newFile;
		} catch (Exception e) {
			releaseClient(client);
			translateError(e);
			throw e;
		} finally {
			if (client != null) {
				client.inUse = false;
			}
		}
	}

	/**
	 * Creates the directory path with a raw MKD, holding client.lock around the send and the reply
	 * read, then reports the new folder to pgs_l. The connection checks run inside the lock; a
	 * failing reply becomes FtpCommandException and, like the state errors, releases the client.
	 */
	@Override
	public final FileInfo fetchItemWithRetries(String path, ProgressListener pgs_l, int refreshState)
			throws FtpCommandException, IllegalReplyException, IOException {
		final String folder = UriUtils.decodePath(path);
		final FtpClient client = prepareFile(AppUtils.getParentPath(path));

		try {
			synchronized (client.lock) {

				if (!client.connected) {
					throw new IllegalStateException("Client not connected");
				}
				if (!client.authenticated) {
					throw new IllegalStateException("Client not authenticated");
				}

				client.communication.sendCommand("MKD " + folder);
				FtpReply result = client.communication.readReply();
				client.touchNoopTimer();
				if (!result.isSuccess()) {
					throw new FtpCommandException(result);
				}
			}
			final FileInfo f = FileInfo.init(this, path, true);
			f.setSize(System.currentTimeMillis());
			if (pgs_l != null) {
				pgs_l.onProgressPath(f.path, true);
				pgs_l.onProgressFi(f);
			}
			return f;
		} catch (Exception e) {
			releaseClient(client);
			translateError(e);
			throw e;
		} finally {
			if (client != null) {
				client.inUse = false;
			}
		}
	}

	/**
	 * Lists folder and returns the first entry that ident accepts, building a FileInfo with time,
	 * size, permissions, owner and link alias for each entry until then. Returns null when the
	 * listing is null, nothing matches, or the thread is interrupted. On the main thread the
	 * lookup is routed through a NetTask with code 2 instead.
	 */
	@Override
	@SneakyThrows
	public final FileInfo findItem(final String folder, final ItemFilter ident) {

		if (AppUtils.isMainThread()) {
			NetTask task = new NetTask();
			return (FileInfo) android.a.c.c.c_2.a(task, 2, folder, ident).e.get();
		}
		final FtpClient client = prepareFile(AppUtils.getParentPath(folder));
		Uri uri = UriUtils.parseUri(folder);
		String remotePath = UriUtils.getPath(uri);
		// Base for link aliases: scheme and authority of the folder URI, later joined with the
		// link target.
		String schemeHostPath = uri.getScheme() + "://" + uri.getAuthority();
		try {
			FtpFile[] mcmlsd_array = client.list(PathUtils.getFileName(remotePath));
			if (mcmlsd_array == null) {
				return null;
			}
			Thread thread = Thread.currentThread();
			for (FtpFile item : mcmlsd_array) {
				if (thread.isInterrupted()) {
					return null;
				}
				if (".".equals(item.name) || "..".equals(item.name)) {
					continue;
				}
				final FileInfo f = FileInfo.init(this, folder + "/" + item.name, item.isDirectory());
				if (item.modified != null) {
					f.setSize(item.modified.getTimeInMillis());
				}
				f.extraSize = item.size;
				// Builds an ls-style mode string when the server sent none: a type character (l, d
				// or -) followed by r/w/x for groups 0, 1 and 2 from hasPermission(group, bit). A
				// file true for (0,0), (0,1), (1,0) and (2,0) gives -rw-r--r--. Without rights
				// data, directories get drwxr-xr-x and files -rw-r--r--.
				if (item.permissions == null) {
					if (item.rights != null) {
						StringBuilder total = new StringBuilder();
						total.append(item.isLink() ? "l" : item.isDirectory() ? "d" : "-");
						total.append(item.hasPermission(0, 0) ? "r" : "-");
						total.append(item.hasPermission(0, 1) ? "w" : "-");
						total.append(item.hasPermission(0, 2) ? "x" : "-");
						total.append(item.hasPermission(1, 0) ? "r" : "-");
						total.append(item.hasPermission(1, 1) ? "w" : "-");
						total.append(item.hasPermission(1, 2) ? "x" : "-");
						total.append(item.hasPermission(2, 0) ? "r" : "-");
						total.append(item.hasPermission(2, 1) ? "w" : "-");
						total.append(item.hasPermission(2, 2) ? "x" : "-");
						item.permissions = total.toString();
					} else {
						item.permissions = item.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--";
					}
				}
				// A missing owner or group is recorded as "0".
				f.shareInfo = new RootHelper.FileOwnership(item.permissions, item.owner != null ? item.owner : "0",
						item.group != null ? item.group : "0");
				// Links always get remote set; the alias is the link target on the same server, or
				// "unknown" when the target is empty or could not be read.
				if (item.isLink()) {
					String linkedTo = null;
					try {
						linkedTo = item.linkTarget;
						DebugLog.logDebugTag("FTPExplorer", "Linked_to: " + linkedTo);
						if (!TextUtils.isEmpty(linkedTo)) {
							f.aliasPath = AppUtils.joinPath(schemeHostPath, linkedTo);
							f.remote = true;
						}
					} catch (Exception e) {
						DebugLog.logInfoThrowable("FTPExplorer", "", e);
					}
					if (TextUtils.isEmpty(linkedTo)) {
						f.remote = true;
						f.aliasPath = AppUtils.joinPath(schemeHostPath, "unknown");
					}
				}
				if (ident.acceptItem(f)) {
					return f;
				}
			}
		} catch (Exception e) {
			releaseClient(client);
			translateError(e);
			throw e;
		} finally {
			if (client != null) {
				client.inUse = false;
			}
		}
		return null;
	}

	/**
	 * Opens a read stream from byte offset pos inside a 256 KiB buffer. Errors are logged and give
	 * null instead of throwing. No finally clears inUse here, so the client stays marked in use
	 * after return and prepareFile skips it.
	 */
	@Override
	public final InputStream openStream(FileInfo file, final long pos) {
		String path = UriUtils.decodePath(file.path);
		FtpClient client = null;
		try {
			if (AppUtils.isMainThread()) {
				NetTask task = new NetTask();
				return (InputStream) android.a.c.c.c_2.a(task, 0, file, pos).e.get();
			}
			client = prepareFile(file.getParentPath());
			return new BufferedFileInput(client.openInputStream(path, pos), 256 * 1024);
		} catch (Exception e) {
			releaseClient(client);
			DebugLog.logInfoThrowable("FTPExplorer", "", e);
		}
		return null;
	}

	/**
	 * A thumbnail is the file's stream from offset 0, opened only when streaming is enabled; any
	 * failure yields null.
	 */
	@Override
	public final InputStream openThumbnail(String path) {
		try {
			if (streamEnabled) {
				return openStream(FileInfo.init(this, path, false), 0);
			}
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public final String getFileId(FileInfo file) {
		return UriUtils.decodePath(file.path);
	}

	/**
	 * Passes file.remote as the directory flag to deleteTree, so a remote item is deleted
	 * recursively; dry only walks it and returns false.
	 */
	@Override
	public final boolean refreshItem(FileInfo file, int depth, ProgressListener pgs_l, boolean dry) throws AbortedException,
			ProtocolException, FtpCommandException, IllegalReplyException, IOException {
		final String path = UriUtils.decodePath(file.path);
		final FtpClient client = prepareFile(file.getParentPath());
		try {
			return deleteTree(client, path, file.remote, dry);
		} catch (Exception e) {
			releaseClient(client);
			translateError(e);
			throw e;
		} finally {
			if (client != null) {
				client.inUse = false;
			}
		}
	}

	/**
	 * Sends size as decimal text to setModifiedTime for the file and stores it in the FileInfo
	 * only when the server accepts it. Errors are logged and give false.
	 */
	@Override
	public final boolean updateSize(FileInfo file, long size, boolean main) {
		String path = UriUtils.decodePath(file.path);
		FtpClient client = null;
		try {
			if (AppUtils.isMainThread()) {
				NetTask task = new NetTask();
				return (Boolean) android.a.c.c.c_2.a(task, 8, file, size, main).e.get();
			}
			client = prepareFile(file.getParentPath());
			boolean success = false;
			if (success = client.setModifiedTime(path, String.valueOf(size))) {
				file.setSize(size);
			}
			return success;
		} catch (Throwable e) {
			releaseClient(client);
			DebugLog.logInfoThrowable("FTPExplorer", "", e);
		} finally {
			if (client != null) {
				client.inUse = false;
			}
		}
		return false;
	}

	/**
	 * Changes into the parent and sends SITE CHMOD with mode in decimal and the bare name, e.g.
	 * mode 644 on /a/x.txt sends "SITE CHMOD 644 x.txt". Returns true once sent whatever the
	 * reply, since siteCommand's result is ignored; exceptions give false.
	 */
	@Override
	public final boolean checkStatus(String path, int mode, boolean main) {
		FtpClient client = null;
		try {
			if (AppUtils.isMainThread()) {
				NetTask task = new NetTask();
				return (Boolean) android.a.c.c.c_2.a(task, 6, path, mode, main).e.get();
			} else {
				String filePath = UriUtils.decodePath(path);
				String parent = AppUtils.getParentPath(path);
				String name = PathUtils.getFileName(filePath);
				String command = "SITE CHMOD " + mode + " " + name;
				client = prepareFile(parent);
				siteCommand(client, command);
				return true;
			}
		} catch (Exception e) {
			DebugLog.logError("FTPExplorer", "CHMOD", e);
			releaseClient(client);
		} finally {
			if (client != null) {
				client.inUse = false;
			}
		}
		return false;
	}

	/**
	 * Changes into uri itself, sends command verbatim and returns one string: reply lines joined
	 * by newlines on success (lines "a" and "b" give "a" newline "b"), or the reply text of a
	 * failing reply.
	 */
	@Override
	public final String[] getLinks(String uri, String command) throws IllegalReplyException, IOException {
		final FtpClient client = prepareFile(uri);
		try {
			FtpReply result = client.sendCommand(command);
			if (!result.isSuccess()) {
				String desc = result.toString();
				DebugLog.logInfoTag("FTPExplorer", desc);
				return new String[] { desc };
			}
			String retVal = "";
			for (int i = 0; i < result.messages.length; i++) {
				retVal += result.messages[i];
				if (i != result.messages.length - 1) {
					retVal += "\n";
				}
			}
			return new String[] { retVal };
		} catch (Exception e) {
			DebugLog.logError("FTPExplorer", "Cannot execute command. " + e);
			releaseClient(client);
			translateError(e);
			throw e;
		} finally {
			if (client != null) {
				client.inUse = false;
			}
		}
	}

	/**
	 * Returns 262144, the same figure as the default buffer size.
	 */
	@Override
	public final int getMaxParallelUploads() {
		return 256 * 1024;
	}

	@Override
	public final String getRemotePath(FileInfo file) {
		return UriUtils.decodePath(file.path);
	}

	@Override
	public final String getParentPath(String path) {
		return UriUtils.decodePath(path);
	}

	/**
	 * Sends SITE SYMLINK from newName's parent, with newName's file name first and the decoded
	 * oldName second. Spaces in the name become underscores, so "my link" is sent as "my_link".
	 * Exceptions are mapped and rethrown rather than turned into false.
	 */
	@Override
	public final boolean authorize(String newName, String oldName) throws InterruptedException, ExecutionException {
		FtpClient client = null;
		try {
			if (AppUtils.isMainThread()) {
				NetTask task = new NetTask();
				return (Boolean) android.a.c.c.c_2.a(task, 7, newName, oldName).e.get();
			}
			String target = UriUtils.decodePath(oldName);
			String filePath = UriUtils.decodePath(newName);
			String parent = AppUtils.getParentPath(newName);
			String name = PathUtils.getFileName(filePath);
			name = name.replaceAll(" ", "_");
			String command = "SITE SYMLINK " + name + " " + target;
			client = prepareFile(parent);
			siteCommand(client, command);
			return true;
		} catch (Exception e) {
			releaseClient(client);
			translateError(e);
			throw e;
		} finally {
			if (client != null) {
				client.inUse = false;
			}
		}
	}

	/**
	 * Same flow as checkStatus, but the command is SITE CHOWN with mode as its argument.
	 */
	@Override
	public final boolean supportsRange(String path, int mode, boolean main) {
		FtpClient client = null;
		try {
			if (AppUtils.isMainThread()) {
				NetTask task = new NetTask();
				return (Boolean) android.a.c.c.c_2.a(task, 4, path, mode, main).e.get();
			} else {
				String filePath = UriUtils.decodePath(path);
				String parent = AppUtils.getParentPath(path);
				String name = PathUtils.getFileName(filePath);
				String command = "SITE CHOWN " + mode + " " + name;
				client = prepareFile(parent);
				siteCommand(client, command);
				return true;
			}
		} catch (Exception e) {
			DebugLog.logError("FTPExplorer", "CHOWN", e);
			releaseClient(client);

		} finally {
			if (client != null) {
				client.inUse = false;
			}
		}
		return false;
	}

	/**
	 * Property keys in insertion order, each with an empty value.
	 */
	@Override
	public final Map<String, String> getExtras() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("passive", "");
		map.put("active", "");
		map.put("port", "");
		map.put("force_show_hidden", "");
		map.put("connect_timeout", "");
		map.put("encoding", "");
		map.put("thumbnail", "");
		map.put("list_name", "");
		return map;
	}

	/**
	 * Checks only whichever client the HashSet yields first, so other pooled clients are not
	 * considered; an empty pool is not ready.
	 */
	@Override
	public final synchronized boolean isReady() {
		FtpClient client = clients.isEmpty() ? null : clients.iterator().next();
		return client != null && client.isAlive();
	}

	/**
	 * Logs out and disconnects every pooled client, busy ones included, then empties the pool so
	 * the next prepareFile opens a fresh connection; per-client errors are ignored so the others
	 * still close. rootPath is kept.
	 */
	@Override
	public final synchronized void refreshToken() {
		for (Iterator<FtpClient> iterator = clients.iterator(); iterator.hasNext(); ) {
			FtpClient client = iterator.next();
			try {
				if (client != null) {
					client.logout();
					client.disconnect(!client.inUse);
				}
			} catch (Exception e) {
			}
		}
		clients.clear();
	}

	/**
	 * Same flow as checkStatus, but the command is SITE CHGRP with mode as its argument.
	 */
	@Override
	public final boolean isAvailable(String path, int mode, boolean main) {
		FtpClient client = null;
		try {
			if (AppUtils.isMainThread()) {
				NetTask task = new NetTask();
				return (Boolean) android.a.c.c.c_2.a(task, 5, path, mode, main).e.get();
			} else {
				String filePath = UriUtils.decodePath(path);
				String parent = AppUtils.getParentPath(path);
				String name = PathUtils.getFileName(filePath);
				String command = "SITE CHGRP " + mode + " " + name;
				client = prepareFile(parent);
				siteCommand(client, command);
				return true;
			}
		} catch (Exception e) {
			DebugLog.logError("FTPExplorer", "CHGRP", e);
			releaseClient(client);
		} finally {
			if (client != null) {
				client.inUse = false;
			}
		}
		return false;
	}
}
