// Stand-in for the support library's GridLayoutManager under its own name: the grid layout of
// android.a.d.c.h_2, which the obfuscated callers name.
package android.support.v7.widget;

import android.a.d.c.h_2;

public class GridLayoutManager extends h_2 {

	public GridLayoutManager() {
	}
}
