/*
 * Runs a TCP file server as a started service that toggles like the HTTP service, keyed by its own
 * app-widget-id extra. Static server, running and rootPath fields let isRunning and the widget
 * helpers work from other components. On start it finds an address, falling back to a Wi-Fi Direct
 * interface, and reads the root, credentials, TLS flag and port from saved settings. It then takes
 * wifi and CPU locks, starts the server thread, posts a notification and turns the widget and tile
 * on. Failures and stops run cleanup.
 */
package com.fenbemex.services;

import network.NetworkAddressProvider;
import app.tasks.TcpServer;
import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.NotificationHelper;
import app.util.WakeLocks;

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
import com.fenbemex.NavigationHub;
import com.fenbemex.activities.BaseActivity;
import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.activities.ConfigServerWidget;
import com.fenbemex.activities.ConfigTcpWidget;
import com.fenbemex.resources.Storages;
import com.fenbemex.resources.Theme;
import com.fenbemex.providers.WidgetTCPProvider;
import com.fenbemex.test.R;

public class TCPServerService extends Service {

	private static TcpServer server;
	private static boolean running;
	private static String rootPath;

	public static Intent getConfigIntent(Context context) {
		Intent intent = new Intent(context, ConfigTcpWidget.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 132464);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	/**
	 * This mirrors the HTTP widget update: the tap intent carries the toggle id, and the widget
	 * argument may be a ComponentName or an Integer id.
	 */
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, Object widget, boolean state) {

		RemoteViews updateViews = new RemoteViews(AppImpl.getAppPackageName(), R.layout.widget_tcp);
		Intent intent = new Intent(context, TCPServerService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 132464);
		updateViews.setOnClickPendingIntent(R.id.widget_toggle,
				PendingIntent.getService(context, 132464, intent, 0));
		BitmapFactory.Options ff = new BitmapFactory.Options();
		if (AndroidVersion.getSdkInt() <= 9) {
			ff.inPreferredConfig = Bitmap.Config.ARGB_4444;
		}
		updateViews.setImageViewBitmap(R.id.widget_tcp_switch,
				Theme.loadBitmap(state ? R.drawable.icon_widget_server_on : R.drawable.icon_widget_server_off, ff));

		if (widget instanceof ComponentName) {
			appWidgetManager.updateAppWidget((ComponentName) widget, updateViews);
		} else if (widget instanceof Integer) {
			appWidgetManager.updateAppWidget((int) widget, updateViews);
		}

		if (AndroidVersion.atLeastSdk24()) {
			if (state) {
				TileServiceTCP.setActive(TileServiceTCP.tile);
			} else {
				TileServiceTCP.setInactive(TileServiceTCP.tile);
			}
		}
	}

	private static void updateWidgetState(boolean state) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(CommonUtils.appContext);
		if (appWidgetManager == null)
			return;

		ComponentName cn = new ComponentName(CommonUtils.appContext, WidgetTCPProvider.class);
		updateWidget(CommonUtils.appContext, appWidgetManager, cn, state);
	}

	/**
	 * server is set before its thread starts, and running turns true only after the notification
	 * and widget update succeed.
	 */
	public static boolean isRunning() {
		return (server != null) && running;
	}

	public static void launch(Context context) {
		Intent i = new Intent(context, TCPServerService.class);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 132464);
		context.startService(i);

	}

	private static void stopServer() {
		rootPath = null;
		if (isRunning()) {
			Intent i = new Intent(CommonUtils.appContext, TCPServerService.class);
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 132464);
			CommonUtils.appContext.stopService(i);
		}
		updateWidgetState(false);
		NotificationHelper.cancel(132464);
	}

	private static void cleanup() {
		stopServer();
		WakeLocks.releaseWifiLock();
		WakeLocks.releaseCpuLock();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			TcpServer tcpServer = server;
			// Signal the server thread to stop
			if (tcpServer.running) {
				tcpServer.thread.running = Boolean.FALSE;
				tcpServer.running = false;
			}
			// running is cleared before cleanup, so stopServer does not request stopService again.
			running = false;
			cleanup();
		} catch (Exception e) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null)
			return START_STICKY;

		if (intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) != 132464)
			return START_STICKY;

		// A second start while the server is running acts as the off switch.
		if (isRunning()) {
			cleanup();
			return START_STICKY;
		}

		rootPath = intent.getStringExtra("root");
		String ip = NetworkAddressProvider.getIpAddress();
		// When there is no regular network address, the Wi-Fi Direct interface is tried before
		// giving up.
		if(TextUtils.isEmpty(ip))
			ip = WifiDirectHelper.findP2pInterface();
		
		if (TextUtils.isEmpty(ip)) {
			AppUtils.postToast(Integer.valueOf(R.string.check_connection));
			cleanup();
			return START_STICKY;
		}

		if (TextUtils.isEmpty(rootPath)) {
			rootPath = ConfigTcpWidget.getSavedSetting("home", 4);
			if (TextUtils.isEmpty(rootPath))
				rootPath = Storages.getExternalStoragePath();
		}

		rootPath = AppUtils.normalizePath(rootPath);
		String user = ConfigTcpWidget.getSavedSetting("username", 4);
		// The password is passed on as stored, with no Base64 decoding, unlike the HTTP service.
		String pass = ConfigTcpWidget.getSavedSetting("password", 4);
		boolean ssl = ConfigTcpWidget.getSavedSetting("sun2/ssl", 4).equals("true");

		String portValue = ConfigTcpWidget.getSavedSetting("port", 4);
		// An unset port defaults to 5225, with or without TLS.
		int port = Integer.parseInt(TextUtils.isEmpty(portValue) ? "5225" : portValue);

		// Acquire wifi lock and cpu lock
		WakeLocks.acquireWifiLock("TCPServerService");
		WakeLocks.acquireCpuLock("TCPServerService");

		try {
			server = new TcpServer(user, new TcpServer.ServerCallback() {

				// This is evaluated on each call, so it returns the current page's path while a
				// BrowseActivity is in front and rootPath otherwise.
				@Override
				public String getBaseDir() {
					BaseActivity baseActivity = AppImpl.getCurrentActivity();

					if (baseActivity instanceof BrowseActivity) {
						NavigationHub navigationHub = ((BrowseActivity) baseActivity).navigationHub;
						if (navigationHub != null) {
							return navigationHub.activity.getCurrentPage().getIAdapter().currentPath;
						}
					}

					return rootPath;
				}

				@Override
				public void showStatus(String msg) {
					AppUtils.postToast(msg);
				}
			});

			// The thread is an inner-class instance of this server, and it is started only if the
			// server is not already marked running.
			if (!server.running) {
				server.thread = server.new ServerThread(port, pass, ssl);
				server.thread.start();
				server.running = true;
			}
			DebugLog.logInfoTag("SERVER", "TCP server ready");

			Intent intentCfg = getConfigIntent(this);
			ConfigServerWidget.showServerNotification(this, (ssl ? "tcps" : "tcp") + "://" + ip + ":" + port, rootPath,
					intentCfg, R.string.tcp_server, 4);
			updateWidgetState(true);
			// running is set last, so isRunning is true only after every step above succeeded.
			running = true;
		} catch (Exception e) {
			cleanup();
		}
		return START_STICKY;
	}
}
