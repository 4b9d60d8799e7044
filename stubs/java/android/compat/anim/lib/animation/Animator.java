// Stand-in for the animation back-port's Animator (android.compat.anim.lib.animation): hands on to
// android.animation.Animator.
package android.compat.anim.lib.animation;

import android.animation.AnimatorListenerAdapter;

public class Animator {

	final android.animation.Animator animator;

	Animator(android.animation.Animator animator) {
		this.animator = animator;
	}

	public void addListener(final AnimatorListener listener) {
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(android.animation.Animator animation) {
				listener.onAnimationEnd(Animator.this);
			}
		});
	}

	public Animator setDuration(long duration) {
		animator.setDuration(duration);
		return this;
	}

	public void start() {
		animator.start();
	}

	public void end() {
		animator.end();
	}
}
