// Stand-in for the animation back-port's AnimatorListenerAdapter (support library, obfuscated as
// android.a.a.a.a.b): empty callbacks to override.
package android.a.a.a.a;

public abstract class b_2 {

	/** onAnimationEnd(animation) */
	public void b(a_2 animation) {
	}

	/** onAnimationCancel(animation) */
	public void c(a_2 animation) {
	}
}
