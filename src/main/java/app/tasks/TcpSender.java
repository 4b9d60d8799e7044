/*
 * Queues local or remote files and streams them to a TCP server, in plain form or over TLS, on one
 * background worker thread. startTransfer adds files to a shared static queue and adds their sizes
 * to bytesQueued, then starts a SendThread directly or after a Wi-Fi Direct connection, unless a
 * live one already exists. The thread opens one socket, drains the queue through sendFile, and
 * clears its own reference under the queue's lock once the queue is empty, so a later call starts
 * a fresh thread. For each file, sendFile writes an encrypted header, waits for a reply, streams
 * the content, checks its size and waits for a second reply. showSendDialog lets the user pick a
 * device and hands saved port, password and TLS settings to SendTask.
 */
package app.tasks;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.NotificationHelper;
import app.util.PathUtils;
import app.util.WakeLocks;
import app.util.WorkerThread;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.fenbemex.activities.ConfigTcpWidget;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.dialog.ScannerDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileio.BufferedFileInput;
import com.fenbemex.provider.CloudService;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.UriDatabase;
import com.fenbemex.scanner.DeviceScanner;
import com.fenbemex.services.WifiDirectHelper;
import com.fenbemex.test.R;

import crypto.Crypto;
import network.NetworkAddressProvider;
import security.tls.TlsSockets;
import security.tls.TrustManagers;

import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class TcpSender {

	/**
	 * Callbacks from SendThread on the worker thread: onStart after the socket connects, onFinish
	 * after the queue drains, onError on any exception. startTransfer also calls onError when the
	 * target is the local IP.
	 */
	public interface TransferListener {
		public void onStart();

		public void onFinish();

		public void onError();
	}

	static final class SendThread extends WorkerThread {
		/**
		 * A null or empty password is replaced by a fixed default, so the header's password field
		 * is never empty.
		 */
		SendThread(String host, int port, String password, boolean encrypted, TransferListener listener) {
			this.host = host;
			this.port = port;
			this.listener = listener;
			if (TextUtils.isEmpty(password)) {
				this.password = "janedoe";
			} else {
				this.password = password;
			}
			this.encrypted = encrypted;
		}

		@Override
		public void run() {
			// Both locks are held for the whole queue and released only after the finally block.
			WakeLocks.acquireCpuLock("TCPClient");
			WakeLocks.acquireWifiLock("TCPClient");
			final AtomicInteger count = new AtomicInteger();
			Socket client = null;
			InputStream in = null;
			OutputStream out = null;
			try {

				client = createSocket(host, port, encrypted);
				// Each read waits at most 20 seconds; a timeout throws and ends the whole run
				// through the catch below.
				client.setSoTimeout(20000);
				out = client.getOutputStream();
				in = client.getInputStream();

				if (listener != null) {
					listener.onStart();
				}
				while (true) {
					FileInfo info = null;
					// Polling and clearing sendThread under the same lock that startTransfer uses
					// means a file added after an empty poll sees sendThread as null and gets a
					// new thread, instead of being stranded in the queue.
					synchronized (pending) {
						info = pending.poll();
						if (info == null) {
							sendThread = null;
							bytesQueued = 0;
							break;
						}
					}
					// Files go one after another over the same connection; the empty prefix makes
					// top-level paths look like "/name".
					sendFile(info.provider, encrypted, password, "", info, out, in, count);

				}
				if (listener != null) {
					listener.onFinish();
				}

				// count grows once per local file sent, so files inside remote folders are counted
				// too.
				showResult(
						ResourceHelper.getCompletedMessage(
								1,
								ResourceHelper.getString2(R.plurals.num_files,
										new Object[]{count})), false);
			} catch (Exception e) {
				DebugLog.logErrorTag("TCPClient", PathUtils.describeError(e));
				if (listener != null) {
					listener.onError();
				}
				showResult(PathUtils.getErrorMessage(e), true);
			} finally {
				// Only the registered thread resets shared state; after an error any files still
				// queued are dropped and bytesQueued goes back to zero.
				synchronized (pending) {
					if (sendThread == this) {
						sendThread = null;
						pending.clear();
						bytesQueued = 0;
					}
				}
				CommonUtils.closeQuietly(out);
				CommonUtils.closeQuietly(in);
				CommonUtils.closeSocket(client);
				this.interrupt();
			}

			WakeLocks.releaseCpuLock();
			WakeLocks.releaseWifiLock();

			DebugLog.logDebugTag("TCPClient", "TCP client finished.");

		}

		private final int port;
		private final String host;
		private String password;
		private boolean encrypted;
		private final TransferListener listener;

	}

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void startTransfer(final Set<FileInfo> infos, final String ip, final String macAddress, final int port, boolean useNsd, final String password, final boolean encrypted, final TransferListener listener) {
	// Sending to this device's own address is rejected: scanner state is cleared, the listener
	// gets onError, and nothing is queued.
	if (ip.equals(NetworkAddressProvider.getLocalIp(new String[0]))) {
	    new DeviceScanner(null).clearState();
	    if (listener != null) {
		new InterruptedException("Same IP!");
		listener.onError();
	    }
	    return;
	}
	// contains uses FileInfo equality, so a file already pending is skipped and its size isn't
	// added to bytesQueued twice.
	synchronized (pending) {
	    for (final FileInfo info : infos) {
		if (!pending.contains(info)) {
		    pending.add(info);
		    bytesQueued += info.extraSize;
		}
	    }
	}

	if (AndroidVersion.atLeastSdk9()) {
	    // Relaxes StrictMode on the calling thread, so network or disk work done on it isn't
	    // flagged.
	    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}

	// In this branch the thread starts only after Wi-Fi Direct reports an address, and it connects
	// to that address rather than ip; on failure the files stay queued and no thread is started.
	if (AndroidVersion.atLeastSdk14() && useNsd) {

	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		WifiDirectHelper.connect(macAddress, new WifiDirectHelper.ConnectListener() {

		    @Override
		    public void onConnected(String ipAddress) {
			DebugLog.logDebugFormat("TCPClient", "TCPClient", new Object[]{"Successful connection to " + ipAddress});
			AppUtils.postToast(R.string.queued);
			synchronized (pending) {
			    // A live thread is reused; it picks up the new files from the shared queue.
			    if (sendThread == null ||
				    !sendThread.isAlive()) {
				sendThread = new SendThread(ipAddress, port, password, encrypted, listener);
				sendThread.start();
			    }
			}
		    }

		    @Override
		    public void onError(String error) {
			DebugLog.logDebugFormat("TCPClient", "TCPClient", new Object[]{"Failed connecting to " + ip + " > " + error});
			AppUtils.postToast(ResourceHelper.getText(R.string.failed) + " > " + error);
		    }
		});
	    }
	} else {

	    AppUtils.postToast(R.string.queued);
	    synchronized (pending) {
		if (sendThread == null ||
			!sendThread.isAlive()) {
		    sendThread = new SendThread(ip, port, password, encrypted, listener);
		    sendThread.start();
		}
	    }
	}
    }

    public static void showSendDialog(final Activity activity, final Set<FileInfo> infos, final TransferListener listener) {
        ScannerDialog dialog = new ScannerDialog(activity,
                                                 ResourceHelper.getText(R.string.send_to),
                                                 ResourceHelper.getText(R.string.check_tcp_server) + "\n",
                                                 new Class[]{DeviceScanner.class}, null);
        dialog.listener = new ScannerDialog.ScanListener() {

            @Override
            public void onResultFound(ScannerDialog dialog, ListItem item, int position) {
                final String pw =
                        ConfigTcpWidget.getSavedSetting("password", 4);
                // TLS is used only when the saved value is exactly "true".
                final boolean ssl = ConfigTcpWidget.getSavedSetting("sun2/ssl", 4).equals("true");
                final String portValue = ConfigTcpWidget.getSavedSetting("port", 4);
                // An empty saved port falls back to 5225; a non-numeric value makes parseInt
                // throw.
                final int port = Integer.parseInt(TextUtils.isEmpty(portValue) ? "5225" : portValue);

                activity.runOnUiThread(new SendTask(infos, item, port, pw, ssl, listener));
            }

            @Override
            public void onScanFinished(ScannerDialog dialog) {
            }

            @Override
            public void onScanError(ScannerDialog dialog, String error) {
            }
        };
        dialog.setAutoScan(false);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.dismissOnBack = false;
        dialog.show();
    }

	/**
	 * With encryption, the TLS context uses the trust manager from TrustManagers.create(false), no
	 * client keys, and TlsSockets.configure; either way the socket is already connected when
	 * returned.
	 */
	static Socket createSocket(String host, int port, boolean encrypted) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		Socket socket = null;
		if (encrypted) {
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			sslcontext.init(null, new TrustManager[] { TrustManagers.create(false) }, null);
			SSLSocketFactory factory = sslcontext.getSocketFactory();

			SSLSocket sslSocket = (SSLSocket) factory.createSocket(host, port);
			TlsSockets.configure(sslSocket);
			socket = sslSocket;
		} else {
			socket = new Socket(host, port);
		}
		return socket;
	}

	/**
	 * Checked exceptions such as IOException and InterruptedException escape undeclared and reach
	 * the catch in run, which ends the transfer.
	 */
	@SneakyThrows
	static void sendFile(final CloudService provider, final boolean encrypted,
		final String password, final String prefix, final FileInfo info,
		final OutputStream out, final InputStream in,
		final AtomicInteger count) {
	    // A remote entry is expanded through findItem: each item found is sent recursively with
	    // this entry's name added to the prefix. For example, "a.txt" inside top-level "docs" gets
	    // prefix "/docs" and path "/docs/a.txt".
	    if (info.remote) {
		provider.findItem(info.path, new CloudService.ItemFilter() {
		    @Override
		    public boolean acceptItem(final FileInfo item) {
			sendFile(provider, encrypted, password,
				prefix + ("/" + info.getName()), item, out,
				in, count);
			return false;
		    }
		});
		return;
	    }

	    final long total = info.extraSize;
	    final String operation =
		    ResourceHelper.getText(R.string.operation_running);
	    count.getAndAdd(1);
	    showNotification(info.getName(), operation, null);

	    // Write file info
	    String plainEntry = encrypted + "|" + password + "|" + info.extraSize + "|" + prefix + "/" + info.getName();
	    // Fields are joined with "|": TLS flag, password, expected size and path, for example
	    // "false|pw|1024|/a.txt", and then encrypted with Crypto's key.
	    String encryptedEntry = UriDatabase.encryptValue(plainEntry, Crypto.getKey());

	    byte[] bytes = encryptedEntry.getBytes("UTF-8");
	    // The encoded header must stay under the 8192-byte buffer size; a longer one aborts the
	    // whole transfer.
	    if (bytes.length >= 8192) {
		DebugLog.logWarnTag("TCPClient", "Long filename error!");
		throw new InterruptedException();
	    }
	    out.write(bytes);
	    out.flush();

	    // Wait for the server to acknowledge
	    byte[] buffer = new byte[8192];
	    // Blocks until the server replies or the timeout fires; the reply's content isn't
	    // inspected.
	    in.read(buffer, 0, buffer.length);

	    // Write file data
	    int length = 0;
	    long progress = 0;
	    InputStream fileStream = null;
	    try {
		fileStream = new BufferedFileInput(provider.openStream(info, 0L));
		long lastNotify = System.currentTimeMillis();
		byte[] data = new byte[info.getProviderType()];
		while ((length = fileStream.read(data)) >= 0) {
		    out.write(data, 0, length);
		    progress += length;
		    long now = System.currentTimeMillis();
		    // Updates come at most once per second; the detail shows this file's bytes over
		    // bytesQueued, the total for the whole queue.
		    if (now > lastNotify + DateUtils.SECOND_IN_MILLIS) {
			showNotification(
				info.getName(),
				operation,
				SizeUtils.formatSize(progress) + "/"
					+ SizeUtils.formatSize(bytesQueued));
			lastNotify = now;
		    }
		}

		showNotification(info.getName(), operation, SizeUtils.formatSize(progress) + "/" + SizeUtils.formatSize(bytesQueued));

		// The bytes streamed must equal the extraSize recorded when the file was queued; a
		// mismatch aborts the whole run.
		if (progress != total) {
		    DebugLog.logWarnTag("TCPClient", "Result has wrong size!");
		    throw new InterruptedException();
		}
	    } finally {
		CommonUtils.closeQuietly(fileStream);
		// A flush failure is ignored here, so an exception already thrown from the try block is
		// the one that propagates.
		try {
		    out.flush();
		} catch (IOException e) {

		}
	    }

	    // Wait for the server to acknowledge
	    in.read(buffer, 0, buffer.length);

	}

	/**
	 * Progress and result notifications share one id.
	 */
	private static void showNotification(String title, String text, String detail) {
		NotificationHelper.show(CommonUtils.appContext, title, text, detail, false, true, R.drawable.notification_task, 91762);
	}

	static void showResult(String err, boolean isError) {
		NotificationHelper.show(CommonUtils.appContext,
				ResourceHelper.getText(isError ? R.string.operation_failed : R.string.operation_finished), isError ? err : null,
				null, true, false, R.drawable.notification_task_done, 91762);
	}

	/**
	 * Sum of extraSize over queued files, reset to zero when the thread drains the queue or exits;
	 * sendFile reads it without the lock.
	 */
	static long bytesQueued;

	/**
	 * Its monitor also guards sendThread and the updates to bytesQueued in this class.
	 */
	private static final ConcurrentLinkedQueue<FileInfo> pending = new ConcurrentLinkedQueue<FileInfo>();

	private static SendThread sendThread;
}
