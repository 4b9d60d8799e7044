// Stand-in for the support library's DividerItemDecoration (obfuscated as android.a.d.c.g): draws the
// drawable a below each item of a vertical list, over the list's width.
package android.a.d.c;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class g_2 extends RecyclerView.ItemDecoration {

	/** The divider drawn below each item; its intrinsic height is the gap left for it. */
	public Drawable a;

	/** The divider is the theme's list divider until the caller sets a. */
	public g_2(Context context) {
		TypedArray attrs = context.obtainStyledAttributes(new int[] { android.R.attr.listDivider });
		a = attrs.getDrawable(0);
		attrs.recycle();
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(0, 0, 0, a != null ? a.getIntrinsicHeight() : 0);
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (a == null) {
			return;
		}
		int left = parent.getPaddingLeft();
		int right = parent.getWidth() - parent.getPaddingRight();
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
			int top = child.getBottom() + lp.bottomMargin + Math.round(child.getTranslationY());
			a.setBounds(left, top, right, top + a.getIntrinsicHeight());
			a.draw(c);
		}
	}
}
