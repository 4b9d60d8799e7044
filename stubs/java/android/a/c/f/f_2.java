// Stand-in for the support library's KeyEventCompat (obfuscated as android.a.c.f.f): meta state
// tests, handed on to KeyEvent.
package android.a.c.f;

import android.view.KeyEvent;

public final class f_2 {

	private f_2() {
	}

	/** normalizeMetaState(metaState) */
	public static int a(int metaState) {
		return KeyEvent.normalizeMetaState(metaState);
	}

	/** metaStateHasNoModifiers(metaState) */
	public static boolean b(int metaState) {
		return KeyEvent.metaStateHasNoModifiers(metaState);
	}

	/** metaStateHasModifiers(metaState, modifiers) */
	public static boolean a(int metaState, int modifiers) {
		return KeyEvent.metaStateHasModifiers(metaState, modifiers);
	}

	/** hasNoModifiers(event) */
	public static boolean a(KeyEvent event) {
		return event.hasNoModifiers();
	}
}
