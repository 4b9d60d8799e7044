/*
 * Extends ListView with a custom fast-scroll thumb, a transparent themed look and optional
 * wrap-content sizing. The constructor creates a FastScroller3 through setFastScrollEnabled. The
 * list then feeds it scroll positions from scrollListener, its size from onSizeChanged and touches
 * from onInterceptTouchEvent and onTouchEvent, and has it paint thumbs after the list in draw. A
 * drag moves the controller's dragState to 3 once it passes the touch slop, and back to 2 on
 * release. initThumb and setScrollState assume fast scrolling is enabled, while the other entry
 * points skip a null controller.
 */
package com.fenbemex.widgets;

import app.util.AndroidVersion;
import app.util.PathUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

public class MiListView extends ListView {
	protected FastScroller3 fastScroller;
	public boolean wrapContent;

	private int scrollState;

	public MiListView(final Context context) {
		this(context, null);
	}

	public MiListView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MiListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Creates the thumb controller and hides the platform scroll bar, so fastScroller is set
		// for the rest of the widget's life unless fast scrolling is later disabled.
		setFastScrollEnabled(true);
		setDrawSelectorOnTop(false);
		setScrollingCacheEnabled(false);
		setAnimationCacheEnabled(false);

		setCacheColorHint(0);
		setPadding(0, 0, 0, 0);
		setSelector(android.R.color.transparent);
		setFadingEdgeLength(0);
		setTranscriptMode(TRANSCRIPT_MODE_DISABLED);
		setBackgroundColor(Color.TRANSPARENT);
		setDivider(Theme.getDrawable(R.drawable.popup_list_divider, true));
		setOverScrollMode(View.OVER_SCROLL_ALWAYS);

		// Registered on super directly, and setScrollState also calls this handler, so platform
		// and thumb-drag state changes both update scrollState.
		super.setOnScrollListener(scrollListener);
	}

	public final void initThumb() {
		fastScroller.init(getContext(), Theme.getDrawable(R.drawable.scroll_thumb_list, false));
	}

	public final OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (fastScroller != null) {
				fastScroller.onScrollUpdate(firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}

		@Override
		public final void onScrollStateChanged(final AbsListView view, final int s) {
			// Accepts every new state except SCROLL_STATE_FLING (2) arriving while idle; for
			// example idle then 2 leaves scrollState idle, while touch-scroll then 2 records 2.
			if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE || s != 2) {
				scrollState = s;
			}
		}
	};

	/**
	 * Returns early when the controller already holds this state, so repeated calls from the drag
	 * code send one notification.
	 */
	public final void setScrollState(final int state) {
		if ( state == fastScroller.state ) {
			return;
		}

		if (scrollListener != null ) {
			fastScroller.state = state;

			scrollListener.onScrollStateChanged(this, state);
		}
	}

	public void draw(Canvas canvas) {
		super.draw(canvas);

        if (fastScroller != null) {
			int scrollY = getScrollY();
			// The canvas arrives offset by the view's own scroll; translating by scrollY cancels
			// that so thumbs keep their on-screen place, and restoreToCount undoes the shift.
			if ( scrollY != 0) {
				int padding = canvas.save();

				canvas.translate(0, scrollY);

            	fastScroller.drawThumbs(canvas);

				canvas.restoreToCount(padding);
			}
			else {
            	fastScroller.drawThumbs(canvas);
			}
        }
	}

	/**
	 * Only primes the controller: a down on the thumb while dragState is positive records touchY
	 * and begins a drag, and up or cancel ends it; whether to intercept is still left to ListView.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (fastScroller != null) {
			FastScroller3 thumbController = fastScroller;

			final int action = ev.getAction();

			switch (action) {
				case MotionEvent.ACTION_DOWN:
				if (thumbController.dragState > 0 && thumbController.hitTest(ev.getX(), ev.getY())) {
					thumbController.touchY = ev.getY();

					thumbController.beginDrag();
				}
				break;

				case MotionEvent.ACTION_UP:

				case MotionEvent.ACTION_CANCEL:
				thumbController.endDrag();
				break;
			}
		}

		if (super.onInterceptTouchEvent(ev)) {
			return true;
		}

		return false;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// ListView's measurement is computed first and then overwritten when wrapContent is set.
		if (!wrapContent) {
			return;
		}

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width = 0;
		int height = 0;

		final int count = getAdapter() == null ? 0 : Math.min(5, getAdapter().getCount());

		if (count > 0 && (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY)) {
			View child = null;

			for (int i = 0; i < count; i++) {
				final View oldChild = getChildAt(i);
				child = getAdapter().getView(i, oldChild, this);
				// A row with no child yet is added with addViewInLayout so it can be measured
				// without requesting another layout; params default to WRAP_CONTENT.
				if (oldChild == null) {
					ViewGroup.LayoutParams params = child.getLayoutParams();
					if (params == null) {
						params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						child.setLayoutParams(params);
					}
					addViewInLayout(child, i, params);
				}

				if (child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
					measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
				} else {
					measureChild(child, widthMeasureSpec, heightMeasureSpec);
				}

				width = Math.max(width, child.getMeasuredWidth());
				height += child.getMeasuredHeight();
			}

			// Items past the first five are assumed as tall as the last one measured, plus a
			// divider between each pair; 12 items at 40 px with a 1 px divider give 200 + 7 * 40 +
			// 11 * 1 = 491 before padding.
			height += (getAdapter().getCount() - count) * child.getMeasuredHeight();
			height += (getAdapter().getCount() - 1) * getDividerHeight();
		}

		// EXACTLY takes the spec size; otherwise padding is added and AT_MOST caps the result.
		if (widthMode != MeasureSpec.EXACTLY) {
			width += getPaddingLeft() + getPaddingRight();
			if (widthMode == MeasureSpec.AT_MOST) {
				width = Math.min(widthSize, width);
			}
		} else {
			width = widthSize;
		}

		if (heightMode != MeasureSpec.EXACTLY) {
			height += getPaddingTop() + getPaddingBottom();
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(heightSize, height);
			}
		} else {
			height = heightSize;
		}

		super.setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (fastScroller != null) {
			fastScroller.setSize(w, h);
        }
    }

	public boolean onTouchEvent(MotionEvent ev) {
		if (fastScroller != null) {
			FastScroller3 thumbController = fastScroller;

            boolean intercepted = false;

            // Thumb handling runs only while dragState is non-zero; unless it sets intercepted,
            // ListView still gets the event.
            if (thumbController.dragState != 0) {
                final int action = ev.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    if (thumbController.hitTest(ev.getX(), ev.getY())) {
                    	thumbController.touchY = ev.getY();

						thumbController.beginDrag();
                    }
                    break;

                    case MotionEvent.ACTION_MOVE:
                    // A pressed thumb becomes a drag once the finger moves past touchSlop from
                    // touchY: state 3, parent interception blocked, and the list reported as
                    // touch-scrolling.
                    if (thumbController.thumbPressed && Math.abs(ev.getY() - thumbController.touchY) > thumbController.touchSlop) {
                    	thumbController.setState(3);

                        if (thumbController.thumb == null && thumbController.view != null) {
                        	thumbController.createThumb();
                        }

                        if (thumbController.view != null) {
                        	thumbController.view.requestDisallowInterceptTouchEvent(true);

                            if (thumbController.view instanceof ListView) {
								((MiListView) thumbController.view).setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                            }
                        }

						thumbController.showThumb();

						thumbController.endDrag();
                    }

                    if (thumbController.dragState == 3) {
                        intercepted = thumbController.seekTo((int) ev.getY(), thumbController.smooth);
                    }
                    break;

                    case MotionEvent.ACTION_UP:
                    // A press released before crossing the slop acts as a tap: scrolling stops and
                    // the list seeks to the tapped Y with smooth set.
                    if (thumbController.thumbPressed) {
                    	thumbController.stopScroll();

                        thumbController.seekTo((int) ev.getY(), true);

						thumbController.endDrag();
                    }

                    // Ending a drag restores interception and idle state, then reschedules
                    // hideTask one second out unless keepVisible is set; removing it first keeps
                    // only one pending hide.
                    if (thumbController.dragState == 3) {
                        if (thumbController.view != null) {
                        	thumbController.view.requestDisallowInterceptTouchEvent(false);

                            if (thumbController.view instanceof ListView) {
								((MiListView) thumbController.view).setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                            }
                        }

						thumbController.setState(2);

						Handler handler = thumbController.handler;
						handler.removeCallbacks(thumbController.hideTask);
                        if (!thumbController.keepVisible) {
                            handler.postDelayed(thumbController.hideTask, 1000L);
                        }

						thumbController.view.invalidate();

                        intercepted = true;
                    }
                    break;

                    case MotionEvent.ACTION_CANCEL:
					thumbController.endDrag();
					break;
                }
            }

            if (intercepted) {
                return true;
            }
        }

        if (!super.onTouchEvent(ev)) {
            return false;
        }

        return true;
	}

	/**
	 * Skips the base implementation, so the list's own scroll offset never moves into over-scroll.
	 */
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		return false;
	}

	@Override
	public void setDivider(Drawable divider) {
		super.setDivider(divider);
		if ( divider != null ){
			setDividerHeight(divider.getIntrinsicHeight());
		}
	}

	/**
	 * Overrides ListView's own fast scroller; enabling twice does nothing, and disabling sets
	 * state 0 before dropping the controller and restoring the platform scroll bar.
	 */
	public void setFastScrollEnabled(final boolean isEnabled) {
		if (isEnabled) {
			if (fastScroller == null) {
				fastScroller = new FastScroller3(this);
				setVerticalScrollBarEnabled(false);
				initThumb();
			}
		} else if (fastScroller != null) {
			fastScroller.setState(0);
			fastScroller = null;
			setVerticalScrollBarEnabled(true);
		}
	}
	@Override
	public void setOverScrollMode(int mode) {
		// The mode is applied only on SDK 9 and above, but the edge glow is tinted on every call.
		if (AndroidVersion.getSdkInt() >= 9) {
			super.setOverScrollMode(mode);
		}

		PathUtils.setEdgeGlowColor(this, Theme.getColorOrBlack("HIGHLIGHT_POPUP_LIST_ITEM"));
	}

	public void setScrollbarPosition(int position) {
		if (fastScroller != null) {
			fastScroller.setPosition(position);
		}
	}
}
