// Stand-in for the animation back-port's Animator (support library, obfuscated as android.a.a.a.a.a):
// hands on to android.animation.Animator.
package android.a.a.a.a;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public abstract class a_2 {

	final Animator animator;

	a_2(Animator animator) {
		this.animator = animator;
	}

	/** start() */
	public void a() {
		animator.start();
	}

	/** cancel() */
	public void b() {
		animator.cancel();
	}

	/** setDuration(long) */
	public a_2 a(long duration) {
		animator.setDuration(duration);
		return this;
	}

	/** addListener(listener) */
	public void a(final b_2 listener) {
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				listener.b(a_2.this);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				listener.c(a_2.this);
			}
		});
	}
}
