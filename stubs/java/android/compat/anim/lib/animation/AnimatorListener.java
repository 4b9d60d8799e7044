// Stand-in for the animation back-port's AnimatorListener (android.compat.anim.lib.animation).
package android.compat.anim.lib.animation;

public interface AnimatorListener {

	void onAnimationEnd(Animator animator);
}
