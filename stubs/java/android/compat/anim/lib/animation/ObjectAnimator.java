// Stand-in for the animation back-port's ObjectAnimator (android.compat.anim.lib.animation): hands on
// to android.animation.ObjectAnimator.
package android.compat.anim.lib.animation;

import android.compat.anim.lib.util.Property;

public final class ObjectAnimator extends Animator {

	private ObjectAnimator(android.animation.ObjectAnimator animator) {
		super(animator);
	}

	public static <T> ObjectAnimator ofFloat(T target, Property<T, Float> property, float... values) {
		return new ObjectAnimator(android.animation.ObjectAnimator.ofFloat(target, property.toFramework(), values));
	}
}
