// Stand-in for the support library's edge effect (obfuscated as android.a.c.g.d): e_2 is the
// pre-Ice-Cream-Sandwich overscroll glow, drawn from an edge drawable a and a glow drawable b.
package android.a.c.g;

import android.graphics.drawable.Drawable;

public final class d_2 {

	private d_2() {
	}

	public static final class e_2 {

		/** The edge line drawable. */
		public Drawable a;

		/** The glow drawable. */
		public Drawable b;
	}
}
