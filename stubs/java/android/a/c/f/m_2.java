// Stand-in for the support library's PagerAdapter (obfuscated as android.a.c.f.m): supplies the pages
// of a view pager and tells the pager's observers when its data set changed.
package android.a.c.f;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract class m_2 {

	/** getItemPosition's answer for a page whose position did not change. */
	public static final int POSITION_UNCHANGED = -1;

	/** getItemPosition's answer for a page that is gone: the pager destroys and rebuilds it. */
	public static final int POSITION_NONE = -2;

	private final DataSetObservable observable = new DataSetObservable();

	/** getCount */
	public abstract int a();

	/** instantiateItem(container, position): adds the page to the container and returns its key. */
	public Object a(ViewGroup container, int position) {
		throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
	}

	/** destroyItem(container, position, object): removes the page of that key. */
	public void a(ViewGroup container, int position, Object object) {
		throw new UnsupportedOperationException("Required method destroyItem was not overridden");
	}

	/** isViewFromObject(view, object) */
	public abstract boolean a(View view, Object object);

	/** finishUpdate: the pager has finished adding and removing pages. */
	public void b() {
	}

	/** getItemPosition: POSITION_UNCHANGED, POSITION_NONE or the page's new position. */
	public int c() {
		return POSITION_UNCHANGED;
	}

	/** getPageWidth: the share of the pager's width each page takes. */
	public float e() {
		return 1.0f;
	}

	/** notifyDataSetChanged */
	public void d() {
		observable.notifyChanged();
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}
}
