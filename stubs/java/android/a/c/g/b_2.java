// Stand-in for the support library's pull-to-refresh page wrapper (obfuscated as android.a.c.g.b): the
// refresh layout each grid page and table sits in.
package android.a.c.g;

import android.content.Context;

public class b_2 extends j_2 {

	/** The second argument, the caller's scroll-bar mode for the page, does not change the layout. */
	public b_2(Context context, Object scrollBarMode) {
		super(context);
	}

	/** Releases the wrapper when its page is recycled: any refresh or pull in progress stops. */
	public void b() {
		reset();
	}
}
