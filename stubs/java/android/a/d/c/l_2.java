// Stand-in for the support library's RecyclerView under its obfuscated name (android.a.d.c.l): the
// same view as android.support.v7.widget.RecyclerView, with the nested types under the names the
// callers use: a_2 the adapter, w_2 the view holder, m_2 the scroll listener, j_2 the layout params.
package android.a.d.c;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class l_2 extends RecyclerView {

	public l_2(Context context) {
		super(context);
	}

	public l_2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public l_2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Every adapter set on this view passes through setAdapter(a_2), which subclasses override. */
	@Override
	public void setAdapter(RecyclerView.Adapter adapter) {
		if (adapter == null || adapter instanceof a_2) {
			setAdapter((a_2) adapter);
		} else {
			super.setAdapter(adapter);
		}
	}

	public void setAdapter(a_2 adapter) {
		super.setAdapter(adapter);
	}

	/** Adapter */
	public abstract static class a_2<VH extends w_2> extends RecyclerView.Adapter<VH> {

		@Override
		public abstract VH a(ViewGroup parent);

		@Override
		public abstract void a(VH holder, int position);
	}

	/** ViewHolder */
	public abstract static class w_2 extends RecyclerView.ViewHolder {

		public w_2(View itemView) {
			super(itemView);
		}
	}

	/** OnScrollListener: a(view, newState) and a(view, dx, dy). */
	public abstract static class m_2 extends RecyclerView.OnScrollListener {

		/** onScrollStateChanged(recyclerView, newState) */
		public void a(l_2 recyclerView, int newState) {
		}

		/** onScrolled(recyclerView, dx, dy) */
		public void a(l_2 recyclerView, int dx, int dy) {
		}

		@Override
		public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			a((l_2) recyclerView, newState);
		}

		@Override
		public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			a((l_2) recyclerView, dx, dy);
		}
	}

	/** LayoutParams */
	public static class j_2 extends RecyclerView.LayoutParams {

		public j_2(int width, int height) {
			super(width, height);
		}
	}
}
