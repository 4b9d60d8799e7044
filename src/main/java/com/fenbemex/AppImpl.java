/*
 * Holds the app's process-wide state in static fields and builds it at startup. attachBaseContext
 * stores the base context in CommonUtils, creates the main-thread handler, installs a crash
 * handler and calls init. init then builds settings, storages, the URI database, the icon and
 * thumbnail caches, task types and the player once, logging how long each stage took. Most static
 * getters read CommonUtils.appContext, so they work only after attachBaseContext has run. Several
 * objects are published under many field names that all point at one instance. cleanup relocks
 * unlocked paths, stops loaders, trims the recycle bin and clears temp files, but only when no
 * task runs.
 */
package com.fenbemex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.ImageUtils;
import app.util.LogExporter;
import app.util.MediaRemover;
import app.util.MediaScanner;
import app.util.MimeTypes;
import app.util.PathUtils;

import com.fenbemex.activities.BaseActivity;
import com.fenbemex.adapter.DataLoader;
import com.fenbemex.addons.AddonRegistry;
import com.fenbemex.image.ImageDecoder;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.resources.AppSettings;
import com.fenbemex.resources.DateComparator;
import com.fenbemex.resources.FileIconProvider;
import com.fenbemex.resources.NowPlaying;
import com.fenbemex.resources.PackageHelper;
import com.fenbemex.resources.RecycleHelper;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.RootHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Storages;
import com.fenbemex.resources.TaskTypes;
import com.fenbemex.resources.Theme;
import com.fenbemex.resources.UriDatabase;
import com.fenbemex.resources.UsbHelper;
import com.fenbemex.services.TileServiceFTP;
import com.fenbemex.services.TileServiceHTTP;
import com.fenbemex.services.TileServiceTCP;
import com.fenbemex.thumbcache.BitmapCache;
import com.fenbemex.thumbcache.CachedBitmap;
import com.fenbemex.thumbcache.ThumbnailLoader;
import com.fenbemex.widgets.MiDrawer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppImpl extends Application {
	public static final Map<String, String> aliases = new HashMap<String, String>();
	/**
	 * Keys are unlocked root paths; isRestricted matches a path against them, and cleanup empties
	 * the map.
	 */
	public static final Map<String, String> restrictedPaths = new HashMap<String, String>();
	// The unlocked paths with their keys, under the names the key dialogs and HttpBase use.
	public static final Map<String, String> keyCache = restrictedPaths, keyMap = restrictedPaths;

	/**
	 * Set only at the end of init, after every startup object exists, and read by init to skip its
	 * one-time work.
	 */
	public static boolean initialized;
	// Set once the startup password was entered; cleanup locks the app again.
	public static boolean unlocked;
	// One fact under three names, set together in init.
	public static boolean isLarge, isLargeScreen, isTablet;
	public static boolean exitRequested;
	// A pinned drawer is offered on large screens and on by default there.
	public static boolean fixedDrawerEnabled, defaultFixedDrawer;
	// True when the tools sit on the main bar, so their icons take its tint.
	public static boolean mainBarOnly;
	public static boolean isLandscape;
	public static boolean hasLeanback;
	public static boolean isTvLayout;

	public static long startTime;
	/**
	 * Both names point at one handler on the main looper, made in attachBaseContext; volatile so
	 * other threads see it once it is set.
	 */
	public static volatile Handler mainHandler, uiHandler;

	// Each group below is one object under the names the callers use; they are assigned together.
	public static AppSettings prefs, settings, config, screen;
	public static UriDatabase database, uriDatabase, uriDb, uriStore, uriRegistry, records, resolver, profiles, serverProfiles, serverStore,
			eventBus, viewSettings, folderPrefs, folderSettings, instance;
	public static FileIconProvider iconCache, iconProvider, icons;
	public static ThumbnailLoader iconLoader, entryCache;
	public static BitmapCache<Long, CachedBitmap> thumbCache;
	public static DataLoader cache, folderScanner;
	public static ImageDecoder thumbnails;
	public static TaskTypes taskManager, tasks, taskTypes, taskRunner, fileManager;
	public static Storages storage, storages, mounts, volumes, rootManager;
	public static NowPlaying helper, player, nowPlaying;
	public static MediaScanner mediaScanner;
	public static MediaRemover mediaRemover;
	public static UsbHelper usbHelper;
	/**
	 * Count of running operations kept by callers; cleanup does nothing while it is non-zero.
	 */
	public static int activeTasks;

	/**
	 * Each is computed on first use and never reset, so it keeps the size seen at that moment,
	 * even after a rotation.
	 */
	private static Point portraitSizeCache, displaySizeCache;

	public static Handler createMainHandler() {
		return new Handler(Looper.getMainLooper());
	}

	public static Handler createMainHandler(Handler.Callback callback) {
		return new Handler(Looper.getMainLooper(), callback);
	}

	public static void setActivity(BaseActivity activity2) {
		CommonUtils.activity = activity2;
	}

	public static void setCurrentActivity(BaseActivity activity) { setActivity(activity); }

	public static BaseActivity getCurrentActivity() { return getBrowseActivity(); }

	public static Activity getActivity() { return CommonUtils.activity; }

	public static Context getContext() { return CommonUtils.appContext; }

	public static Context context() { return CommonUtils.appContext; }

	public static Context getAppContext() { return CommonUtils.appContext; }

	public static Handler mainHandler() { return mainHandler; }

	/** A handler of its own on the main thread: its holder (a grid, a dialog) clears its messages alone. */
	public static Handler getHandler() { return new Handler(mainHandler.getLooper()); }

	public static Handler getMainHandler() { return mainHandler; }

	// The name this device's app gives itself to other devices.
	public static String getClientName() {
		return CommonUtils.appContext.getApplicationInfo().loadLabel(getAppPackageManager()).toString();
	}

	/**
	 * Returns true at the first key of restrictedPaths that Storages.isPathInside places path in;
	 * with no unlocked paths the loop never runs and the answer is false. E.g. after /sdcard/Vault
	 * is unlocked, a query for /sdcard/Vault/a.txt returns true when isPathInside counts it as
	 * inside.
	 */
	public static boolean isRestricted(String path) {
		boolean res = false;
		for (String p : restrictedPaths.keySet()) {
			if (Storages.isPathInside(path, p)) {
				res = true;
				break;
			}
		}
		return res;
	}

	public static boolean isPathUnlocked(String path) { return isRestricted(path); }

	// Locked-folder records of unlocked paths are not looked up.
	public static boolean isIgnored(String path) { return isRestricted(path); }

	public static void initialize() { init(); }

	public static void init() {
		// These flags are recomputed on every call, before the initialized guard, so a later call
		// picks up the current orientation and screen size.
		isLandscape = CommonUtils.appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// The masked size bucket is compared by number: NORMAL (2) gives false, while LARGE (3)
		// and XLARGE (4) give true.
		isTablet = isLargeScreen = isLarge = (CommonUtils.appContext.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		fixedDrawerEnabled = defaultFixedDrawer = isLarge;

		if (initialized) {
			return;
		}

		startTime = System.currentTimeMillis();

		// Init
		{
			AppUtils.ensureCacheDirs("temp");
			// Settings are built first because the log config below and later steps read prefs.
			settings = config = screen = prefs = new AppSettings();

			// m holds the last checkpoint; each timed block logs the milliseconds since it and
			// then moves it forward.
			long m = System.currentTimeMillis();

			// Logging reads its on/off switch, log folder, locale and version through this
			// callback each time, so turning logging off in prefs takes effect without running
			// init again.
			DebugLog.setConfig(new DebugLog.LogConfig() {

				@Override
				public final boolean isEnabled() {
					return prefs.getEnableLogging();
				}

				@Override
				public final File[] listLogFiles(File dir) {
					return FileSystemProvider.listSorted(dir);
				}

				@Override
				public final String[] split(String text, String delimiter) {
					return PathUtils.splitByPattern(text, delimiter);
				}

				@Override
				public final File getLogDir() {
					return LogExporter.getLogDir();
				}

				@Override
				public final Locale getLocale() {
					return ResourceHelper.systemLocale;
				}

				@Override
				public final int getVersionCode() {
					return PackageHelper.getVersionCode();
				}

				@Override
				public final String getVersionName() {
					return PackageHelper.getVersionName();
				}

				@Override
				public final String getAppName() {
					return "FenbeMex";
				}
			});

			DebugLog.logInfoTag("STARTUP", "Loading started...");

			// Stores a value only when the key is absent, so a value already saved is kept.
			if (prefs.getCustomKey("CHROMA") == null) {
				prefs.setCustomKey("CHROMA", "xxxxx");
			}

			storages = mounts = volumes = rootManager = storage = new Storages();
			usbHelper = new UsbHelper();

			{
				long c = System.currentTimeMillis();
				DebugLog.logInfoTag("STARTUP", "STORAGE: " + (c - m) + " ms");
				m = c;
			}

			{
				thumbnails = ImageDecoder.getInstance();
				Theme.reload();
				long c = System.currentTimeMillis();
				DebugLog.logInfoTag("STARTUP", "SKINS: " + (c - m) + " ms");
				m = c;
			}

			// One UriDatabase is shared by every alias; dispatch uses it to look up locked-folder
			// records.
			uriDatabase = uriDb = uriStore = uriRegistry = records = resolver = profiles = serverProfiles = serverStore = eventBus = viewSettings
					= folderPrefs = folderSettings = instance = database = new UriDatabase();
			{
				long c = System.currentTimeMillis();
				DebugLog.logInfoTag("STARTUP", "DB LOADED: " + (c - m) + " ms");
				m = c;
			}

			icons = iconProvider = iconCache = new FileIconProvider();
			// The loader and its bitmap cache are taken from the icon provider, so these fields
			// share its instances.
			entryCache = iconLoader = iconCache.loader;
			thumbCache = iconCache.loader.cache;

			{
				long c = System.currentTimeMillis();
				DebugLog.logInfoTag("STARTUP", "ICONS: " + (c - m) + " ms");
				m = c;
			}

			{
				long c = System.currentTimeMillis();
				MimeTypes.init(null);
				DebugLog.logInfoTag("STARTUP", "MIME_TYPES: " + (c - m) + " ms");
				m = c;
			}

			{
				long c = System.currentTimeMillis();
				AddonRegistry.getInstalledAddonItems(false);
				DebugLog.logInfoTag("STARTUP", "ADDONS: " + (c - m) + " ms");
				m = c;
			}

			{
				long c = System.currentTimeMillis();
				AppUtils.clearTempFiles(false);
				DebugLog.logInfoTag("STARTUP", "CLEAR CACHE: " + (c - m) + " ms");
			}

			folderScanner = cache = new DataLoader();
			tasks = taskTypes = taskRunner = fileManager = taskManager = new TaskTypes();
			nowPlaying = player = helper = new NowPlaying();
			ResourceHelper.changeLocale(prefs.getLocale());
		}

		// Set only after every object above is built; an exception on the way leaves it false, so
		// a later init call starts over.
		initialized = true;
	}

	public static void collectGarbage() {
		// Requests a collection through two entry points; the VM treats both as hints it may
		// ignore.
		System.gc();
		Runtime.getRuntime().gc();
	}

	public static void freeMemory() { collectGarbage(); }

	public static PackageManager getAppPackageManager() {
		return CommonUtils.appContext.getPackageManager();
	}

	public static PackageManager pm() { return getAppPackageManager(); }

	public static PackageManager packageManager() { return getAppPackageManager(); }

	public static String getAppPackageName() {
		return CommonUtils.appContext.getPackageName();
	}

	public static String packageName() { return getAppPackageName(); }

	public static String appPackageName() { return getAppPackageName(); }

	public static String getAppPackage() { return getAppPackageName(); }

	public static boolean isActivityAlive() {
		// isDestroyed exists only from API 17, so on older devices the check is just that an
		// activity is set and not finishing.
		return CommonUtils.activity != null
				&& !CommonUtils.activity.isFinishing()
				&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !CommonUtils.activity.isDestroyed());
	}

	public static BaseActivity getBrowseActivity() {
		return (BaseActivity) CommonUtils.activity;
	}

	public static void cleanup() {
		// Returns at once while the task manager is busy or activeTasks is non-zero, so none of
		// the steps below runs while a task is running.
		if (taskManager.isBusy() || activeTasks != 0) {
			return;
		}
		// Relocks the app: clearing restrictedPaths also empties keyCache and keyMap, which are
		// the same map.
		unlocked = false;
		restrictedPaths.clear();
		// The worker is told to stop, interrupted if it exists and then woken, so a worker waiting
		// for work can see workerDone.
		iconCache.loader.workerDone = true;
		if (iconCache.loader.worker != null) {
			iconCache.loader.worker.interrupt();
		}
		iconCache.loader.wakeWorker();
		iconCache.loader.pauseAndClear();
		cache.stop();

		ArchiveResolver.clearCache();
		ImageUtils.clearDecoders();

		// Trim trashed
		{
			RecycleHelper rb = new RecycleHelper();
			DebugLog.logDebugTag("RecycleHelper", "Trim trashed files...");
			// Trimming runs only when undo is enabled. Batches are sorted with DateComparator;
			// those of type 3 are skipped and not counted, the first five others are kept, and
			// every later one is deleted. E.g. with eight batches, one of them type 3, the seven
			// others count 0 to 6 and the last two are removed.
			if (prefs.getCanUndo()) {
				final List<RecycleHelper.Batch> batches = rb.listBatches(0);
				if (batches.size() != 0) {
					Collections.sort(batches, DateComparator.INSTANCE);
					int count = 0;
					for (RecycleHelper.Batch batch : batches) {
						if (batch.type == 3) {
							continue;
						}
						if (count++ < 5) {
							continue;
						}
						batch.infoItem.deleteRecursively();
					}
				}
			}
		}

		AppUtils.clearTempFiles(true);
		FileSystemProvider.clearDirectory(CommonUtils.appContext.getCacheDir());
		RootHelper rootHelper = RootHelper.getInstance();
		// Any failure while remounting is logged and ends the loop, leaving the remaining mounts
		// as they are.
		try {
			// A copy, as each remount back to read-only leaves mountedList.
			for (Storages.MountEntry mount : new ArrayList<Storages.MountEntry>(rootHelper.mountedList)) {
				rootHelper.remountMount(mount, false);
			}
		} catch (Throwable e) {
			DebugLog.logErrorFormat("RootHelper", "UNMOUNT", PathUtils.describeError(e));
		}
	}

	public static int getActionBarHeight() {
		int size = 0;
		TypedValue typedValue = new TypedValue();
		if (AndroidVersion.atLeastSdk11()) {
			if (CommonUtils.appContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
				size = TypedValue.complexToDimensionPixelSize(typedValue.data, CommonUtils.appContext.getResources().getDisplayMetrics());
			}
		}
		// Falls back to SizeUtils.barHeightTool when the SDK is below 11, the theme lacks
		// actionBarSize, or it resolves to 0.
		return size > 0 ? size : SizeUtils.barHeightTool;
	}

	public static int getBarHeight() { return getActionBarHeight(); }

	public static int getDrawerWidth() {
		// The drawer takes 80% of the portrait width, capped at SizeUtils.primaryTextWidth; e.g. a
		// 1080-pixel-wide portrait screen gives 864 unless the cap is smaller.
		return Math.min(getPortraitSize().x * 80 / 100, SizeUtils.primaryTextWidth);
	}

	public static int getContentWidth() {
		int width = getScreenSize().x;
		// The pinned drawer takes room from the content only when it is allowed and open.
		if (prefs.isFixedDrawerAllowed() && MiDrawer.drawerOpen) {
			width -= getDrawerWidth();
		}
		return width;
	}

	public static int getScreenWidth() { return getScreenSize().x; }

	public static Point getScreenSize() {
		// Read fresh from the display metrics on each call, so it follows rotation, unlike the
		// cached sizes below.
		return new Point(CommonUtils.appContext.getResources().getDisplayMetrics().widthPixels, CommonUtils.appContext.getResources().getDisplayMetrics().heightPixels);
	}

	public static Point getPortraitSize() {
		if (portraitSizeCache == null) {
			Point p = getScreenSize();
			// Stores the short side as x and the long side as y, so the result does not depend on
			// which orientation was current on the first call.
			portraitSizeCache = new Point(Math.min(p.x, p.y), Math.max(p.x, p.y));
		}
		return portraitSizeCache;
	}

	public static Point getOrientedSize() {
		// Orients the cached display size by isLandscape: e.g. a 1080×2400 display gives 2400×1080
		// in landscape and 1080×2400 in portrait.
		int width = Math.min(getDisplaySize().x, getDisplaySize().y);
		int height = Math.max(getDisplaySize().x, getDisplaySize().y);
		return new Point(isLandscape ? height : width, isLandscape ? width : height);
	}

	@TargetApi(17)
	public static Point getDisplaySize() {
		if (displaySizeCache == null) {
			Display display = ((WindowManager) CommonUtils.appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int width = 0;
			int height = 0;
			// API 17 and up report the full real size through getRealSize. API 14 to 16 try the
			// raw getters by reflection and fall back to getWidth/getHeight if that throws. Below
			// 13 the plain getters are used.
			if (AndroidVersion.getSdkInt() >= 13) {
				Point size = new Point();
				if (AndroidVersion.atLeastSdk17()) {
					display.getRealSize(size);
					width = size.x;
					height = size.y;
				} else if (AndroidVersion.atLeastSdk14()) {
					try {
						Method mGetRawH = Display.class.getMethod("getRawHeight");
						Method mGetRawW = Display.class.getMethod("getRawWidth");
						width = (Integer) mGetRawH.invoke(display);
						height = (Integer) mGetRawW.invoke(display);
					} catch (Throwable ignored) {
						width = display.getWidth();
						height = display.getHeight();
					}
				}
			} else {
				width = display.getWidth();
				height = display.getHeight();
			}
			displaySizeCache = new Point(width, height);
		}
		return displaySizeCache;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Set first in this method, since the static getters and init all read appContext.
		CommonUtils.appContext = CommonUtils.context = CommonUtils.app = base;

		AppUtils.disableFileUriExposure();

		// Made here, ahead of onCreate, so mainHandler is ready as soon as init runs.
		uiHandler = mainHandler = new Handler(CommonUtils.appContext.getMainLooper());
		hasLeanback = CommonUtils.appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
		// The TV layout needs both the leanback feature and a screen at least
		// SizeUtils.primaryTextWidth pixels wide.
		isTvLayout = hasLeanback && getScreenSize().x >= SizeUtils.primaryTextWidth;

		// The previous default handler is kept so a crash still reaches it after being logged. The
		// process is then killed, with System.exit as a further step if killProcess returns.
		final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
			DebugLog.logFatalCrash(ex);
			if (handler != null) {
				handler.uncaughtException(thread, ex);
			}
			Process.killProcess(Process.myPid());
			System.exit(2);
		});
		// init runs here rather than in onCreate, so startup objects exist before the app's
		// components are created.
		init();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// requestListeningState exists from API 24; it asks the system to bind each quick-settings
		// tile service so the tile can refresh its state.
		if (AndroidVersion.atLeastSdk24()) {
			TileServiceFTP.requestListeningState(CommonUtils.appContext, new ComponentName(CommonUtils.appContext, TileServiceFTP.class));
			TileServiceHTTP.requestListeningState(CommonUtils.appContext, new ComponentName(CommonUtils.appContext, TileServiceHTTP.class));
			TileServiceTCP.requestListeningState(CommonUtils.appContext, new ComponentName(CommonUtils.appContext, TileServiceTCP.class));
		}
	}

	@Override
	public void onLowMemory() {
		DebugLog.logDebug("Low Memory!");
		ImageUtils.clearDecoders();
		// Drops every cached thumbnail bitmap, whereas onTrimMemory only trims the large-image
		// cache.
		iconCache.loader.cache.clear();
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		ImageUtils.trimCacheLarge();
		super.onTrimMemory(level);
	}

}
