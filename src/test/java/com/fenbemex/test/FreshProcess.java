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
		AppImpl.unlocked = false;
		AppImpl.keyCache.clear();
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

	/** Settles until the condition holds, at most a minute (a loaded machine's worker threads are slow). */
	public static void settleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			settle(1);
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
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(longPress ? ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100 : 50));
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A finger put on the first view (held there for a long press first), drawn onto the second in ten moves and lifted there. */
	public static void dragOnto(View from, View to, boolean hold) {
		int[] at = new int[2], end = new int[2];
		from.getLocationInWindow(at);
		to.getLocationInWindow(end);
		float x = at[0] + from.getWidth() / 2f, y = at[1] + from.getHeight() / 2f;
		float dx = end[0] + to.getWidth() / 2f - x, dy = end[1] + to.getHeight() / 2f - y;
		View root = from.getRootView();
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(hold ? ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100 : 16));
		for (int i = 1; i <= 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
			root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	/**
	 * A finger (or, with spread, two fingers moving that much further apart or, negative, closer)
	 * drawn across the middle of the view by dx, in ten moves of 16 ms.
	 */
	public static void drag(View view, float dx, float spread) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		int fingers = spread != 0 ? 2 : 1;
		float gap = Math.max(view.getWidth() / 8f, -spread / 2 + 10);
		View root = view.getRootView();
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, fingers, x, y, gap, 1));
		if (fingers == 2) {
			root.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, gap, 2));
		}
		for (int i = 1; i <= 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
			root.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, fingers, x + dx * i / 10, y, gap + spread * i / 20, fingers));
		}
		float end = gap + spread / 2;
		if (fingers == 2) {
			root.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x + dx, y, end, 2));
		}
		root.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, fingers, x + dx, y, end, 1));
	}

	/** The touch event of count fingers at (x - gap, y) and (x + gap, y). */
	private static MotionEvent event(long down, int action, int fingers, float x, float y, float gap, int count) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = fingers == 1 ? x : i == 0 ? x - gap : x + gap;
			coords[i].y = y;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
