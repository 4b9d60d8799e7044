/*
 * Runs an FTP server as a started Android service, toggled from a widget, a quick settings tile or
 * startServer. onStartCommand accepts only intents carrying the extra 132465. If a server thread
 * already exists it shuts everything down; otherwise it takes wifi and CPU locks and starts a
 * worker thread on run. run fills the static FtpConfig from saved settings, shows the
 * notification, binds the listen socket and keeps a ListenerThread alive until onDestroy sets
 * stopRequested. It then ends all sessions and calls releaseResources.
 */
package com.fenbemex.services;

import static com.fenbemex.activities.ConfigServerWidget.showServerNotification;
import static app.util.AppUtils.normalizePath;
import static app.util.CommonUtils.appContext;
import static app.util.DebugLog.logDebugTag;
import static app.util.DebugLog.logInfoTag;
import static app.util.DebugLog.logWarnTag;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.NotificationHelper;
import app.util.WakeLocks;
import app.util.WorkerThread;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.fenbemex.AppImpl;
import com.fenbemex.activities.ConfigFtpWidget;
import com.fenbemex.ftp.command.FtpConfig;
import com.fenbemex.ftp.command.FtpSession;
import com.fenbemex.ftp.command.ListenerThread;
import com.fenbemex.providers.WidgetFTPProvider;
import com.fenbemex.resources.Storages;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import network.NetworkAddressProvider;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

public class FTPServerService extends Service implements Runnable {

	/**
	 * Static so that isServerRunning and the widgets see it across service instances. It is set in
	 * onStartCommand and cleared only when onDestroy joins it successfully.
	 */
	private static Thread serverThread;
	/**
	 * Taken from the start intent's "root" extra; run falls back to the saved "home" setting, then
	 * to external storage. shutdownServer clears it.
	 */
	private static String rootPath;
	/**
	 * Guarded by synchronized(this); sessions are added through registerSession and ended by
	 * terminateSessions.
	 */
	private final List<FtpSession> sessions = new ArrayList<FtpSession>();

	/**
	 * onDestroy sets this to end run's loop, and run resets it on exit.
	 */
	private boolean stopRequested = false;
	private ServerSocket listenSocket;
	private ListenerThread wifiListener = null;

	public static Intent getConfigIntent(Context context) {
		final Intent intent = new Intent(context, ConfigFtpWidget.class);
		// The same constant serves as the widget id extra, the pending intent request code and the
		// notification id. onStartCommand ignores intents without it.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 132465);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	public static void updateWidget(final Context c, final AppWidgetManager manager, final Object widgetIds,
			boolean running) {
		final RemoteViews views = new RemoteViews(AppImpl.getAppPackageName(), R.layout.widget_ftp);
		final Intent intent = new Intent(c, FTPServerService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 132465);
		views.setOnClickPendingIntent(R.id.widget_toggle,
				PendingIntent.getService(c, 132465, intent, 0));

		final BitmapFactory.Options opts = new BitmapFactory.Options();
		// On API 9 and lower, bitmaps are decoded as ARGB_4444, which takes half the memory per
		// pixel of ARGB_8888.
		if (AndroidVersion.getSdkInt() <= 9) {
			opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
		}
		views.setImageViewBitmap(R.id.widget_ftp_switch, Theme.loadBitmap(
				running ? R.drawable.icon_widget_server_on : R.drawable.icon_widget_server_off, opts));

		// widgetIds may be a ComponentName, which refreshes every widget of the provider, or a
		// single Integer id. Any other type updates no widget.
		if (widgetIds instanceof ComponentName) {
			manager.updateAppWidget((ComponentName) widgetIds, views);
		} else if (widgetIds instanceof Integer) {
			manager.updateAppWidget((Integer) widgetIds, views);
		}

		// On API 24 and above, the quick settings tile is switched as well, through the static
		// TileServiceFTP.tile.
		if (AndroidVersion.atLeastSdk24()) {
			if (running) {
				TileServiceFTP.setActive(TileServiceFTP.tile);
			} else {
				TileServiceFTP.setInactive(TileServiceFTP.tile);
			}
		}
	}

	private static void updateWidgets(final boolean running) {
		final AppWidgetManager manager = AppWidgetManager.getInstance(appContext);
		if (manager == null) {
			return;
		}
		final ComponentName comp = new ComponentName(appContext, WidgetFTPProvider.class);
		updateWidget(appContext, manager, comp, running);
	}

	public static boolean isServerRunning() {
		// Returns true whenever serverThread is non-null, even if that thread has died; the alive
		// check only changes the log line.
		if (serverThread == null) {
			return false;
		} else if (!serverThread.isAlive()) {
			logDebugTag("SERVER", "mServer non-null but !isAlive()");
		} else {
			logDebugTag("SERVER", "Server is alive");
		}
		return true;
	}

	public static void noop() {
	}

	public static void startServer(Context c) {
		final Intent intent = new Intent(c, FTPServerService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 132465);
		c.startService(intent);
	}

	private static void shutdownServer() {
		// rootPath is cleared first so the next start reads the intent or settings afresh.
		// stopService is sent only while a thread is recorded, but widgets and the notification
		// are reset in every case.
		rootPath = null;
		if (isServerRunning()) {
			final Intent intent = new Intent(appContext, FTPServerService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 132465);
			appContext.stopService(intent);
		}
		FTPServerService.updateWidgets(false);
		NotificationHelper.cancel(132465);
	}

	private void terminateSessions() {
		logInfoTag("SERVER", "Terminating " + sessions.size() + " session thread(s)");
		// Each session is terminated and then closed while holding the monitor, so registerSession
		// cannot change the list meanwhile.
		synchronized (this) {
			for (final FtpSession session : sessions) {
				if (session != null) {
					session.terminate();
					session.closeSession();
				}
			}
		}
	}

	private static void releaseResources() {
		shutdownServer();
		WakeLocks.releaseWifiLock();
		WakeLocks.releaseCpuLock();
	}

	public final void registerSession(final FtpSession session) {
		synchronized (this) {
			// Dead sessions are joined and closed, then removed in a second pass, because removing
			// inside the for-each loop would throw ConcurrentModificationException. A session
			// whose join is interrupted stays in the list until the next call.
			final List<FtpSession> finished = new ArrayList<FtpSession>();
			for (final FtpSession existingSession : sessions) {
				if (!existingSession.isAlive()) {
					logDebugTag("SERVER", "Cleaning up finished session...");
					try {
						existingSession.join();
						logDebugTag("SERVER", "Thread joined");
						finished.add(existingSession);
						existingSession.closeSession();
					} catch (final InterruptedException e) {
						logDebugTag("SERVER", "Interrupted while joining");
					}
				}
			}
			for (final FtpSession removing : finished) {
				sessions.remove(removing);
			}
			sessions.add(session);
		}
		logDebugTag("SERVER", "Registered session thread");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		logInfoTag("SERVER", "onDestroy() Stopping server");
		stopRequested = true;
		if (serverThread == null) {
			logWarnTag("SERVER", "Stopping with null mServer");
			return;
		} else {
			// The interrupt wakes run from its one-second sleep so it sees stopRequested. join
			// waits at most 10 seconds; if the thread is still alive, serverThread stays set and
			// isServerRunning keeps reporting true.
			serverThread.interrupt();
			try {
				serverThread.join(10000);
			} catch (final InterruptedException e) {
			}
			if (serverThread.isAlive()) {
				logWarnTag("SERVER", "Server thread failed to exit");
			} else {
				logDebugTag("SERVER", "mServer join()ed ok");
				serverThread = null;
			}
		}
		try {
			if (listenSocket != null) {
				logInfoTag("SERVER", "Closing listenSocket");
				listenSocket.close();
			}
		} catch (final IOException e) {
		}
		logDebugTag("SERVER", "onDestroy() finished");

		// When serverThread was null, the early return above skips both this call and the socket
		// close.
		releaseResources();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent comes from the system restarting the sticky service, and nothing is
		// started then.
		if (intent == null) {
			return START_STICKY;
		}

		final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		if (appWidgetId != 132465) {
			return START_STICKY;
		}

		// A start request while running acts as a toggle: releaseResources calls stopService, and
		// onDestroy then stops the thread.
		if (isServerRunning()) {
			// Server already running
			releaseResources();
			return START_STICKY;
		}

		rootPath = intent.getStringExtra("root");
		// Checked on the calling thread so that a missing connection shows a toast and cancels the
		// start before any lock is taken.
		final String localAddress = NetworkAddressProvider.getLocalAddress(new String[0]);
		if (localAddress == null) {
			AppUtils.postToast(R.string.check_connection);
			releaseResources();
			return START_STICKY;
		}
		stopRequested = false;

		// Waits through up to 10 one-second sleeps for onDestroy to clear an earlier thread, then
		// gives up without starting.
		int retries = 10;
		while (serverThread != null) {
			logWarnTag("SERVER", "Won't start, server thread exists");
			if (retries > 0) {
				retries--;
				try {
					Thread.sleep(1000);
				} catch (final InterruptedException e) {
				}
			} else {
				logWarnTag("SERVER", "Server thread already exists");
				return START_STICKY;
			}
		}
		WakeLocks.acquireWifiLock("FTPServerService");
		WakeLocks.acquireCpuLock("FTPServerService");

		logDebugTag("SERVER", "Creating server thread");
		serverThread = new WorkerThread(this);
		serverThread.start();

		return START_STICKY;
	}

	@Override
	public void run() {
		logDebugTag("SERVER", "Server thread running");

		if (!NetworkAddressProvider.isNetworkAvailable()) {
			releaseResources();
			return;
		}

		if (TextUtils.isEmpty(rootPath)) {
			rootPath = ConfigFtpWidget.getSavedSetting("home", 0);
			if (TextUtils.isEmpty(rootPath)) {
				rootPath = Storages.getExternalStoragePath();
			}
		}
		rootPath = normalizePath(rootPath);

		final String username = ConfigFtpWidget.getSavedSetting("username", 0);
		final String password = ConfigFtpWidget.getSavedSetting("password", 0);
		final String strPort = ConfigFtpWidget.getSavedSetting("port", 0);
		// An empty port setting defaults to 2121; a non-numeric value throws NumberFormatException
		// out of run.
		final int port = Integer.parseInt(TextUtils.isEmpty(strPort) ? "2121" : strPort);

		FtpConfig.rootDir = rootPath;
		FtpConfig.username = username;
		FtpConfig.password = password;
		FtpConfig.secure = false;
		FtpConfig.port = port;

		final String localAddress = NetworkAddressProvider.getLocalAddress(new String[0]);
		if (localAddress == null) {
			logWarnTag("SERVER", "Unable to retrieve the local ip address");
			return;
		}

		final int sPort = FtpConfig.port;
		final boolean sSecure = FtpConfig.secure;
		final String sRoot = rootPath;
		final String sAuth = sSecure ? "ftps" : "ftp";
		final Intent intent = getConfigIntent(this);

		// Port 21 is left out of the shown URL; the default port appears as the local address
		// followed by ":2121".
		showServerNotification(this, sAuth + "://" + localAddress + (sPort == 21 ? "" : ":" + sPort), sRoot, intent,
				R.string.ftp_server, 0);
		FTPServerService.updateWidgets(true);

		try {
			// setReuseAddress only takes effect before bind, and it lets a restart rebind a port
			// still in TIME_WAIT. Binding with only a port listens on all interfaces.
			listenSocket = new ServerSocket();
			listenSocket.setReuseAddress(true);
			listenSocket.bind(new InetSocketAddress(FtpConfig.port));
		} catch (final IOException e) {
			logWarnTag("SERVER", "Error opening port, check your network connection.");
			releaseResources();
			return;
		}

		logInfoTag("SERVER", "Ftp Server up and running, broadcasting ACTION_STARTED");

		// Once a second, joins a dead ListenerThread and starts a fresh one on the same socket,
		// until onDestroy sets stopRequested.
		while (!stopRequested) {
			if (wifiListener != null && !wifiListener.isAlive()) {
				logDebugTag("SERVER", "Joining crashed wifiListener thread");
				try {
					wifiListener.join();
				} catch (final InterruptedException e) {
				}
				wifiListener = null;
			}

			if (wifiListener == null) {
				wifiListener = new ListenerThread(listenSocket, this);
				wifiListener.start();
			}

			try {
				Thread.sleep(1000);
			} catch (final InterruptedException e) {
				logDebugTag("SERVER", "Thread interrupted");
			}
		}

		terminateSessions();

		if (wifiListener != null) {
			try {
				wifiListener.listenSocket.close();
			} catch (final Exception e) {
				logDebugTag("SERVER", "Exception closing TcpListener listenSocket");
			}
			wifiListener = null;
		}
		// Reset so that a later start of this same instance enters its loop again.
		stopRequested = false;
		logDebugTag("SERVER", "Exiting cleanly, returning from run()");

		// Also releases the locks and sends stopService, which leads to onDestroy.
		releaseResources();
	}

}
