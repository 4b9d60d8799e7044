/*
 * Bluetooth provider over one shared ObexClient: prepareFile opens or reuses the connection, sets
 * its busy flag and moves into the working folder, then the operation runs its command and clears
 * busy in a finally block. A failure after prepareFile makes the operation call disconnect, which
 * nulls the connection so the next call reconnects from scratch. On the Android main thread,
 * findItem and openStream take their result from a NetExplorer.NetTask and never reach the device.
 * refreshItem deletes through deleteRecursive, and refreshToken disconnects in the background
 * through BluetoothDisconnectTask.
 */
package com.fenbemex.provider;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.StreamUtils;
import app.util.UriUtils;
import app.util.WorkerThread;

import android.bluetooth.BluetoothAdapter;

import com.fenbemex.AppImpl;
import com.fenbemex.ProgressListener;
import com.fenbemex.UriRecord;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.h.a.bluetooth.ObexClient;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Storages;
import com.fenbemex.test.R;

import errors.AuthException;
import errors.DecodeException;

import j.b.a.f_2;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

final class BluetoothFileSystem extends NetExplorer {

	/**
	 * Package-visible so BluetoothDisconnectTask can close it; null before the first prepareFile
	 * and again after disconnect.
	 */
	ObexClient connection;
	/**
	 * Static, so every instance shares one value; each new connection overwrites it, and
	 * uploadChunk and getMaxParallelUploads read it.
	 */
	private static int bufferSize = 256 * 1024;

	// Reuses the open connection or connects to the device, then marks it busy and moves to the given folder
	private ObexClient prepareFile(String srcPath) {
		try {
			if (connection != null && connection.isConnected()) {
				// Only one command runs at a time: a caller arriving while busy is set gets an
				// IOException with the busy message instead of interleaving commands.
				if (connection.busy) {
					throw new IOException(ResourceHelper.getString(R.string.busy));
				}
				// A failed folder change on a reused connection releases the busy flag and is
				// rethrown to the caller.
				try {
					connection.busy = true;
					sendPath(connection, srcPath);
				} catch (Exception e) {
					connection.busy = false;
					throw e;
				}
				return connection;
			}
			final UriRecord uriRecord = AppImpl.resolver.resolve(Storages.toRootUri(srcPath), 14);
			// A root that the resolver cannot map fails with DecodeException before any client is
			// created.
			if (uriRecord == null) {
				throw new DecodeException();
			}
			try {
				connection = new ObexClient();
				uriRecord.getProperties();
				connection.connect(uriRecord.uri.getHost());
				// Falls back to 256 KiB (262144 bytes) when the client has no inner connection
				// object.
				bufferSize = connection.connection != null ? ((f_2) connection.connection).f() : 256 * 1024;
				connection.busy = true;
				sendPath(connection, srcPath);
				return connection;
			} catch (Exception e) {
				// Any connect or folder failure on a new client is logged with its URI, drops the
				// half-open client and surfaces as AuthException.
				DebugLog.logDebugTag("BTExplorer", "Error for: " + uriRecord.uri.toString());
				DebugLog.logErrorException("BTExplorer", e);
				disconnect();
				throw new AuthException();
			}
		} catch (Throwable t) {
			// Checked exceptions from both paths leave unchanged through sneakyThrow, since the
			// method declares none.
			throw sneakyThrow(t);
		}
	}

	private static void sendPath(ObexClient openOBEX, String srcPath) throws IOException {
		openOBEX.setWorkingDirectory(UriUtils.toRemotePath(srcPath));
	}

	// Walks a folder's children first; the entry itself is deleted unless create is set
	private static boolean deleteRecursive(ObexClient openOBEX, String parentPath, boolean remote, boolean create) throws IOException {
		// Trace for folder /a holding file b: change to /, list /a, recurse on /a/b (change to /a,
		// delete it), change back to /, delete /a and return true.
		sendPath(openOBEX, AppUtils.getParentPath(parentPath));
		if (remote) {
			final List<FileInfoBase> entries = openOBEX.listDirectory(parentPath);
			for (int i = 0; i < entries.size(); i++) {
				final FileInfoBase entry = entries.get(i);
				final String entryPath = AppUtils.joinPath(parentPath, entry.getName());
				// Each child's own remote flag decides whether it is walked as a folder; the
				// children's return values are ignored.
				deleteRecursive(openOBEX, entryPath, entry.isRemote(), create);
			}
			if (create) {
				return false;
			}
			// the listing went into the folder: it is deleted from its parent
			sendPath(openOBEX, AppUtils.getParentPath(parentPath));
			openOBEX.deleteFile(parentPath);
		} else {
			if (create) {
				return false;
			}
			openOBEX.deleteFile(parentPath);
		}
		return true;
	}

	/**
	 * Close errors, including a connection that is already null, are swallowed, and the field is
	 * nulled so the next prepareFile builds a fresh client.
	 */
	private void disconnect() {
		try {
			connection.disconnect();
		} catch (Exception e) {
			// ignored
		}
		connection = null;
	}

	@Override
	public final FileInfo createFolder(FileInfo info, String folderName) {
		final String path = AppUtils.joinPath(AppUtils.getParentPath(UriUtils.toRemotePath(info.path)), folderName);
		prepareFile(info.getParentPath());
		try {
			ObexClient.fail();
			final FileInfo newInfo = info.copy();
			// The new item's path is the folder name joined to the info's parent path.
			newInfo.initQuery(this, AppUtils.joinPath(info.getParentPath(), folderName));
			return newInfo;
		} catch (Exception e) {
			disconnect();
			throw e;
		} finally {
			// Null when the catch above disconnected, so busy is only cleared on a live client.
			if (connection != null) {
				connection.busy = false;
			}
		}
	}

	@Override
	public final FileInfo renameItem(FileInfo info, String newName, ProgressListener listener) {
		final String srcPath = UriUtils.toRemotePath(info.path);
		final String dstPath = UriUtils.toRemotePath(newName);
		prepareFile(info.getParentPath());
		try {
			ObexClient.fail();
			final FileInfo newInfo = info.copy();
			// The returned copy takes newName as its path exactly as given.
			newInfo.initQuery(this, newName);
			return newInfo;
		} catch (Exception e) {
			disconnect();
			throw e;
		} finally {
			if (connection != null) {
				connection.busy = false;
			}
		}
	}

	@Override
	public final FileInfo uploadChunk(StreamChunker streamChunker, long len, String path, ProgressListener listener, Properties prop,
			boolean closeOutStream) {
		final String dstPath = UriUtils.toRemotePath(path);
		final ObexClient openOBEX = prepareFile(AppUtils.getParentPath(path));
		final StreamChunker.StreamChunk chunk = streamChunker.nextChunk(len);
		try {
			// Copies len bytes from the chunk's stream into the remote file opened at the chunk's
			// start, in steps of the shared bufferSize; the count copied becomes extraSize of a
			// non-folder item for path.
			final long read = StreamUtils.copyStream(chunk.stream, openOBEX.openForWrite(dstPath, chunk.start), len, chunk.start, bufferSize,
					listener, true);
			final FileInfo newInfo = FileInfo.create(this, path, false);
			newInfo.setSize(System.currentTimeMillis());
			newInfo.extraSize = read;
			return newInfo;
		} catch (Exception e) {
			disconnect();
			throw e;
		} finally {
			if (connection != null) {
				connection.busy = false;
			}
		}
	}

	@Override
	public final FileInfo fetchItemWithRetries(String path, ProgressListener listener, int chunkIndex) throws Exception {
		final String dstPath = UriUtils.toRemotePath(path);
		final ObexClient openOBEX = prepareFile(AppUtils.getParentPath(path));
		try {
			// getEntry's result is not used; the returned item is built as a folder, and a
			// listener, if given, receives its path and then the item.
			openOBEX.getEntry(dstPath);
			final FileInfo newInfo = FileInfo.create(this, path, true);
			newInfo.setSize(System.currentTimeMillis());
			if (listener != null) {
				listener.onProgressPath(newInfo.path, true);
				listener.onProgressFi(newInfo);
			}
			return newInfo;
		} catch (Exception e) {
			disconnect();
			throw e;
		} finally {
			if (connection != null) {
				connection.busy = false;
			}
		}
	}

	@Override
	public final FileInfo findItem(String path, CloudService.ItemFilter filter) {
		try {
			if (AppUtils.isMainThread()) {
				return (FileInfo) android.a.c.c.c_2.a(new NetExplorer.NetTask(), 2, path, filter).e.get();
			}
			if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				final ObexClient openOBEX = prepareFile(AppUtils.getParentPath(path));
				final String dstPath = UriUtils.toRemotePath(path);
				try {
					final Thread currentThread = Thread.currentThread();
					final List<FileInfoBase> entries = openOBEX.listDirectory(dstPath);
					// Children are tried in listing order and the first one the filter accepts is
					// returned; an interrupted thread ends the scan with null. A filter that
					// always answers false, as FileOperations.collectMatches gives, turns this
					// into a visit of every child.
					for (FileInfoBase entry : entries) {
						if (currentThread.isInterrupted()) {
							return null;
						}
						final FileInfo info = findItemByInfo(AppUtils.joinPath(path, entry.getName()), entry);
						if (filter.acceptItem(info)) {
							return info;
						}
					}
				} catch (Exception e) {
					disconnect();
					throw e;
				} finally {
					if (connection != null) {
						connection.busy = false;
					}
				}
			} else {
				// With the adapter off, the user sees a check-connection toast and null comes back
				// without connecting.
				AppUtils.postToast(R.string.check_connection);
			}
			return null;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public final InputStream openStream(FileInfo info, long len) {
		final String srcPath = UriUtils.toRemotePath(info.path);
		try {
			if (AppUtils.isMainThread()) {
				return (InputStream) android.a.c.c.c_2.a(new NetExplorer.NetTask(), 0, info, len).e.get();
			}
			prepareFile(info.getParentPath());
			try {
				return connection.openStream(srcPath, info.extraSize);
			} catch (Exception e) {
				disconnect();
				throw e;
			}
		} catch (Exception e) {
			// Any failure, including a busy connection, is logged and returned as null instead of
			// thrown.
			DebugLog.logErrorException("BTExplorer", e);
			return null;
		}
	}

	@Override
	public final boolean isAuthenticated() {
		return false;
	}

	@Override
	public final void refreshToken() {
		if (connection == null) {
			return;
		}
		// The disconnect runs on a WorkerThread so the caller does not wait on Bluetooth I/O; that
		// task does not null the field.
		new WorkerThread(new BluetoothDisconnectTask(this)).start();
	}

	@Override
	public final String getFileId(FileInfo info) {
		return UriUtils.toRemotePath(info.path);
	}

	@Override
	public final boolean refreshItem(FileInfo info, int omit, ProgressListener listener, boolean create) throws IOException {
		final String path = UriUtils.toRemotePath(info.path);
		prepareFile(info.getParentPath());
		try {
			// With create set, folders are walked but nothing is deleted and false is returned.
			return deleteRecursive(connection, path, info.remote, create);
		} catch (Exception e) {
			disconnect();
			throw e;
		} finally {
			if (connection != null) {
				connection.busy = false;
			}
		}
	}

	@Override
	public final int getMaxParallelUploads() {
		// Reports the shared bufferSize taken from the last new connection.
		return bufferSize;
	}

	@Override
	public final String getRemotePath(FileInfo info) {
		return UriUtils.toRemotePath(info.path);
	}

	@Override
	public final String getParentPath(String path) {
		return UriUtils.toRemotePath(path);
	}

	@Override
	public final InputStream openThumbnail(String path) {
		try {
			final FileInfo info = FileInfo.create(this, path, false);
			// A non-folder item read from offset 0; any failure gives null.
			return openStream(info, 0L);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public final Map<String, String> getExtras() {
		final Map<String, String> options = new LinkedHashMap<String, String>();
		// Only one option key, with an empty value.
		options.put("encoding", "");
		return options;
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Through erasure the cast checks nothing, so any Throwable leaves undeclared; the
		// RuntimeException return type lets callers write throw sneakyThrow(t) so the compiler
		// sees the branch end.
		throw (T) thrown;
	}

}
