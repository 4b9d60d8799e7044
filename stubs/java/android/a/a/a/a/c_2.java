// Stand-in for the animation back-port's AnimatorSet (support library, obfuscated as android.a.a.a.a.c):
// hands on to android.animation.AnimatorSet; start is a(), cancel is b(), playTogether is a(a_2...).
package android.a.a.a.a;

import android.animation.Animator;
import android.animation.AnimatorSet;

public final class c_2 extends a_2 {

	public c_2() {
		super(new AnimatorSet());
	}

	/** playTogether(animators) */
	public void a(a_2... animators) {
		Animator[] list = new Animator[animators.length];
		for (int i = 0; i < list.length; i++) {
			list[i] = animators[i].animator;
		}
		((AnimatorSet) animator).playTogether(list);
	}
}
