// Stand-in for the animation back-port's ValueAnimator (support library, obfuscated as android.a.a.a.a.n)
// and its update listener b_2: hands on to android.animation.ValueAnimator.
package android.a.a.a.a;

import android.animation.ValueAnimator;

public class n_2 extends a_2 {

	/** AnimatorUpdateListener: a(animator) runs on every animation frame. */
	public interface b_2 {
		void a(n_2 animator);
	}

	n_2(ValueAnimator animator) {
		super(animator);
	}

	/** addUpdateListener(listener) */
	public void a(final b_2 listener) {
		((ValueAnimator) animator).addUpdateListener(animation -> listener.a(this));
	}
}
