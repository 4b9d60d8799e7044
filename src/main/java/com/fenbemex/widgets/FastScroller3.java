package com.fenbemex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import com.fenbemex.resources.ResourceHelper;

/**
 * The fast-scroll thumb of a MiListView: it shows while the list scrolls, hides a second after,
 * and while dragged moves the list to the matching place. MiListView routes the touches.
 */
final class FastScroller3 {

	static final int STATE_NONE = 0;
	static final int STATE_VISIBLE = 2;
	static final int STATE_DRAGGING = 3;

	final AbsListView view;
	final Handler handler = new Handler(Looper.getMainLooper());
	/** The list's scroll state, as last reported to its scroll listener. */
	int state;
	/** STATE_NONE hidden, STATE_VISIBLE shown, STATE_DRAGGING dragged. */
	int dragState = STATE_NONE;
	float touchY;
	/** A touch went down on the thumb and may become a drag. */
	boolean thumbPressed;
	int touchSlop;
	Drawable thumb;
	/** Drags move the list smoothly instead of jumping to the row. */
	boolean smooth;
	/** The thumb stays shown when the list is idle. */
	boolean keepVisible;

	final Runnable hideTask = new Runnable() {
		@Override
		public void run() {
			if (dragState == STATE_VISIBLE) {
				setState(STATE_NONE);
			}
		}
	};

	private Drawable thumbSource;
	private int width, height;
	private int thumbWidth, thumbHeight;
	private int thumbY;
	private int position = View.SCROLLBAR_POSITION_DEFAULT;
	private int firstVisible, visibleCount, totalCount;

	FastScroller3(AbsListView view) {
		this.view = view;
	}

	void init(Context context, Drawable thumbDrawable) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		thumbSource = thumbDrawable;
		createThumb();
	}

	void createThumb() {
		thumb = thumbSource;
		if (thumb == null) {
			thumbWidth = thumbHeight = 0;
			return;
		}
		thumbWidth = thumb.getIntrinsicWidth();
		thumbHeight = thumb.getIntrinsicHeight();
		// A drawable without its own size gets a narrow bar of an eighth of the list.
		if (thumbWidth <= 0) {
			thumbWidth = Math.max(1, ViewConfiguration.get(view.getContext()).getScaledScrollBarSize());
		}
		if (thumbHeight <= 0) {
			thumbHeight = Math.max(thumbWidth, height / 8);
		}
	}

	void setSize(int w, int h) {
		width = w;
		height = h;
		if (thumbSource != null && thumbSource.getIntrinsicHeight() <= 0) {
			createThumb();
		}
		updateThumbY();
	}

	/**
	 * View.SCROLLBAR_POSITION_LEFT puts the thumb on the left, RIGHT on the right, DEFAULT on the
	 * end side of the language.
	 */
	void setPosition(int position) {
		this.position = position;
		view.invalidate();
	}

	void setState(int newState) {
		dragState = newState;
		handler.removeCallbacks(hideTask);
		if (newState == STATE_VISIBLE && !keepVisible) {
			handler.postDelayed(hideTask, 1000L);
		}
		view.invalidate();
	}

	void showThumb() {
		if (dragState == STATE_NONE) {
			setState(STATE_VISIBLE);
		} else {
			handler.removeCallbacks(hideTask);
			view.invalidate();
		}
	}

	void beginDrag() {
		thumbPressed = true;
	}

	void endDrag() {
		thumbPressed = false;
	}

	void stopScroll() {
		// A zero scroll ends a fling that is still running.
		view.smoothScrollBy(0, 0);
	}

	private boolean onLeft() {
		return position == View.SCROLLBAR_POSITION_LEFT
				|| (position == View.SCROLLBAR_POSITION_DEFAULT && ResourceHelper.isRtl);
	}

	private int thumbLeft() {
		return onLeft() ? 0 : width - thumbWidth;
	}

	boolean hitTest(float x, float y) {
		if (thumb == null || dragState == STATE_NONE) {
			return false;
		}
		int left = thumbLeft();
		// The touch area is at least three thumbs wide, so a narrow thumb is easy to catch.
		int slack = thumbWidth;
		return x >= left - slack && x <= left + thumbWidth + slack && y >= thumbY && y <= thumbY + thumbHeight;
	}

	private boolean canScroll() {
		return totalCount > 0 && visibleCount > 0 && totalCount > visibleCount;
	}

	private void updateThumbY() {
		if (!canScroll() || height <= thumbHeight) {
			thumbY = 0;
			return;
		}
		float fraction = firstVisible;
		View first = view.getChildAt(0);
		if (first != null && first.getHeight() > 0) {
			fraction += -first.getTop() / (float) first.getHeight();
		}
		float range = totalCount - visibleCount;
		thumbY = (int) ((height - thumbHeight) * Math.min(1f, Math.max(0f, fraction / range)));
	}

	void onScrollUpdate(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		firstVisible = firstVisibleItem;
		visibleCount = visibleItemCount;
		totalCount = totalItemCount;
		if (dragState == STATE_DRAGGING) {
			return;
		}
		int oldY = thumbY;
		updateThumbY();
		// Only a scroll that moves the thumb shows it; a list that fits shows none.
		if (canScroll() && thumbY != oldY) {
			setState(STATE_VISIBLE);
		}
	}

	/**
	 * Moves the thumb to y and the list to the matching row. exact puts the row's top where the
	 * thumb's place says; otherwise the row is shown from its top, scrolled to smoothly when smooth
	 * is set.
	 */
	boolean seekTo(int y, boolean exact) {
		if (!canScroll() || height <= thumbHeight) {
			return false;
		}
		thumbY = Math.max(0, Math.min(height - thumbHeight, y - thumbHeight / 2));
		float fraction = thumbY / (float) (height - thumbHeight) * (totalCount - visibleCount);
		int row = Math.min(totalCount - 1, (int) fraction);
		if (exact) {
			View first = view.getChildAt(0);
			int rowHeight = first != null ? first.getHeight() : 0;
			view.setSelectionFromTop(row, -(int) ((fraction - row) * rowHeight));
		} else if (smooth) {
			view.smoothScrollToPosition(row);
		} else {
			view.setSelection(row);
		}
		view.invalidate();
		return true;
	}

	void drawThumbs(Canvas canvas) {
		if (thumb == null || dragState == STATE_NONE || !canScroll()) {
			return;
		}
		int left = thumbLeft();
		thumb.setBounds(left, thumbY, left + thumbWidth, thumbY + thumbHeight);
		thumb.setState(dragState == STATE_DRAGGING ? new int[] { android.R.attr.state_pressed } : new int[0]);
		thumb.draw(canvas);
	}
}
