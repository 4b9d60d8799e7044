// Stand-in for the animation back-port's TypeEvaluator (support library, obfuscated as android.a.a.a.a.m).
package android.a.a.a.a;

public interface m_2 {

	/** evaluate(fraction, startValue, endValue) */
	Object a(float fraction, Object startValue, Object endValue);
}
