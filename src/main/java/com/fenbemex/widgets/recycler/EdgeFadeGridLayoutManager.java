/*
 * Extends GridLayoutManager with four behaviours. Two optional edge views are shown or hidden
 * after every layout and child focus request. Keyboard focus can wrap from one end of the list to
 * the other. When spanCount is 0 the span count is fitted during measuring. When smoothEdgeScroll
 * is set, focused children are scrolled toward a point set by scrollRatio. Focus wrapping takes
 * two steps: onFocusSearchFailed stores pendingFocusIndex and posts a scroll, and the next
 * onLayoutChildren focuses the matching child and resets the marker to -1.
 */
package com.fenbemex.widgets.recycler;

import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.Recycler;
import android.support.v7.widget.RecyclerView.State;
import android.view.View;

import com.fenbemex.resources.SizeUtils;

import java.lang.ref.WeakReference;

public class EdgeFadeGridLayoutManager extends GridLayoutManager {

	/**
	 * Fraction of the parent's extent used as the scroll target point. For example, 0.5 on a
	 * 1000px axis gives 500.
	 */
	private float scrollRatio = 0;
	private boolean smoothEdgeScroll = false;
	private boolean wrapFocusEnabled = false;
	// 0 means the span count is fitted to the item size
	private int spanCount = 0;
	/**
	 * Set only while still not positive, then reused as the divisor when fitting the span count.
	 */
	private int cachedSpanSize;
	// -2 focuses the first child and -3 the last one after the next layout
	private int pendingFocusIndex = -1;

	/**
	 * Held weakly, so a cleared reference simply makes the matching update method return early.
	 */
	private WeakReference<View> startEdgeView;
	private WeakReference<View> endEdgeView;

	/**
	 * Invisible when q() returns 0, or when a(g(0)) is 0 and that child's top and left are not
	 * less than s() and r(). Visible in every other case.
	 */
	private void updateStartEdgeView() {
		if (startEdgeView != null) {
			final View view = startEdgeView.get();
			if (view == null) {
				return;
			}
			if (q() == 0) {
				view.setVisibility(View.INVISIBLE);
				return;
			}
			final View childView = g(0);
			final int childTop = childView.getTop();
			final int childLeft = childView.getLeft();
			final int paddingTop = s();
			final int paddingLeft = r();
			final boolean start = a(childView) == 0 && (childTop >= paddingTop) && (childLeft >= paddingLeft);
			view.setVisibility(start ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * Mirrors the start check on g(q() - 1). It requires a() to equal v() - 1, a bottom no greater
	 * than z - u() and a right no greater than y - t().
	 */
	private void updateEndEdgeView() {
		if (endEdgeView != null) {
			final View view = endEdgeView.get();
			if (view == null) {
				return;
			}
			if (q() == 0) {
				view.setVisibility(View.INVISIBLE);
				return;
			}
			final View childView = g(q() - 1);
			final int bottomEdge = childView.getBottom();
			final int rightEdge = childView.getRight();
			final int m = z - u();
			final int n = y - t();
			final boolean end = a(childView) == v() - 1 && (bottomEdge <= m)
					&& (rightEdge <= n);
			view.setVisibility(end ? View.INVISIBLE : View.VISIBLE);
		}
	}

	@Override
	public final View onFocusSearchFailed(View focused, int direction,
                                    Recycler recycler, State state) {
		View result = super.onFocusSearchFailed(focused, direction, recycler, state);

		// Wrapping happens only when super finds no target and wrapFocusEnabled is set.
		if (result != null || !wrapFocusEnabled) {
			return result;
		}

		// Down or right on the matching orientation targets position 0, and up or left targets v()
		// - 1. The scroll is posted so it runs after the current focus search. Any other
		// combination just returns null.
		switch (direction) {
			case View.FOCUS_DOWN:
				if (this.i == VERTICAL) {
					pendingFocusIndex = -2;
					focused.post(() -> scrollToPosition(0));
				}
				break;
			case View.FOCUS_RIGHT:
				if (this.i == HORIZONTAL) {
					pendingFocusIndex = -2;
					focused.post(() -> scrollToPosition(0));
				}
				break;
			case View.FOCUS_UP:
				if (this.i == VERTICAL) {
					pendingFocusIndex = -3;
					final int last = v() - 1;
					focused.post(() -> scrollToPosition(last));
				}
				break;
			case View.FOCUS_LEFT:
				if (this.i == HORIZONTAL) {
					pendingFocusIndex = -3;
					final int last = v() - 1;
					focused.post(() -> scrollToPosition(last));
				}
				break;
		}
		return null;
	}

	@Override
	public final void setSpanCount(int size) {
		// 0 stays in spanCount while super receives 1, because GridLayoutManager rejects fewer
		// than one span. Negative sizes throw.
		if (size >= 0) {
			spanCount = size;
			super.setSpanCount(spanCount == 0 ? 1 : spanCount);
		} else {
			throw new IllegalArgumentException("Span count must be > 0 or AUTO_FIT");
		}
	}

	@Override
	public final void onMeasure(Recycler recycler, State state,
			int widthSpec, int heightSpec) {
		final int orientation = i;
		final int widthMode = View.MeasureSpec.getMode(widthSpec);
		final int heightMode = View.MeasureSpec
				.getMode(heightSpec);
		// Checks the cross axis: the width mode when i is VERTICAL, the height mode otherwise.
		final boolean isAtMost = orientation == VERTICAL ? (widthMode == View.MeasureSpec.AT_MOST)
				: (heightMode == View.MeasureSpec.AT_MOST);
		// Shrink the cross axis to the size of all spans when that fits
		if (isAtMost && v() > 0) {
			final int numSpan = b;
			final View view = recycler
					.b(0);
			b(view);
			if (orientation == VERTICAL) {
				final int widthSize = View.MeasureSpec.getSize(widthSpec);
				final int measuredWidth = view.getMeasuredWidth()
						* numSpan;
				// The spec is tightened only when the total fits, and it keeps its original mode.
				// For example, a 100px item with numSpan 3 gives 300, which replaces an AT_MOST
				// 400.
				if (measuredWidth <= widthSize) {
					widthSpec = View.MeasureSpec.makeMeasureSpec(measuredWidth,
							widthMode);
				}
			} else {
				final int heightSize = View.MeasureSpec.getSize(heightSpec);
				final int measuredHeight = view.getMeasuredHeight()
						* numSpan;
				if (measuredHeight <= heightSize) {
					heightSpec = View.MeasureSpec.makeMeasureSpec(measuredHeight,
							heightMode);
				}
			}
		}

		super.onMeasure(recycler, state, widthSpec, heightSpec);

		if (v() > 0
				&& spanCount == 0) {
			final int orien = this.i;
			if (cachedSpanSize <= 0) {
				final View view = recycler.b(0);
				if (view != null) {
					cachedSpanSize = orien == VERTICAL ? c(view)
							: d(view);
				}
			}
			if (cachedSpanSize > 0) {
				// For example, y = 1000 and cachedSpanSize = 300 give 3 spans. The result is never
				// below 1.
				final int defSpanCount = Math.max(1, (orien == VERTICAL ?
						y
						: z)
						/ cachedSpanSize);
				super.setSpanCount(defSpanCount);
			}
		}
	}

	@Override
	public final boolean onRequestChildFocus(RecyclerView parent,
			State state, View child,
			View focused) {
		// Refreshes the edge views before super handles the focus request.
		updateStartEdgeView();
		updateEndEdgeView();
		return super.onRequestChildFocus(parent, state, child, focused);
	}

	@Override
	public final boolean requestChildRectangleOnScreen(RecyclerView parent,
			View child, Rect rect, boolean immediate) {
		if (!smoothEdgeScroll) {
			// Without smooth scrolling, immediate is forced to true whatever the caller passed.
			return super.requestChildRectangleOnScreen(parent, child, rect, true);
		}
		final int parentLeft = r();
		final int parentTop = s();
		final int parentRight = y - t();
		final int parentBottom = z
				- u();

		int left = child.getLeft() + rect.left;
		int top = child.getTop() + rect.top;
		int right = left + rect.width();
		int bottom = top + rect.height();

		// Smooth scrolling stuff
		final int freeHeight = (int) ((parentBottom + parentTop) * scrollRatio);
		final int offScreenTop = freeHeight - (int) Math.ceil((bottom - top) * 0.5);
		final int freeWidth = (int) ((parentRight + parentLeft) * scrollRatio);
		final int offScreenLeft = freeWidth - (int) Math.ceil((right - left) * 0.5);

		int dx = Math.min(0, left - offScreenLeft);
		// Continuing the example, a child at top 300 gives dy = min(0, 300 - 450) = -150.
		int dy = Math.min(0, top - offScreenTop);

		final int offScreenBottom = freeHeight + (int) Math.ceil((bottom - top) * 0.5);
		final int offScreenRight = freeWidth + (int) Math.ceil((right - left) * 0.5);

		final int offsetDx = Math.max(0, right - offScreenRight);
		final int offsetDy = Math.max(0, bottom - offScreenBottom);

		// In RTL, a positive offsetDx wins, otherwise max(dx, right - parentRight). In LTR, a
		// nonzero dx wins, otherwise min(left - parentLeft, offsetDx).
		if (ViewCompat.getLayoutDirection(r) == ViewCompat.LAYOUT_DIRECTION_RTL) {
			dx = offsetDx == 0 ? Math.max(dx, right - parentRight) : offsetDx;
		} else {
			dx = dx == 0 ? Math.min(left - parentLeft, offsetDx) : dx;
		}

		// A child spanning 700 to 800 in the example gets dy 0, then offsetDy 250, so it scrolls
		// by min(700, 250) = 250.
		dy = dy == 0 ? Math.min(top - parentTop, offsetDy) : dy;

		if (dx != 0 || dy != 0) {
			parent.scrollBy(dx, dy);
			return true;
		}
		return false;
	}

	@Override
	public final int getExtraLayoutSpace(State state) {
		// Adds SizeUtils.minGridWidth to the space laid out beyond the visible area.
		return super.getExtraLayoutSpace(state) + SizeUtils.minGridWidth;
	}

	@Override
	public final void scrollToPosition(int position) {
		if (smoothEdgeScroll) {
			// Uses the same target point as requestChildRectangleOnScreen. For example, z = 1000
			// and ratio 0.5 give an offset of 500.
			int offset = (int) ((i == VERTICAL ? z : y) * scrollRatio);
			super.scrollToPositionWithOffset(position, offset);
		} else {
			super.scrollToPosition(position);
		}
	}

	@Override
	public final void onLayoutChildren(Recycler recycler, State state) {
		super.onLayoutChildren(recycler, state);

		// Non-negative markers focus that child index directly. An index outside 0 to q() - 1 is
		// ignored, and the marker is cleared either way.
		if (pendingFocusIndex != -1) {
			int f = -1;
			switch (pendingFocusIndex) {
				case -2: // First
					f = 0;
					break;
				case -3: // Last
					f = q() - 1;
					break;
				default:
					f = pendingFocusIndex;
			}

			if (f >= 0 && f < q()) {
				g(f).requestFocus();
			}
			pendingFocusIndex = -1;
		}

		// Refreshes the edge views after every layout.
		updateStartEdgeView();
		updateEndEdgeView();
	}

}
