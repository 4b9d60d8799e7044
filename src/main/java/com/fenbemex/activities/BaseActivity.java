/*
 * Provides the common base for the app's activities. It asks for storage permissions at creation
 * and handles the answer, sets status bar, navigation bar and fullscreen flags, builds a FileInfo
 * from an incoming intent and URI, and stores tree URIs picked by the user. Subclasses hook in
 * through onActionDone, onStoragePermissionGranted and onIntentReceived, which are empty here.
 * onResume registers the activity in AppImpl as the current one and resets the default locale, so
 * these process-wide values follow the activity resumed last. Each flow matches its result by
 * request code: 113 for permissions, and a hash of SettingKeys.targetPath for tree picks.
 */
package com.fenbemex.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.HashUtils;
import app.util.IntentUtils;
import app.util.MimeTypes;
import app.util.PathUtils;
import app.util.SettingKeys;
import app.util.UriUtils;
import app.util.WorkerThread;

import com.fenbemex.AppImpl;
import com.fenbemex.dialog.PopupMenuHelper;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.provider.ContentUriFileSystem;
import com.fenbemex.resources.MediaStoreHelper;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SafHelper;
import com.fenbemex.resources.Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@SuppressLint("Registered")
public class BaseActivity extends Activity implements OnClickListener {

	public long startTime;
	public boolean isPaused;
	public boolean wasStopped;
	public boolean isTablet;
	public boolean hideStatusBar;
	public boolean keepScreenOn;
	public boolean isLandscape;
	public boolean isActive;
	public boolean isCreated;
	public boolean isLoading;
	public boolean hasSearchBar;
	public boolean showBlocked;
	/** Set while a dialog of that kind is on screen, so a second one is not opened over it. */
	public boolean dialogVisible, networkDialogVisible, permissionDialogVisible, searchDialogShown, scannerDialogShown;
	/** Set while the operation progress dialog or the name-clash dialog is on screen. */
	public boolean operationDialogVisible, fileExistsShowBlocked;
	public boolean isDestroyed;
	public boolean canSaveState;
	public PopupMenuHelper helper;
	public ViewGroup rootView;
	ViewGroup container;
	/**
	 * True on SDK 14 and later, unless Build.MODEL is one of the four listed models; when false,
	 * applyFullscreenMode leaves out its layoutFlags.
	 */
	final static boolean NEED_FLAGS = AndroidVersion.atLeastSdk14()
			&& !new HashSet<>(Arrays.asList(new String[] { "HTC One V",
					"HTC One S", "HTC One X", "HTC One XL" })).contains(Build.MODEL);
	boolean isDarkTheme;
	/**
	 * Static, so it is shared by every activity: set just before a permission request and cleared
	 * when a result with code 113 arrives.
	 */
	public static boolean permissionRequestPending;
	/**
	 * onCreate checks each of these and requests only the ones not yet granted.
	 */
	private final String[] requiredPermissions = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE };

	/**
	 * Shows the long-pressed view's tag as a toast.
	 */
	public final OnLongClickListener longClickListener = new TagLongClickListener(this);

	/**
	 * -1 means not captured yet; otherwise it holds the system UI flags read on the first
	 * applyFullscreenMode call on SDK 11+, and these are restored when fullscreen is turned off.
	 */
	private int defaultFlags = -1;

	/**
	 * Resolves the content URI and decodes it, then picks a CloudService for it. A trash URI, a
	 * service without trash support, or a service that returns no metadata gets a new FileInfo
	 * built from the "real_id" and "orig_size" extras. Otherwise the service's metadata is used,
	 * and it takes the query only when the query is non-empty.
	 */
	public static FileInfo createFileInfo(final Intent intent, Uri uri_, boolean useUriFs) {

		String uri = UriUtils.decode(AppUtils.resolveContentUri(uri_));

		DebugLog.logInfoTag("BaseActivity", "Uri: " + uri);

		final String intentType = intent.getType();

		final CloudService archiveDir = ArchiveResolver.resolve(uri, useUriFs);

		String query = intent.getStringExtra("real_id");
		// A missing or empty "real_id" becomes "", so FileInfo.create never receives null.
		query = TextUtils.isEmpty(query) ? "" : query;

		// Defaults to 0 when the extra is absent.
		long extraSize = intent.getLongExtra("orig_size", 0L);


		FileInfo fileInfo = null;
		boolean trash = ArchiveResolver.isTrash(uri);

		if (!trash && archiveDir.supportsTrash()) {
			fileInfo = archiveDir.getItemMetadata(uri);
		}

		if (trash || fileInfo == null) {
			fileInfo = FileInfo.create(archiveDir, uri, query, false);
			fileInfo.extraSize = extraSize;

		} else if (!TextUtils.isEmpty(query)) {
			fileInfo.setQuery(query);
		}

		// For content URIs, a MIME type from the intent replaces the cached MIME type, and the
		// category is derived from that type's extension.
		if (archiveDir instanceof ContentUriFileSystem
				&& !TextUtils.isEmpty(intentType)) {
			fileInfo.mimeCache = intentType;
			fileInfo.type = MediaStoreHelper.categoryForExtension(MimeTypes.getExtension(intentType));
		}

		return fileInfo;
	}

	public static FileInfo resolveItem(Intent intent, Uri uri, boolean useUriFs) {
		return createFileInfo(intent, uri, useUriFs);
	}

	/**
	 * A "real_path" extra, normalized, takes precedence over the FileInfo's own path.
	 */
	public static String getRealPath(Intent intent, FileInfo fileInfo) {
		return intent.hasExtra("real_path") ? AppUtils.normalizePath(intent
				.getStringExtra("real_path")) : fileInfo.getPath();
	}

	/**
	 * Does nothing below SDK 23; permissionRequestPending stays true until
	 * onRequestPermissionsResult sees code 113.
	 */
	@TargetApi(23)
	private void requestStoragePermissions(final String[] permissionGroup) {

		if (AndroidVersion.atLeastSdk23()) {
			permissionRequestPending = true;
			requestPermissions(permissionGroup, 113);
		}
	}

	/**
	 * UiThreadRunnable runs on a WorkerThread, off the calling thread.
	 */
	void startOpenThread(FileInfo fileInfo) {
		new WorkerThread(new UiThreadRunnable(this, fileInfo)).start();
	}

	/**
	 * True only when the device reports no phone radio and the SDK is 11 to 16; on SDK 17 and
	 * later it is always false.
	 */
	private static boolean isTabletDevice() {
        return (((TelephonyManager) CommonUtils.appContext.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) && AndroidVersion.atLeastSdk11() && !AndroidVersion.atLeastSdk17();
	}

	/**
	 * Starts from the current system UI flags. On SDK 19 and 20 it makes sure both translucent
	 * window flags are on and adds the stable-layout and immersive flags. On SDK 23+ it adds the
	 * light status bar flag when the theme asks for it.
	 */
	@TargetApi(19)
	final void applyStatusBarFlags() {

		int flags = IntentUtils.getSystemUiVisibility(this);

		if (AndroidVersion.atLeastSdk19() && !AndroidVersion.atLeastSdk21()) {

			final LayoutParams winParams = getWindow().getAttributes();

			// Both flags are added when either one is missing; adding a flag that is already set
			// leaves it set.
			if ((winParams.flags & LayoutParams.FLAG_TRANSLUCENT_STATUS) == 0
					|| (winParams.flags & LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) == 0) {

				getWindow().addFlags(
						LayoutParams.FLAG_TRANSLUCENT_STATUS);
				getWindow().addFlags(
						LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			}

			flags = flags | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_IMMERSIVE;

		}

		if (AndroidVersion.atLeastSdk23() && Theme.lightStatusBar) {
			flags = flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		}

		IntentUtils.setSystemUiVisibility(this, flags);
	}

	final void applyWindowColors(int statusBarColor, int navigationBarColor) {
		setBarColors(statusBarColor, navigationBarColor);
	}

	/**
	 * Applies only on SDK 21 and later, where FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for
	 * the bar colors to take effect. The recents color comes from the theme's BG_BAR_MAIN value at
	 * full alpha (255).
	 */
	@TargetApi(21)
	final void setBarColors(int statusBarColor, int navigationBarColor) {
		if (AndroidVersion.atLeastSdk21()) {
			getWindow().addFlags(LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(statusBarColor);
			getWindow().setNavigationBarColor(navigationBarColor);
			int color = AppUtils.parseColor(Theme.getValue("BG_BAR_MAIN", "#1e88e5"), 255);
			setTaskDescription(new ActivityManager.TaskDescription("FenbeMex", null, color));
		}
	}

	/**
	 * Below SDK 11 it toggles the window FLAG_FULLSCREEN. Otherwise it builds the flags, for
	 * example: with on, a phone on SDK 19 and NEED_FLAGS true, the view gets LAYOUT_STABLE,
	 * LAYOUT_FULLSCREEN, both IMMERSIVE flags and FULLSCREEN, plus LAYOUT_HIDE_NAVIGATION,
	 * LOW_PROFILE and HIDE_NAVIGATION.
	 */
	final void applyFullscreenMode(boolean on) {
		isDarkTheme = on;
		if (!AndroidVersion.atLeastSdk11()) {
			setFullscreen(on);
		} else {
			// Captured once, before the first change, so that turning fullscreen off returns to
			// the flags the window started with.
			if (defaultFlags == -1) {
				defaultFlags = IntentUtils.getSystemUiVisibility(this);
			}
			int visibilityFlags = 0;
			int layoutFlags = 0;
			if (!isTabletDevice() && AndroidVersion.atLeastSdk16()) {
				visibilityFlags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
				layoutFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			}
			visibilityFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			if (on) {
				layoutFlags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
				if (!isTabletDevice()) {
					layoutFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
					if (AndroidVersion.atLeastSdk19()) {
						visibilityFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
						visibilityFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
					}
					visibilityFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
				}
			} else {
				// Drops the flags built so far and uses the captured default instead; layoutFlags
				// are still added below when NEED_FLAGS is true.
				visibilityFlags = defaultFlags;
			}
			if (NEED_FLAGS) {
				visibilityFlags |= layoutFlags;
			}
			IntentUtils.setSystemUiVisibility(this, visibilityFlags);
		}
	}

	public void onActionDone(int actionId, boolean notify, String... fileNames) {}

	final void setFullscreen(boolean enable) {
		if (enable) {
			getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
					LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Returns false when no target path is pending or the code is not the absolute value of the
	 * path's hash; for example, a hash of -12345 needs code 12345. Any matching result returns
	 * true, but only RESULT_OK saves the tree URI, calls onActionDone and clears the pending path,
	 * so a cancel leaves the path set.
	 */
	final boolean handleTreeUriResult(int requestCode, int resultCode,
			Intent data) {

		// the request code of a tree uri pick is derived from the target path
		if (TextUtils.isEmpty(SettingKeys.targetPath)
				|| requestCode != Math.abs(HashUtils
						.javaHash(SettingKeys.targetPath))) {
			return false;
		}

		DebugLog.logDebugTag("ActivityResult", "Set Tree Uri");

		if (resultCode == RESULT_OK) {

			SafHelper.setTreeUri(SettingKeys.targetPath, "" + IntentUtils.getTreeUri(data));

			onActionDone(6, false, SettingKeys.targetPath);

			SettingKeys.targetPath = null;
		}

		DebugLog.logDebugTag("ActivityResult", "Done.");

		return true;
	}

	public void onIntentReceived(String key, Intent intent) {}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The boolean result is discarded; a result for any other request code has no effect here.
		handleTreeUriResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// The static orientation is updated before super and the locale reload run.
		AppImpl.isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

		super.onConfigurationChanged(newConfig);
		ResourceHelper.reloadLocale();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// requestWindowFeature must run before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		AppImpl.initialize();

		// Only missing permissions are requested; when all are granted, no dialog appears.
		if (AndroidVersion.atLeastSdk23()) {
			final List<String> list = new ArrayList<String>();

			for (String perm : requiredPermissions) {
				if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
					list.add(perm);
				}
			}

			if (list.size() > 0)
				requestStoragePermissions(list.toArray(new String[list.size()]));
		}

		super.onCreate(savedInstanceState);

		helper = new PopupMenuHelper(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Results with codes other than 113 are ignored. Storage is refreshed whether or not
	 * permission was granted. Only grantResults[0] is checked, which is the first permission that
	 * was missing when the request was made.
	 */
	@TargetApi(23)
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissionGroup, int[] grantResults) {

		if (requestCode == 113) {
			permissionRequestPending = false;
			AppImpl.storage.refresh();
		} else {
			return;
		}

		if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
			// If the system still allows a rationale, the request is made again right away;
			// otherwise the app's settings page opens so the user can grant permission there.
			if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				requestStoragePermissions(permissionGroup);
			} else {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				IntentUtils.fillIntent(intent, null,
						Uri.fromParts("package", AppImpl.getAppPackageName(), null), null);
				IntentUtils.startActivitySafely(this, intent);
			}
		} else {
			// On a grant, super runs first and then the subclass hook.
			super.onRequestPermissionsResult(requestCode, permissionGroup,
					grantResults);
			onStoragePermissionGranted();
		}
	}

	public void onStoragePermissionGranted() { }

	@Override
	protected void onResume() {
		// Runs on every resume; the default locale is process-wide, so it is reapplied each time
		// an activity comes to the front.
		AppUtils.disableFileUriExposure();
		AppImpl.setCurrentActivity(this);
		Locale.setDefault(ResourceHelper.currentLocale);
		super.onResume();
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the system search UI from opening.
		return false;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void finishActivity() {
		// Calls Activity.finish directly, so any override of finish in a subclass is skipped.
		super.finish();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
	}

	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		// Any Throwable from the platform call is logged and swallowed, and the orientation stays
		// as it was.
		try {
			super.setRequestedOrientation(requestedOrientation);
		} catch (Throwable th) {
			DebugLog.logErrorTag("BaseActivity", PathUtils.describeError(th));
		}
	}
}
