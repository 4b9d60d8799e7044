// Stand-in for the support library's ViewCompat (obfuscated as android.a.c.f.p): static helpers,
// handed on to View's own methods.
package android.a.c.f;

import android.graphics.Paint;
import android.view.View;

public class p_2 {

	protected p_2() {
	}

	/** setLayerType(view, layerType, paint) */
	public static void a(View view, int layerType, Paint paint) {
		view.setLayerType(layerType, paint);
	}

	/** stopNestedScroll(view) */
	public static void b(View view) {
		view.stopNestedScroll();
	}

	/** setLayoutDirection(view, layoutDirection) */
	public static void d(View view, int layoutDirection) {
		view.setLayoutDirection(layoutDirection);
	}

	/** setTranslationX(view, value) */
	public static void d(View view, float value) {
		view.setTranslationX(value);
	}

	/** setTranslationY(view, value) */
	public static void e(View view, float value) {
		view.setTranslationY(value);
	}

	/** postInvalidateOnAnimation(view) */
	public static void e(View view) {
		view.postInvalidateOnAnimation();
	}

	/** getTranslationX(view) */
	public static float i(View view) {
		return view.getTranslationX();
	}

	/** getTranslationY(view) */
	public static float j(View view) {
		return view.getTranslationY();
	}

	/** getX(view) */
	public static float p(View view) {
		return view.getX();
	}

	/** getY(view) */
	public static float q(View view) {
		return view.getY();
	}

	/** requestApplyInsets(view) */
	public static void r(View view) {
		view.requestApplyInsets();
	}
}
