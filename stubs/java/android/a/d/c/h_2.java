// Stand-in for the support library's GridLayoutManager (obfuscated as android.a.d.c.h): lays the items
// out in rows of b spans, each item taking the spans its lookup g gives.
package android.a.d.c;

public class h_2 extends i_2 {

	/** SpanSizeLookup: a(position) is how many spans the item takes. */
	public abstract static class c_2 {
		public abstract int a(int position);
	}

	/** The span count. */
	public int b = 1;

	/** The span size lookup; every item takes one span until it is set. */
	public c_2 g = new c_2() {
		@Override
		public int a(int position) {
			return 1;
		}
	};

	private c_2 lastLookup = g;

	public h_2() {
	}

	public void setSpanCount(int spanCount) {
		if (spanCount < 1) {
			throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
		}
		if (spanCount != b) {
			b = spanCount;
			invalidateRows();
		}
	}

	/** setSpanCount(spanCount) */
	public void a(int spanCount) {
		setSpanCount(spanCount);
	}

	@Override
	protected int spanCount() {
		if (g != lastLookup) {
			// a new lookup may group the items otherwise
			lastLookup = g;
			invalidateRows();
		}
		return b;
	}

	@Override
	protected int spanSize(int position) {
		return g != null ? g.a(position) : 1;
	}
}
