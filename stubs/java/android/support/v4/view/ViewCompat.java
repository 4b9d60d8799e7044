// Stand-in for the support library's ViewCompat under its own name: the layout direction, handed on to
// View's own methods.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

	public static final int LAYOUT_DIRECTION_LTR = View.LAYOUT_DIRECTION_LTR;
	public static final int LAYOUT_DIRECTION_RTL = View.LAYOUT_DIRECTION_RTL;

	ViewCompat() {
	}

	public static void setLayoutDirection(View view, int layoutDirection) {
		view.setLayoutDirection(layoutDirection);
	}

	public static int getLayoutDirection(View view) {
		return view.getLayoutDirection();
	}
}
