// Stand-in for the support library's MotionEventCompat (obfuscated as android.a.c.f.g), handed on to
// MotionEvent.
package android.a.c.f;

import android.view.MotionEvent;

public final class g_2 {

	private g_2() {
	}

	/** getActionMasked(event) */
	public static int a(MotionEvent event) {
		return event.getActionMasked();
	}

	/** getSource(event) */
	public static int d(MotionEvent event) {
		return event.getSource();
	}

	/** getAxisValue(event, axis) */
	public static float e(MotionEvent event, int axis) {
		return event.getAxisValue(axis);
	}
}
