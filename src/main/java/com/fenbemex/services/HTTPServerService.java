/*
 * Runs an HTTP file server as a started service that toggles: a start command while the server is
 * running shuts it down instead. Widget taps, the quick settings tile and launch() all send the
 * same app-widget-id extra, and onStartCommand ignores intents without it. The static server,
 * running and rootPath fields are shared by the service instance and the static helpers, so
 * isRunning works from any component. A successful start takes wifi and CPU locks, starts the
 * server, posts a notification and turns the widget and tile on, while every failure path runs
 * cleanup, which reverses these steps.
 */
package com.fenbemex.services;

import network.NetworkAddressProvider;
import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.Base64Codec;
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
import com.fenbemex.activities.ConfigHttpWidget;
import com.fenbemex.activities.ConfigServerWidget;
import com.fenbemex.resources.Storages;
import com.fenbemex.resources.Theme;
import com.fenbemex.providers.WidgetHTTPProvider;
import com.fenbemex.stream.server.HttpServer;
import com.fenbemex.test.R;

public class HTTPServerService extends Service {
	
	private static HttpServer server;
	private static boolean running;
	private static String rootPath;
	
	/**
	 * The new-task flag is needed because a service or notification starts this activity;
	 * single-top reuses the settings screen when it is already on top.
	 */
	public static Intent getConfigIntent(Context context) {
		Intent intent = new Intent(context, ConfigHttpWidget.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 132466);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}
	
	/**
	 * Each tap on the widget sends the toggle intent back to this service. widget may be a
	 * ComponentName, which updates all widgets of a provider, or an Integer widget id; any other
	 * type skips the widget update but still syncs the tile.
	 */
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, Object widget, boolean state) {

		RemoteViews updateViews = new RemoteViews(AppImpl.getAppPackageName(), R.layout.widget_http);
		Intent intent = new Intent(context, HTTPServerService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 132466);
		updateViews.setOnClickPendingIntent(R.id.widget_toggle, PendingIntent.getService(context, 
				132466, intent, 0));
		BitmapFactory.Options ff = new BitmapFactory.Options();
		// ARGB_4444 halves the per-pixel memory of the decoded bitmap compared with the default
		// ARGB_8888.
		if (AndroidVersion.getSdkInt() <=9) {
			ff.inPreferredConfig = Bitmap.Config.ARGB_4444;
		}
		updateViews.setImageViewBitmap(R.id.widget_http_switch,
				Theme.loadBitmap(state ? R.drawable.icon_widget_server_on : R.drawable.icon_widget_server_off, ff));

	    if(widget instanceof ComponentName) {
	    	appWidgetManager.updateAppWidget((ComponentName) widget, updateViews);
	    }
	    else if(widget instanceof Integer)  {
	    	appWidgetManager.updateAppWidget((int)widget, updateViews);
	    }
	    
	    if (AndroidVersion.atLeastSdk24()) {
	    	if (state) {
	    		TileServiceHTTP.setActive(TileServiceHTTP.tile);
	    	} else {
	    		TileServiceHTTP.setInactive(TileServiceHTTP.tile);
	    	}
	    }
	}

	private static void updateWidgetState(boolean state) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(CommonUtils.appContext);
	    if(appWidgetManager == null)
	    	return;
	    ComponentName cn = new ComponentName(CommonUtils.appContext, WidgetHTTPProvider.class);	
	    updateWidget(CommonUtils.appContext, appWidgetManager, cn, state) ;
	}
	
	/**
	 * Both checks matter: server is assigned before start() is called, but running turns true only
	 * after start, notification and widget update have all succeeded.
	 */
	public static boolean isRunning() {
		return (server != null) && running;
	}
	
	/**
	 * stopService is requested only while running, but the widget and notification are reset in
	 * every case.
	 */
	private static void stopServer() {
		rootPath = null;
		if (isRunning()) {			
			Intent i = new Intent(CommonUtils.appContext, HTTPServerService.class);
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 132466);
			CommonUtils.appContext.stopService(i);
		}
		updateWidgetState(false);
		NotificationHelper.cancel(132466);
	}
	
	public static void launch(Context context) {
		Intent i = new Intent(context, HTTPServerService.class);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 132466);
		context.startService(i);

	}
	
	/**
	 * Shared teardown for the off toggle, failed starts and onDestroy.
	 */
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
		// A new instance starts as not running even if the static server still holds an earlier
		// object.
		running = false;
	}
	
    @Override
	public void onDestroy() {
		super.onDestroy();
		try {
			server.stop();
			// running is cleared before cleanup, so stopServer sees the service as stopped and
			// does not request stopService again during destruction.
			running = false;
			cleanup();
		} catch (Exception e) {
		}
	}	

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting a sticky service, and it does not restart
        // the server.
        if (intent == null) 
        	return START_STICKY;
        
		if(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) != 132466)
			return START_STICKY;
		
		// A second start while the server is running is the off switch.
		if (isRunning()) {
			cleanup();
			return START_STICKY;
		}

		rootPath = intent.getStringExtra("root");		
		String ipAddress = NetworkAddressProvider.getIpAddress();
		
		if(ipAddress == null) {
			AppUtils.postToast(Integer.valueOf(R.string.check_connection));
			cleanup();
			return START_STICKY;
		}
		
		// The root falls back from the intent's "root" extra to the saved "home" setting and then
		// to external storage.
		if(TextUtils.isEmpty(rootPath)) {
			rootPath = ConfigHttpWidget.getSavedSetting("home", 1);
			if(TextUtils.isEmpty(rootPath))
				rootPath = Storages.getExternalStoragePath();
		}
		
		rootPath = AppUtils.normalizePath(rootPath);
		String user = ConfigHttpWidget.getSavedSetting("username", 1);
		String pass = ConfigHttpWidget.getSavedSetting("password", 1);
		boolean ssl = ConfigHttpWidget.getSavedSetting("sun2/ssl", 1).equals("true");
		// The saved password is Base64 and is decoded only when non-empty.
		if(!TextUtils.isEmpty(pass))
			pass = new String(Base64Codec.decode(pass, 2));
		
		String portValue = ConfigHttpWidget.getSavedSetting("port", 1);
		if(TextUtils.isEmpty(portValue)) {
			// An unset port defaults to 8181 with TLS and 8080 without.
			if(ssl) portValue = "8181";
			else portValue = "8080"; 
		}
		int port = Integer.parseInt(portValue);
		
		// Acquire wifi lock and cpu lock
		WakeLocks.acquireWifiLock("HTTPServerService");
		WakeLocks.acquireCpuLock("HTTPServerService");

		try {
			// With a user name, "user:pass" is Base64-encoded and prefixed with "Basic " to form
			// the expected Authorization value; with no user, null is passed.
			server = new HttpServer(ipAddress, port, rootPath,
					!TextUtils.isEmpty(user) ? "Basic " + Base64Codec.encodeToString((user + ":" + pass).getBytes(), 2) : null,
					ssl);
			server.start(5000);
			DebugLog.logInfoTag("SERVER", "HTTP server ready");
			
			Intent intentCfg = getConfigIntent(this);
			ConfigServerWidget.showServerNotification(this, 
					(ssl ? "https" : "http") + "://" + ipAddress + ((port == 21) ? "" : ":" + port) , rootPath, 
					intentCfg, R.string.http_server, 1);
			updateWidgetState(true);
			// running is set last, so isRunning reports true only after every step above
			// succeeded.
			running = true;
		} catch (Exception e) {
			cleanup();
		}
		return START_STICKY;
	}
}
