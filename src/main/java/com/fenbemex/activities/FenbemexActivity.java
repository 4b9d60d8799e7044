/*
 * Base activity that owns the top bar and its drawer toggle, applies the theme's window dimming,
 * and forwards storage, media and package events to onIntentReceived. setContentView must run
 * before the bar methods: it finds the content container and the bar root view, then places the
 * bar at the top or bottom according to preferences. Receivers and media store observers are
 * registered in onCreate and released in onDestroy. Changes seen while paused are batched into one
 * delayed LOCAL_UPDATED call.
 */
package com.fenbemex.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.IntentUtils;
import app.util.ViewTinter;
import app.util.WorkerThread;

import com.fenbemex.AppImpl;
import com.fenbemex.NavigationHub;
import com.fenbemex.provider.UploadResultTask;
import com.fenbemex.resources.MediaStoreHelper;
import com.fenbemex.resources.PackageHelper;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.RootHelper;
import com.fenbemex.resources.SafHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiDrawer;
import com.fenbemex.widgets.MiToggleView;

@SuppressLint("Registered")
public class FenbemexActivity extends BaseActivity {

	/**
	 * Watches each media store URI from MediaStoreHelper. While the activity is paused, every
	 * change restarts an 800 ms delay, so a burst of changes leads to a single LOCAL_UPDATED
	 * dispatch.
	 */
	private final class MediaContentObserver extends ContentObserver {

		MediaContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public final void onChange(boolean selfChange) {
			// Routes the one-argument callback through the URI variant with a null URI. That
			// variant returns early, so only callbacks that carry a URI schedule an update.
			onChange(selfChange, null);
		}

		@Override
		public final void onChange(boolean selfChange, Uri uri) {
			super.onChange(selfChange);

			if (null == uri) {
				return;
			}

			if (paused) {
				handler.removeCallbacks(localUpdateTask);
				// The task's uri is reset to null here, so the changed URI is never passed on.
				localUpdateTask.uri = null;
				handler.postDelayed(localUpdateTask, 800);
			}
		}

	};
	/**
	 * Dispatches LOCAL_UPDATED only if paused is still true when it runs, so a resume before the
	 * delay ends makes the pending run a no-op.
	 */
	private final class LocalUpdateTask implements Runnable {
		Uri uri;

		@Override
		public final void run() {
			if (paused) {
				Intent intent = new Intent();
				IntentUtils.fill(intent, null, uri, null);
				onIntentReceived("com.fenbemex.LOCAL_UPDATED", intent);
			}
		}
	}


	/**
	 * Requires rootView from setContentView. When top is false, the layout must already contain
	 * the toggle view, or the lookup returns null and the next call throws. The resource text is
	 * stored as the view's tag.
	 */
	public final void setupToggle(boolean top, View.OnClickListener listener, int resId) {
		if (top) {
			getLayoutInflater().inflate(R.layout.bar_top, rootView);
		}

		toggleView = (MiToggleView) rootView.findViewById(R.id.toggle);
		toggleView.setTag(ResourceHelper.getText(resId));
		toggleView.setTint(Theme.getColor("TINT_BAR_MAIN_ICONS", "#ffffff"));
		ViewTinter.setBackground(toggleView, Theme.getMainBarButton());
		toggleView.setImageDrawable(Theme.getDrawableOrError(R.drawable.button_drawer_toggle));
		toggleView.setScaleType(ImageView.ScaleType.CENTER);

		toggleView.getLayoutParams().width = SizeUtils.toggleWidth;
		toggleView.setOnClickListener(listener);

		toggleView.setOnLongClickListener(longClickListener);
		toggleView.setAnimationState(3);
	}

	/**
	 * Removes and re-adds the bar root view so its position follows the bottom-bar preference.
	 * With the preference set it becomes the last child, otherwise the first, always at full width
	 * and the app's bar height.
	 */
	protected final void relayoutBar() {
		// Re-layout top bar
		contentContainer.removeView(rootView);
		contentContainer.addView(rootView, AppImpl.prefs.getBottomBar() ? contentContainer.getChildCount() : 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppImpl.getBarHeight()));
	}

	/**
	 * Pushes the current bar height to the bar root and, in BrowseActivity, to its drawer when one
	 * exists. Only non-browse screens get the themed bar background here. It runs after
	 * configuration changes and new intents, so the bar follows size changes.
	 */
	public final void updateBarHeight() {
		int barHeight = AppImpl.getBarHeight();
		boolean isBrowse = this instanceof BrowseActivity;

		if (!isBrowse) {
			ViewTinter.setBackground(rootView, Theme.getMainBarBg());
		}

		rootView.getLayoutParams().height = barHeight;
		if (isBrowse) {
			BrowseActivity browser = (BrowseActivity) this;
			if (null != browser.pageLayout) {
				if (null != browser.pageLayout.drawer) {
					browser.pageLayout.drawer.setBarHeight(barHeight);
				}
			}
		}

		if (null != toggleView) {
			toggleView.getLayoutParams().width = SizeUtils.toggleWidth;
		}
	}

	/**
	 * Tree URI results handled by the base class stop here. Other requests are dispatched by
	 * request code, and any exception is logged and shown as a long toast instead of propagating.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppUtils.disableFileUriExposure();
		DebugLog.logDebugTag("ActivityResult", "Request:" + requestCode + ", Result:" + resultCode);

		if (super.handleTreeUriResult(requestCode, resultCode, data)) {
			return;
		}

		try {
			switch (requestCode) {

				case 111: {
					// The result code carries a set of flag bits
					if ((resultCode & 0x8) != 0) {
						relayoutBar();

						if (this instanceof BrowseActivity) {
							MiDrawer drawer = ((BrowseActivity) this).pageLayout.drawer;
							if (null != drawer) {
								drawer.attachBar();
							}
						}
					}

					if ((resultCode & 0x800) != 0) {
						RootHelper.getInstance();
						RootHelper.reload();
					}

					if ((resultCode & 0x20) != 0) {
						onActionDone(3, false);
					}

					if ((resultCode & 0x40) != 0) {
						onActionDone(4, false);
					}

					if ((resultCode & 0x80) != 0) {
						onActionDone(5, false);
					}

					if ((resultCode & 0x10) != 0) {
						onActionDone(1, false);
					}

					if ((resultCode & 0x200) != 0) {
						onActionDone(7, false);
					}

					if ((resultCode & 0x400) != 0) {
						onActionDone(8, false);
					}

					// Each flag is tested on its own, so one result can trigger several steps.
					// Either 0x2 or 0x4 refreshes storage, marks navigation for update and reports
					// action 0 with whether 0x100 is also set; for example, 0x104 gives
					// onActionDone(0, true).
					if ((resultCode & 0x2) != 0 || (resultCode & 0x4) != 0) {
						AppImpl.storage.refresh();
						NavigationHub.updateNeeded = true;
						onActionDone(0, (resultCode & 0x100) != 0);
					}

					break;
				}
				case 112: {
					// The static intent is taken and cleared before the upload starts, so a later
					// result for the same request cannot reuse it.
					Intent fron = pendingIntent;
					pendingIntent = null;

					new WorkerThread(new UploadResultTask(fron)).start();
					break;
				}
				case 114: {
					PackageHelper.installResult = (resultCode == RESULT_CANCELED);
					break;
				}
				case 116: {
					DebugLog.logErrorTag("PageActivity", "Oauth2 callback...");
					break;
				}

			}
		} catch (Throwable e) {
			DebugLog.logErrorThrowable("PageActivity", "RESULT", e);
			AppUtils.showToast(this, e.toString(), Toast.LENGTH_LONG);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		updateBarHeight();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		@SuppressWarnings("deprecation") int softInputFlags = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
		getWindow().setSoftInputMode(softInputFlags);

		// Before SDK 11 the theme must be set before super.onCreate. Newer versions get it in
		// setContentView instead.
		if (!AndroidVersion.atLeastSdk11()) {
			setTheme(Theme.backgroundDim == 100 ? R.style.DefaultTheme : R.style.WallpaperTheme);
		}

		super.onCreate(savedInstanceState);

		// Mount, unmount and eject refresh storage right away. Those actions and the other listed
		// media, scanner and package actions are then forwarded to onIntentReceived on the UI
		// thread. Null intents, null actions and unlisted actions are ignored.
		mediaReceiver = new BroadcastReceiver() {

			@Override
			public final void onReceive(Context context, Intent intent) {
				if (null == intent) {
					return;
				}

				String action = intent.getAction();

				if (null == action) {
					return;
				}

				boolean update = Intent.ACTION_MEDIA_UNMOUNTED.equalsIgnoreCase(action)
						|| Intent.ACTION_MEDIA_MOUNTED.equalsIgnoreCase(action)
						|| Intent.ACTION_MEDIA_EJECT.equalsIgnoreCase(action);

				if (update) {
					AppImpl.storage.refresh();
				}

				update = update || "com.fenbemex.MEDIA_UPDATED".equalsIgnoreCase(action) || Intent.ACTION_PACKAGE_ADDED.equalsIgnoreCase(action)
						|| Intent.ACTION_PACKAGE_REMOVED.equalsIgnoreCase(action) || Intent.ACTION_MEDIA_REMOVED.equalsIgnoreCase(action)
						|| Intent.ACTION_MEDIA_BAD_REMOVAL.equalsIgnoreCase(action) || Intent.ACTION_MEDIA_CHECKING.equalsIgnoreCase(action)
						|| Intent.ACTION_MEDIA_SCANNER_FINISHED.equalsIgnoreCase(action);

				if (update) {
					runOnUiThread(new ReceiverDispatchTask(FenbemexActivity.this, action, intent));
				}
			}

		};

		IntentFilter main = new IntentFilter();
		main.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);

		main.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		main.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Because this filter names a data scheme, intents without a file URI do not match it, so
		// the scheme-less MEDIA_UPDATED action gets its own filter.
		main.addDataScheme("file");

		registerReceiver(mediaReceiver, main);

		IntentFilter extra = new IntentFilter();
		extra.addAction("com.fenbemex.MEDIA_UPDATED");
		registerReceiver(mediaReceiver, extra);

		mediaObserver = new MediaContentObserver(AppImpl.getHandler());
		for (Uri uri : MediaStoreHelper.listMediaUris()) {
			// A failure on one URI is logged and the remaining URIs are still registered.
			try {
				CommonUtils.appContext.getContentResolver().registerContentObserver(uri, false, mediaObserver);
			} catch (Exception e) {
				DebugLog.logError(e);
			}
		}

	}

	@Override
	protected void onDestroy() {
		// Each unregister is wrapped on its own, so a failure in one does not skip the other or
		// super.onDestroy.
		try {
			if (null != mediaReceiver) {
				unregisterReceiver(mediaReceiver);
			}
		} catch (Throwable e) {
		}

		try {
			if (null != mediaObserver) {
				CommonUtils.appContext.getContentResolver().unregisterContentObserver(mediaObserver);
			}
		} catch (Throwable e) {
		}

		super.onDestroy();
	}

	/**
	 * A long BACK press vibrates and sets longPressed, and onKeyUp then treats the release as an
	 * exit. Any other long press clears the flag.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean consumed = false;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				AppUtils.vibrate2(30);
				longPressed = true;
				consumed = true;
			}
			break;
		}

		if (!consumed) {
			longPressed = false;
		}

		return consumed ? true : super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean consumed = false;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				// The exit runs only after a long press: it sets the app-wide exitRequested flag
				// and finishes this activity.
				if (longPressed && event.getAction() == KeyEvent.ACTION_UP) {
					AppImpl.exitRequested = true;
					finishActivity();
					consumed = true;
				}
			}
			break;

		}

		return consumed ? false : super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		updateBarHeight();
	}

	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
	}

	/**
	 * Looks for READ_EXTERNAL_STORAGE among the answered permissions. If it was granted,
	 * LocalUpdateTask is posted at once, replacing any delayed run. The inner break only leaves
	 * the loop.
	 */
	@TargetApi(23)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case 113:
				for (int i = 0; i < permissions.length; i++) {
					if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
						if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
							handler.removeCallbacks(localUpdateTask);
							handler.post(localUpdateTask);
							break;
						}
					}
				}
				break;

		}
	}

	@Override
	protected void onResume() {
		paused = false;

		SafHelper.permissionPending.set(false);

		super.onResume();
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * Sets the theme and dimming before the layout. A backgroundDim of 100 means no dim; any other
	 * value sets a translucent window dimmed by value/100, so 60 gives 0.6. The layout is inflated
	 * and the containers are found only on the first call. Later calls redo only theming, insets,
	 * bar placement and background.
	 */
	@Override
	public void setContentView(int layoutResID) {
		if (AndroidVersion.atLeastSdk11()) {
			setTheme(Theme.backgroundDim == 100 ? R.style.DefaultTheme : R.style.WallpaperTheme);
		}

		int flags = getWindow().getAttributes().flags;

		if (Theme.backgroundDim == 100) {
			if (getWindow().getAttributes().dimAmount != 0) {
				getWindow().getAttributes().dimAmount = 0.0f;
			}
			if ((flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
		} else {
			getWindow().getAttributes().format = PixelFormat.TRANSLUCENT;
			float target = Theme.backgroundDim / 100f;
			if (getWindow().getAttributes().dimAmount != target) {
				getWindow().getAttributes().dimAmount = target;
			}
			if ((flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) == 0) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
		}

		super.applyStatusBarFlags();

		if (null == contentContainer) {
			super.setContentView(layoutResID);

			// BrowseActivity hosts the bar in main_page and its content in content1. Other screens
			// use content1 for both.
			contentContainer = (ViewGroup) (this instanceof BrowseActivity ? findViewById(R.id.main_page) : findViewById(R.id.content1));
			rootView = (ViewGroup) findViewById(R.id.top_bar);

			rootView.setFocusable(false);
			rootView.setFocusableInTouchMode(false);
			rootView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}

		boolean isBrowse = this instanceof BrowseActivity;
		container = isBrowse ? (ViewGroup) findViewById(R.id.content1) : contentContainer;
		container.requestApplyInsets();

		super.applyWindowColors(Theme.getColorOrBlack("TINT_STATUS_BAR"), Theme.getColorOrBlack("TINT_NAVIGATION_BAR"));

		relayoutBar();

		ViewTinter.setBackground((ViewGroup) container.findViewById(isBrowse ? R.id.page_content : R.id.main_page), Theme.getDrawable(R.drawable.bg_page, true));

		updateBarHeight();
	}

	/**
	 * Set before request 112 is started. onActivityResult hands it to UploadResultTask and clears
	 * it.
	 */
	public static Intent pendingIntent;

	public MiToggleView toggleView;
	/**
	 * True between onPause and onResume. The media observer and LocalUpdateTask act only while it
	 * is set.
	 */
	public boolean paused;
	private boolean longPressed;
	private final Handler handler = AppImpl.getHandler();
	private MediaContentObserver mediaObserver;
	/**
	 * A single shared instance, so removeCallbacks cancels an earlier scheduling before each new
	 * post.
	 */
	private final LocalUpdateTask localUpdateTask = new LocalUpdateTask();
	private BroadcastReceiver mediaReceiver;
	/**
	 * Parent of the bar root view. It stays null until the first setContentView call.
	 */
	private ViewGroup contentContainer;

}
