package com.fenbemex.widgets.recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.fenbemex.widgets.scroller.FastScroller;

/**
 * A recycler list with a draggable scroll bar, as the table rows of the database editor.
 */
public class ScrollRecyclerView extends RecyclerView {

	/** A horizontal scroll view around the list: the bar stays at its visible edge. */
	public HorizontalScrollView scrollHost;

	private final FastScroller fastScroller;

	public ScrollRecyclerView(Context context) {
		super(context);
		fastScroller = new FastScroller(this);
	}

	/** The position of the item an attached item view shows, or NO_POSITION. */
	public static int positionOf(View view) {
		return e(view);
	}

	/**
	 * The attached item view with the lowest position; with complete, only among those wholly in
	 * sight.
	 */
	static View firstChild(RecyclerView list, boolean complete) {
		View first = null;
		int firstPosition = Integer.MAX_VALUE;
		int top = list.getPaddingTop(), bottom = list.getHeight() - list.getPaddingBottom();
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			int position = e(child);
			boolean inSight = complete ? child.getTop() >= top && child.getBottom() <= bottom
					: child.getBottom() > top && child.getTop() < bottom;
			if (position != NO_POSITION && inSight && position < firstPosition) {
				first = child;
				firstPosition = position;
			}
		}
		return first;
	}

	public View getFirstVisibleChild() {
		return firstChild(this, false);
	}

	public void setThumbColor(int color) {
		fastScroller.setThumbColor(color);
	}

	public void setTrackColor(int color) {
		fastScroller.setTrackColor(color);
	}

	public void setPopupBgColor(int color) {
		fastScroller.setPopupBgColor(color);
	}

	public void setPopupTextColor(int color) {
		fastScroller.setPopupTextColor(color);
	}

	public void setAutoHideDelay(int delay) {
		fastScroller.setAutoHideDelay(delay);
	}

	public void setAutoHideEnabled(boolean enabled) {
		fastScroller.setAutoHideEnabled(enabled);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		fastScroller.horizontalHost = scrollHost;
		fastScroller.draw(canvas);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		return fastScroller.onInterceptTouchEvent(e) || super.onInterceptTouchEvent(e);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return fastScroller.onTouchEvent(e) || super.onTouchEvent(e);
	}
}
