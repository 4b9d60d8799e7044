/*
 * Runs one Bluetooth OBEX session. connect opens a btgoep connection and the session; after that,
 * the listing, reading, writing, deleting and folder calls each run under one lock. Those calls
 * throw IllegalStateException before connect or after disconnect. Files are addressed by name
 * only, relative to the device's current folder, which setWorkingDirectory moves and currentPath
 * mirrors so that repeated calls skip steps. Returned streams outlive the lock, and closing them
 * clears the public busy field. disconnect resets all session state so that connect can start
 * over.
 */
package com.fenbemex.h.a.bluetooth;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.MimeTypes;
import app.util.PathUtils;
import app.util.XmlUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.fileinfo.FileInfoBase;

import errors.AuthException2;

import j.b.a.n_2;
import j.b.s_2;
import j.d.c_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ObexClient {
	private final Object lock = new Object();
	/**
	 * Static, so its numbers are shared by every client in the process.
	 */
	private static final AtomicInteger sessionCounter = new AtomicInteger();
	private static final ThreadLocal<Integer> threadIdHolder = new ClientIdCounter();
	private boolean connected;
	/**
	 * Set to null by disconnect or a failed connect, and a null value makes connect build a new
	 * one.
	 */
	public j.d.b_2 connection;
	/**
	 * The folder the device is taken to be in. null means unknown, which makes setWorkingDirectory
	 * start again from the root.
	 */
	private String currentPath;
	/**
	 * Cleared by ClientStreamCloser and ClientOutputCloser when a returned stream is closed.
	 */
	public boolean busy;

	// Hands out a new connection id on every get().
	static final class ClientIdCounter extends ThreadLocal<Integer> {
		@Override
		public Integer get() {
			return sessionCounter.incrementAndGet();
		}
	}

	/**
	 * Hands the Android context and the timeout values, 30000 and 20000 as strings, to j.b.d_2.a
	 * as bluecove properties, before any connect.
	 */
	public ObexClient() {
		j.b.d_2.a("bluecove.android.context", AppImpl.getContext());
		j.b.d_2.a("bluecove.obex.timeout", "30000");
		j.b.d_2.a("bluecove.connect.timeout", "20000");
	}

	// Always throws a checked exception.
	public static void fail() {
		throw sneakyThrow(new Exception());
	}

	/**
	 * Sent with header 70 in every session request made by connect.
	 */
	public final static byte[] SERVICE_UID = CommonUtils
			.hexToBytes("f9ec7bc4953c11d2984e525400dc9e09");

	/**
	 * Sends dir as header 1 and passes both flags through. Any response code other than 160 throws
	 * an Exception via sneakyThrow, and updating currentPath is left to the caller.
	 */
	private void changeDirectory(String dir, boolean pForceRoot, boolean pAlt)
			throws IOException {
		c_2 request = connection.d();
		request.a(1, dir);
		c_2 response = connection.a(request, pForceRoot, pAlt);
		if (response.b() != 160) {
			throw sneakyThrow(new Exception("directory not changed."));
		}
	}

	/**
	 * Sends only the last name of path, so the device must already be in the parent folder, for
	 * example through setWorkingDirectory. offset goes in header 195. The lock is released on
	 * return while the stream stays open.
	 */
	public InputStream openStream(String path, long offset) throws IOException {
		synchronized (lock) {
			if (!connected) {
				throw new IllegalStateException("Client not connected");
			}
			String fl = PathUtils.getFileName(path);
			c_2 request = connection.d();
			request.a(1, fl);
			request.a(195, offset);

			j.d.d_2 response = connection.c(request);
			return new ReleasingInputStream(response.e(), new ClientStreamCloser(this));
		}
	}

	/**
	 * Moves to directory first, then asks for the x-obex/folder-listing object and parses it as
	 * XML. Folders are listed before files. A null document, or a root other than folder-listing,
	 * yields an empty list.
	 */
	public List<FileInfoBase> listDirectory(String directory)
			throws IOException {
		synchronized (lock) {
			if (!connected) {
				throw new IllegalStateException("Client not connected");
			}

			List<FileInfoBase> list = new ArrayList<FileInfoBase>();
			setWorkingDirectory(directory);

			c_2 request = connection.d();
			request.a(66, "x-obex/folder-listing");

			j.d.d_2 response = null;
			Document doc;

			try {
				response = connection.c(request);
				doc = XmlUtils.parseXml(response.e());
			} finally {
				// Runs whether or not parsing succeeded, and its exceptions are dropped so they
				// cannot replace the result or the parse error.
				if (response != null) {
					try {
						response.b();
					} catch (Exception e) {
						// closing failures are ignored
					}
				}
			}

			if (doc != null) {
				Element root = doc.getDocumentElement();

				if (!"folder-listing".equals(root.getNodeName())) {
					return list;
				}

				for (Element el : XmlUtils.getChildren(root, "folder")) {
					list.add(new DavItem(el));
				}
				for (Element el : XmlUtils.getChildren(root, "file")) {
					list.add(new DavItem(el));
				}
			}

			return list;
		}
	}

	/**
	 * Enters the folder named by path's last segment from the current folder and accepts response
	 * code 160 or 161. It returns an entry that always reports true from isRemote. Any other code
	 * throws a plain Exception and leaves currentPath unchanged.
	 */
	public FileInfoBase getEntry(final String path) throws Exception {
		synchronized (lock) {
			if (!connected) {
				throw new IllegalStateException("Client not connected");
			}

			final String fileName = PathUtils.getFileName(path);
			c_2 request = connection.d();
			request.a(1, fileName);
			c_2 response;
			response = connection.a(request, false, true);
			if (response.b() != 161 && response.b() != 160) {
				throw new Exception();
			}
			// the device is now in that folder
			currentPath = path;

			return new DavItem() {
				@Override
				public String getQuery() {
					return "";
				}

				@Override
				public String getName() {
					return fileName;
				}

				@Override
				public boolean isRemote() {
					return true;
				}

				@Override
				public long getSize() {
					return System.currentTimeMillis();
				}

				@Override
				public long getExtraSize() {
					return 0;
				}

				@Override
				public String getDescription() {
					return null;
				}

				@Override
				public String getSubtitle() {
					return "";
				}

				@Override
				public String getDetail() {
					return "";
				}
			};

		}
	}

	/**
	 * Starts a put of path's last name in the current folder, and "/" is sent as a null name. The
	 * headers carry the offset, the MIME type from the file's extension and the current time in
	 * milliseconds. An IOException is rethrown through sneakyThrow.
	 */
	public OutputStream openForWrite(final String path, long offset) {
		synchronized (lock) {
			if (!connected) {
				throw new IllegalStateException("Client not connected");
			}
			String fl = PathUtils.getFileName(path);
			c_2 request = connection.d();
			request.a(1, "/".equals(fl) ? null : fl);
			request.a(195, offset);
			request.a(66, MimeTypes.getMimeType(PathUtils.getExtension(fl)));
			request.a(68, System.currentTimeMillis());
			try {
				j.d.d_2 response = connection.d(request);
				return new CallbackOutputStream(response.f(), new ClientOutputCloser(this));
			} catch (IOException e) {
				throw sneakyThrow(e);
			}
		}
	}

	/**
	 * connected is tested first, so a null connection after disconnect is never touched. A
	 * positive connection.e() is also required, which connect ensures.
	 */
	public boolean isConnected() {
		synchronized (lock) {
			return connected && connection.e() > 0;
		}
	}

	/**
	 * The nested finally blocks run the inner close even if the first call throws. They also reset
	 * connection, currentPath and connected even if both throw, so the exception propagates but a
	 * new connect can follow.
	 */
	public void disconnect() throws IOException {
		synchronized (lock) {
			if (!connected) {
				throw new IllegalStateException("Client not connected");
			}

			try {
				try {
					connection.b(connection.d());
				} finally {
					connection.b();
				}
			} finally {
				connection = null;
				currentPath = null;
				connected = false;
			}
		}
	}

	public void deleteFile(String path) throws IOException {
		synchronized (lock) {
			if (!connected) {
				throw new IllegalStateException("Client not connected");
			}

			String fl = PathUtils.getFileName(path);
			c_2 request = connection.d();
			request.a(1, fl);

			c_2 response = connection.e(request);

			if (response.b() != 160) {
				throw sneakyThrow(new Exception());
			}
		}
	}

	/**
	 * A null connection is rebuilt here. The server string loses its colons, so AA:BB becomes
	 * AABB, and it is joined with the next ObexState.nextPacketId, which is 4358 on the first
	 * build.
	 */
	public void connect(String serverInfo) throws AuthException2,
			IOException {
		synchronized (lock) {
			if (connected) {
				throw new IllegalStateException("Client already connected to "
						+ serverInfo);
			}

			// Set on every connect, before the connection is built, and 1 * 1024 * 1024 gives
			// "1048576".
			j.b.d_2.a("bluecove.obex.mtu", "" + 1 * 1024 * 1024);

			if (connection == null) {
				connection = (j.d.b_2) s_2.a("btgoep://"
						+ serverInfo.replace(":", "") + ":"
						+ new j.a.g_2(ObexState.nextPacketId.incrementAndGet())
						+ ";authenticate=true;encrypt=true;android=true;master=false");
				((n_2) (j.b.a.f_2) connection).a(1024);
			}

			c_2 request = connection.d();
			request.a(74, AppImpl.getClientName().getBytes());
			request.a(70, SERVICE_UID);
			c_2 response = connection.a(request);
			if (response.b() != 160) {
				DebugLog.logErrorTag("BluetoothClient",
						"Response code=" + response.b());
				// The session was never opened, so only the transport is closed here.
				try {
					connection.b();
				} catch (IOException e) {
					// closing failures are ignored
				} finally {
					connection = null;
				}
				throw new AuthException2();
			}
			// A positive value is kept. Otherwise the next ClientIdCounter number, always at least
			// 1, is assigned, which isConnected later requires.
			if (connection.e() <= 0) {
				connection.a(threadIdHolder.get());
			}
			connected = true;
		}
	}

	/**
	 * A path equal to currentPath returns before the connected check. When currentPath's parent is
	 * path, it takes one step up, as from /a/b to /a. When path's parent is currentPath, it takes
	 * one step down, as from /a to /a/b. Otherwise it resets with "" and then sends one step per
	 * segment, so going from /a/b to /x/y sends "", x, y. currentPath changes only after every
	 * step succeeds.
	 */
	public void setWorkingDirectory(String path) throws IOException {
		synchronized (lock) {
			if (path.equals(currentPath)) {
				return;
			}
			if (!connected) {
				throw new IllegalStateException("Client not connected");
			}

			if (currentPath == null || currentPath.equals("/")
					|| !AppUtils.getParentPath(currentPath).equals(path)) {
				if (currentPath != null
						&& AppUtils.getParentPath(path).equals(currentPath)) {
					changeDirectory(PathUtils.getFileName(path), false, false);
				} else {
					changeDirectory("", false, false);
					List<String> parts = AppUtils.splitString(path, '/', 0, 0);
					for (int i = 0; i < parts.size(); i++) {
						changeDirectory(parts.get(i), false, false);
					}
				}
			} else {
				changeDirectory(null, true, true);
			}
			currentPath = path;
		}
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
