package com.fenbemex.widgets.recycler;

import android.a.d.c.l_2;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.fenbemex.widgets.c.ScrollBarController;
import com.fenbemex.widgets.scroller.FastScroller;

/**
 * The file grid's recycler: its items with a draggable scroll bar over them.
 */
public class GridViewBase extends l_2 {

	public final FastScroller fastScroller;

	public GridViewBase(Context context) {
		super(context);
		fastScroller = new FastScroller(this);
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

	public void setStateChangeListener(ScrollBarController.StateChangeListener listener) {
		fastScroller.setStateChangeListener(listener);
	}

	/** The number of items. */
	public int getCount() {
		return getAdapter() != null ? getAdapter().b() : 0;
	}

	/** The lowest position in sight, or NO_POSITION. */
	public int getFirstVisiblePosition() {
		View child = ScrollRecyclerView.firstChild(this, false);
		return child != null ? e(child) : NO_POSITION;
	}

	/** The highest position in sight, or NO_POSITION. */
	public int getLastVisiblePosition() {
		int last = NO_POSITION;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getBottom() > getPaddingTop() && child.getTop() < getHeight() - getPaddingBottom()) {
				last = Math.max(last, e(child));
			}
		}
		return last;
	}

	/** The shown item view with the lowest position, or null. */
	public View getFirstVisibleChild() {
		return ScrollRecyclerView.firstChild(this, false);
	}

	/** The lowest position whose item is wholly in sight, or NO_POSITION. */
	public int getFirstCompletelyVisiblePosition() {
		View child = ScrollRecyclerView.firstChild(this, true);
		return child != null ? e(child) : NO_POSITION;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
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
