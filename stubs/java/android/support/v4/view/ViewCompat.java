// Stand-in for the support library's ViewCompat under its own name: the helpers of android.a.c.f.p_2,
// which the obfuscated callers name, and the layout direction under its English names.
package android.support.v4.view;

import android.a.c.f.p_2;
import android.view.View;

public class ViewCompat extends p_2 {

	public static final int LAYOUT_DIRECTION_LTR = View.LAYOUT_DIRECTION_LTR;
	public static final int LAYOUT_DIRECTION_RTL = View.LAYOUT_DIRECTION_RTL;

	ViewCompat() {
	}

	public static void setLayoutDirection(View view, int layoutDirection) {
		view.setLayoutDirection(layoutDirection);
	}

	/** getLayoutDirection(view) */
	public static int h(View view) {
		return view.getLayoutDirection();
	}
}
