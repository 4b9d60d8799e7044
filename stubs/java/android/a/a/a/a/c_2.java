// Stand-in for the animation back-port's AnimatorSet (support library, obfuscated as android.a.a.a.a.c):
// hands on to android.animation.AnimatorSet; start is a(), cancel is b().
package android.a.a.a.a;

import android.animation.AnimatorSet;

public final class c_2 extends a_2 {

	public c_2() {
		super(new AnimatorSet());
	}
}
