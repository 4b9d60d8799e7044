/*
 * Draggable thumb that moves along a ScrollHost, vertically by default, and reports its position
 * back to the host as a fraction. Touches pass to the base class until setupLayout supplies the
 * host. setScroll positions and shows the thumb from outside, a press cancels any pending hide,
 * and release schedules ScrollHideTask after one second.
 */
package com.fenbemex.widgets.reader;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.fenbemex.resources.SizeUtils;

public final class FastScrollBar extends RelativeLayout {

	public interface ScrollHost {

		public abstract int getHeight();

		public abstract int getWidth();

		public abstract void setPositionOffset(float position);
	}

	/**
	 * Thumb length of 55 dp in pixels, subtracted from the host length so the thumb stays inside
	 * it.
	 */
	public static final int thumbSize = SizeUtils.dpToPx(55.0F);

	/**
	 * Derived in setPosition from the thumb's coordinate and rescaled from host length to this
	 * view's length; it is added to the next requested position.
	 */
	private float scrollOffset;
	private ScrollHost host;
	public boolean dragging;
	private boolean vertical;
	private Handler handler;
	private Runnable hideTask;
	/**
	 * Distance between the finger and the thumb's coordinate at touch-down, so the thumb does not
	 * jump when a drag starts.
	 */
	private float touchOffset;

	public FastScrollBar(final Context context) {
		super(context, null, 0);
		this.scrollOffset = 0.0F;
		this.vertical = true;
		this.handler = new Handler();
		this.hideTask = new ScrollHideTask(this);
	}

	private void setPosition(final float position) {
		if (Float.isInfinite(position) || Float.isNaN(position)) {
			return;
		}
		float length;
		if (vertical) {
			length = host.getHeight();
		} else {
			length = host.getWidth();
		}

		// Clamped to [0, host length - thumbSize]. With a host height of 1000 and a thumbSize of
		// 165, a request of 900 becomes 835.
		float pos = position - this.scrollOffset;
		if (pos < 0.0F) {
			pos = 0.0F;
		} else if (pos > length - thumbSize) {
			pos = length - thumbSize;
		}
		if (vertical) {
			setTranslationY(pos);
		} else {
			setTranslationX(pos);
		}
		float scr;
		float pageLength;
		float thumbLength;
		if (vertical) {
			pageLength = this.getHeight();
			thumbLength = this.host.getHeight();
			scr = getY();
		} else {
			pageLength = this.getWidth();
			thumbLength = this.host.getWidth();
			scr = getX();
		}
		// The variable named thumbLength holds the host length: the sum of the coordinate and the
		// old offset is divided by it and multiplied by this view's length.
		this.scrollOffset = (scr + this.scrollOffset) / thumbLength * pageLength;

		invalidate();
	}

	public final void hideLater() {
		handler.postDelayed(hideTask, 1000L);
	}

	@Override
	public final boolean onTouchEvent(final MotionEvent ev) {
		if (host == null) {
			return super.onTouchEvent(ev);
		}
		float scr;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_1_DOWN:
			dragging = true;
			handler.removeCallbacks(hideTask);
			if (vertical) {
				scr = ev.getRawY();
				this.touchOffset = (scr - getY());
			} else {
				scr = ev.getRawX();
				this.touchOffset = (scr - getX());
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			hideLater();
			// Release consumes the event without moving the thumb.
			return true;
		case MotionEvent.ACTION_MOVE:
			break;
		default:
			return super.onTouchEvent(ev);
		}
		// Down and move both reach this point. The thumb follows the raw finger coordinate, and
		// the host gets scrollOffset divided by this view's length.
		if (vertical) {
			setPosition(ev.getRawY() - touchOffset + scrollOffset);
			host.setPositionOffset(scrollOffset / getHeight());
		} else {
			setPosition(ev.getRawX() - touchOffset + scrollOffset);
			host.setPositionOffset(scrollOffset / getWidth());
		}
		return true;
	}

	/**
	 * scroll is a fraction of the host length, so 0.5 with a host height of 800 requests position
	 * 400. This only cancels a pending hide; callers use hideLater to schedule one.
	 */
	public final void setScroll(final float scroll) {
		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
		} else {
			handler.removeCallbacks(hideTask);
		}
		if (host != null) {
			final float visibleLength = (vertical ? host.getHeight() : host.getWidth());
			setPosition(visibleLength * scroll);
		}
	}

	public final void setupLayout(final ScrollHost listener) {
		this.host = listener;
	}
}
