package com.fenbemex.test;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.fenbemex.AppImpl;
import com.fenbemex.activities.BaseActivity;

import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric keeps static state from one test to the next in the same process, where Android
 * would start a new one: this clears what the app sets up once per process, and the user has
 * granted storage access, so each screen test starts like a new launch. settle lets the app run.
 */
public final class FreshProcess {

	private FreshProcess() {
	}

	public static void start() {
		AppImpl.initialized = false;
		BaseActivity.permissionRequestPending = false;
		app.util.CommonUtils.activity = null;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Runs the main looper's due and delayed tasks, 100 ms a round, while the app's worker threads work. */
	public static void settle(int rounds) throws InterruptedException {
		for (int i = 0; i < rounds; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	/** A finger's tap (or long press) on the middle of the view, through its window as the touch screen sends it. */
	public static void tap(View view, boolean longPress) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		View root = view.getRootView();
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(longPress ? ViewConfiguration.getLongPressTimeout() + 100 : 50));
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}
}
