package com.fenbemex.widgets.scroller;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.widgets.c.ScrollBarController;

/**
 * The scroll bar of a recycler list: a thumb on a track at the end edge that can be dragged to
 * move through the list, with a bubble that names the section being passed.
 */
public class FastScroller {

	/** An adapter that names the section an item belongs to, e.g. its first letter. */
	public interface ItemChangeListener {
		public String getSectionName(int position);
	}

	/** Space kept free of the bar at the top and at the bottom, under bars that overlap the list. */
	public int clipTop, clipBottom;
	/** A horizontal scroll view the list sits in: the bar stays at its visible end edge. */
	public View horizontalHost;

	private final RecyclerView list;
	private final ScrollBarController controller;
	private ScrollBarController.StateChangeListener stateListener;
	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint popupPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint popupTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final int thumbWidth = SizeUtils.size5;
	private final int touchWidth = SizeUtils.size10 * 3;
	private final int minThumbHeight = SizeUtils.size10 * 4;
	private final int popupSize = SizeUtils.size10 * 6;
	/** The thumb is being dragged. */
	public boolean dragging;
	private float grabOffset;
	private int lastPosition = -1;
	private boolean scrollReportPending;

	public FastScroller(RecyclerView list) {
		this.list = list;
		this.controller = new ScrollBarController(list);
		popupTextPaint.setTextAlign(Paint.Align.CENTER);
		popupTextPaint.setTextSize(popupSize / 2f);
		list.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (!dragging && dy != 0) {
					controller.show();
					controller.hideLater();
				}
			}
		});
	}

	public void setThumbColor(int color) {
		thumbPaint.setColor(color);
	}

	public void setTrackColor(int color) {
		trackPaint.setColor(color);
	}

	public void setPopupBgColor(int color) {
		popupPaint.setColor(color);
	}

	public void setPopupTextColor(int color) {
		popupTextPaint.setColor(color);
	}

	public void setAutoHideDelay(int delay) {
		controller.setAutoHideDelay(delay);
	}

	public void setAutoHideEnabled(boolean enabled) {
		controller.setAutoHideEnabled(enabled);
	}

	public void setStateChangeListener(ScrollBarController.StateChangeListener listener) {
		this.stateListener = listener;
	}

	private int range() {
		return list.computeVerticalScrollRange() - list.computeVerticalScrollExtent();
	}

	private int trackTop() {
		return clipTop;
	}

	private int trackHeight() {
		return list.getHeight() - clipTop - clipBottom;
	}

	private int thumbHeight() {
		int range = list.computeVerticalScrollRange();
		int h = range > 0 ? (int) ((long) trackHeight() * list.computeVerticalScrollExtent() / range) : 0;
		return Math.min(trackHeight(), Math.max(minThumbHeight, h));
	}

	private int thumbTop() {
		int range = range();
		if (range <= 0) {
			return trackTop();
		}
		float fraction = Math.min(1f, Math.max(0f, list.computeVerticalScrollOffset() / (float) range));
		return trackTop() + (int) ((trackHeight() - thumbHeight()) * fraction);
	}

	/** The x of the bar's outer edge. */
	private int edge() {
		boolean left = ResourceHelper.isRtl;
		if (horizontalHost != null) {
			int start = horizontalHost.getScrollX() - list.getLeft();
			return left ? start : start + horizontalHost.getWidth();
		}
		return left ? 0 : list.getWidth();
	}

	private boolean onThumb(float x, float y) {
		int edge = edge();
		boolean inX = ResourceHelper.isRtl ? x >= edge && x <= edge + touchWidth : x <= edge && x >= edge - touchWidth;
		int top = thumbTop();
		return inX && y >= top - thumbWidth && y <= top + thumbHeight() + thumbWidth;
	}

	public void draw(Canvas canvas) {
		if (range() <= 0 || trackHeight() <= 0 || (!dragging && !controller.isVisible())) {
			return;
		}
		int edge = edge();
		float outer = edge, inner = ResourceHelper.isRtl ? edge + thumbWidth : edge - thumbWidth;
		float l = Math.min(outer, inner), r = Math.max(outer, inner);
		rect.set(l + thumbWidth / 4f, trackTop(), r - thumbWidth / 4f, trackTop() + trackHeight());
		canvas.drawRect(rect, trackPaint);
		int top = thumbTop();
		rect.set(l, top, r, top + thumbHeight());
		canvas.drawRoundRect(rect, thumbWidth / 2f, thumbWidth / 2f, thumbPaint);
		if (dragging) {
			drawPopup(canvas, l, r, top);
		}
	}

	/** The bubble beside the thumb with the name of the first shown item's section. */
	private void drawPopup(Canvas canvas, float l, float r, int thumbTop) {
		String name = sectionName();
		if (TextUtils.isEmpty(name)) {
			return;
		}
		float width = Math.max(popupSize, popupTextPaint.measureText(name) + popupSize / 2f);
		float gap = SizeUtils.size10;
		float left = ResourceHelper.isRtl ? r + gap : l - gap - width;
		float top = Math.max(trackTop(), thumbTop + thumbHeight() / 2f - popupSize / 2f);
		rect.set(left, top, left + width, top + popupSize);
		canvas.drawRoundRect(rect, popupSize / 2f, popupSize / 2f, popupPaint);
		Paint.FontMetrics fm = popupTextPaint.getFontMetrics();
		canvas.drawText(name, rect.centerX(), rect.centerY() - (fm.ascent + fm.descent) / 2, popupTextPaint);
	}

	private String sectionName() {
		if (!(list.getAdapter() instanceof ItemChangeListener) || list.getChildCount() == 0) {
			return null;
		}
		int position = RecyclerView.e(list.getChildAt(0));
		return position < 0 ? null : ((ItemChangeListener) list.getAdapter()).getSectionName(position);
	}

	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && controller.isVisible() && range() > 0
				&& onThumb(ev.getX(), ev.getY())) {
			dragging = true;
			grabOffset = ev.getY() - thumbTop();
			lastPosition = -1;
			controller.show();
			list.stopScroll();
			if (list.getParent() != null) {
				list.getParent().requestDisallowInterceptTouchEvent(true);
			}
			list.invalidate();
			return true;
		}
		return dragging;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) {
			return ev.getActionMasked() == MotionEvent.ACTION_DOWN && onInterceptTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			moveTo(ev.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			controller.hideLater();
			list.invalidate();
			if (stateListener != null) {
				stateListener.onStopped();
			}
			break;
		}
		return true;
	}

	/**
	 * Moves the list to the item whose place on the track the thumb's top has reached.
	 */
	private void moveTo(float y) {
		int count = list.getAdapter() != null ? list.getAdapter().b() : 0;
		int free = trackHeight() - thumbHeight();
		if (count <= 0 || free <= 0) {
			return;
		}
		float fraction = Math.min(1f, Math.max(0f, (y - grabOffset - trackTop()) / free));
		int position = Math.round(fraction * (count - 1));
		if (position == lastPosition) {
			return;
		}
		final int before = list.computeVerticalScrollOffset();
		lastPosition = position;
		list.scrollToPosition(position);
		list.invalidate();
		if (stateListener != null && !scrollReportPending) {
			scrollReportPending = true;
			list.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					list.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					scrollReportPending = false;
					if (stateListener != null) {
						stateListener.onScrolled(list.computeVerticalScrollOffset() - before);
					}
				}
			});
		}
	}
}
