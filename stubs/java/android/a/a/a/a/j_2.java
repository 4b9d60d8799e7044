// Stand-in for the animation back-port's ObjectAnimator (support library, obfuscated as android.a.a.a.a.j):
// hands on to android.animation.ObjectAnimator.
package android.a.a.a.a;

import android.animation.ObjectAnimator;

public final class j_2 extends n_2 {

	private j_2(ObjectAnimator animator) {
		super(animator);
	}

	/** ofFloat(target, propertyName, values) */
	public static j_2 a(Object target, String propertyName, float[] values) {
		return new j_2(ObjectAnimator.ofFloat(target, propertyName, values));
	}
}
