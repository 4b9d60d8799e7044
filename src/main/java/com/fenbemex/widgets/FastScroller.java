/*
 * Draws and drives draggable fast-scroll thumbs for a vertical scroll view and an optional nested
 * horizontal scroll view. Scrolling calls updateScrollThumbs, which measures the content once,
 * positions the thumbs and schedules a fade. The view's drawing calls drawThumbs. Touches go
 * through startThumbDrag and handleThumbTouch, which turn a thumb drag back into a scroll
 * position. The state field is shared by all these paths and by FadeRunnable on the app handler.
 * setThumbs must be called before thumbs are positioned or drawn, because their sizes come from
 * its drawables.
 */
package com.fenbemex.widgets;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.fenbemex.AppImpl;

public final class FastScroller {
	
	MiScrollView scrollView;
	public boolean hasVerticalScroll;
	public boolean hasHorizontalScroll;
	HorizontalScrollView hScrollView;
	private Drawable verticalThumb;
	/**
	 * Intrinsic width and height of the vertical thumb drawable; null until setThumbs runs.
	 */
	private Point verticalThumbSize;
	private Drawable horizontalThumb;
	private Point horizontalThumbSize;
	/**
	 * Thumb offset inside the view, without the scroll offset; drawing and invalidation add
	 * getScrollY to it.
	 */
	private int verticalThumbPos;
	private int horizontalThumbPos;
	private final Handler handler = AppImpl.getHandler();
	private final FadeRunnable fadeTask = new FadeRunnable();
	/**
	 * One of the STATE_ constants. STATE_NONE hides the thumbs and makes handleThumbTouch ignore
	 * every event.
	 */
	int state = STATE_NONE;
	private boolean syncScroll = true;
	/**
	 * Cached content size. A value of -1 means unknown, so the next updateScrollThumbs measures
	 * the child again.
	 */
	private int contentHeight = -1;
	private int contentWidth = -1;
	
	static final int STATE_NONE = 0;
	static final int STATE_VISIBLE = 2;
	static final int STATE_DRAG_V = 3;
	static final int STATE_DRAG_H = 4;
	static final int STATE_FADE_OUT = 5;
	
	
	public FastScroller(MiScrollView scrollView0) {
		scrollView = scrollView0;
	}
	
	
    /**
     * Hit test against the vertical thumb's strip along the right edge, using view-local touch
     * coordinates. It is false before setThumbs.
     */
    private boolean isOverVerticalThumb(float x, float y) {
		return scrollView != null && verticalThumbSize != null && x > scrollView.getWidth() - verticalThumbSize.x && y > verticalThumbPos && y < verticalThumbPos + verticalThumbSize.y;
	}
    
	
	/**
	 * Sends a synthetic cancel through handleThumbTouch before a drag starts, then recycles the
	 * obtained event.
	 */
	private void cancelTouch() {
		MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
		if (cancelEvent != null) {
			handleThumbTouch(cancelEvent);
			cancelEvent.recycle();
		}
	}


	/**
	 * Invalidates only the rectangles the thumbs cover, shifted by the vertical scroll, so each
	 * fade step repaints just those areas. It needs verticalThumbSize, and also
	 * horizontalThumbSize when a horizontal view is attached.
	 */
	private void invalidateThumbs(int scrollViewWidth, int scrollViewHeight) {
		scrollView.invalidate(scrollViewWidth - verticalThumbSize.x, scrollView.getScrollY() + verticalThumbPos, scrollViewWidth,
		        scrollView.getScrollY() + verticalThumbPos + verticalThumbSize.y);
		if (hScrollView != null) {
			hScrollView.invalidate(horizontalThumbPos, scrollView.getScrollY() + scrollViewHeight - horizontalThumbSize.y,
			        horizontalThumbPos + horizontalThumbSize.x, scrollView.getScrollY() + scrollViewHeight);
		}
	}
	
	
	private boolean isOverHorizontalThumb(float x, float y) {
		return scrollView != null && horizontalThumbSize != null && y > scrollView.getHeight() - horizontalThumbSize.y && x > horizontalThumbPos && x < horizontalThumbPos + horizontalThumbSize.x;
	}
	
	
	/**
	 * Forces the content to be measured again on the next updateScrollThumbs; a drag end calls
	 * this.
	 */
	protected final void resetContentSize() {
		contentWidth = -1;
		contentHeight = -1;
	}
	
	
	/**
	 * Entering STATE_NONE or a drag state cancels any pending fade. STATE_NONE also repaints both
	 * views so the thumbs vanish. Fade-out repaints only the thumb areas and returns early.
	 */
	protected final void setState(int newState) {
		switch(newState) {
		case STATE_NONE: {
			handler.removeCallbacks(fadeTask);
			scrollView.invalidate();
			if (hScrollView != null)
				hScrollView.invalidate();
			break;
		}
		case STATE_FADE_OUT: {
			int scrollViewWidth = scrollView.getWidth();
			int scrollViewHeight = scrollView.getHeight();
			state = newState;
			invalidateThumbs(scrollViewWidth, scrollViewHeight);
			return;
		}
		case STATE_VISIBLE:  {
			if (state == newState) {
			}
			break;
		}
		case STATE_DRAG_H: case STATE_DRAG_V: {
			handler.removeCallbacks(fadeTask);
			break;
		}
		}
		state = newState;
    }
	
	
    /**
     * Maps the scroll offsets onto the free part of each track. Outside a drag, this also shows
     * the thumbs and restarts the fade timer.
     */
    protected final void updateScrollThumbs(int scrollX, int scrollY) {
    	int scrollViewHeight = scrollView.getHeight() - (scrollView.getPaddingTop() + scrollView.getPaddingBottom());
    	int scrollViewWidth = scrollView.getWidth() - (scrollView.getPaddingLeft() + scrollView.getPaddingRight());
    	if (contentHeight < 0 || contentWidth < 0) {
    		// Content is measured from the horizontal view's first child when there is one,
    		// otherwise from the scroll view's first child; that child must exist.
    		final View child = hScrollView != null ? hScrollView.getChildAt(0):scrollView.getChildAt(0);
    		contentHeight = child.getHeight() - scrollView.getPaddingTop();
    		contentWidth = child.getWidth() - scrollView.getPaddingLeft();
    		hasVerticalScroll = contentHeight > scrollView.getHeight();
    		hasHorizontalScroll = hScrollView != null && contentWidth > hScrollView.getWidth(); 
    	}

    	// When the content fits in both directions, no thumb is needed, so any visible one is
    	// hidden.
    	if (!(scrollViewHeight < contentHeight || scrollViewWidth < contentWidth)) {
    		if (state != STATE_NONE) {
    			setState(STATE_NONE);
    		}
    	} else {

    		if (state != STATE_DRAG_V && scrollViewHeight < contentHeight) {
    			// A thumb being dragged keeps its drag position. Example: scrollY 300, visible
    			// height 1000, content 4000 and thumb 100 give 300*900/3000 = 90, plus the bottom
    			// padding.
    			verticalThumbPos = (int)((float)(scrollY * (scrollViewHeight - verticalThumbSize.y)) / (contentHeight - scrollViewHeight)) + scrollView.getPaddingBottom();
    		}
    		if (state != STATE_DRAG_H && hScrollView != null && scrollViewWidth < contentWidth) {
    			horizontalThumbPos = (int)((float)(scrollX * (scrollViewWidth - horizontalThumbSize.x)) / (contentWidth - scrollViewWidth)) + scrollView.getPaddingRight();
    		}
    		
    		syncScroll = true;
    		if (state == STATE_DRAG_V || state == STATE_DRAG_H) {
    		} else {
    			// Each scroll restarts the 1500 ms delay, so the fade begins 1.5 seconds after the
    			// last scroll.
    			setState(STATE_VISIBLE);
    			handler.removeCallbacks(fadeTask);
    			handler.postDelayed(fadeTask, 1500L);
    		}
    	}
    }
	
	
	// Starts the fade-out after the delay and drives it until the thumbs are hidden.
	final class FadeRunnable implements Runnable {
		/**
		 * Length of the fade and its start time in uptime milliseconds; set when the fade begins.
		 */
		long duration;
		long startTime;
		
		
		/**
		 * Alpha falls linearly from 200 to 0 over the fade and is 200 in every other state. For
		 * example, 100 ms into a 250 ms fade gives 200 - 100*200/250 = 120.
		 */
		protected final int getAlpha() {
			if (state == STATE_FADE_OUT) {
				long now = SystemClock.uptimeMillis();
				if (now > startTime + duration) {
					return 0;
				} else {
					return (int)((200L - (now - startTime) * 200L / duration));
				}
			} else 
				return 200;
		}

		@Override
		public final void run() {
			// The first run, after the delay, starts a 250 ms fade. Later runs repaint until the
			// alpha reaches 0, and then hide the thumbs.
			if (state != STATE_FADE_OUT) {
				duration = 250L;
				startTime = SystemClock.uptimeMillis();
				setState(STATE_FADE_OUT);
			} else if (getAlpha() > 0) 
				scrollView.invalidate();
			else 
				setState(STATE_NONE);
		}
	}
	
	
	/**
	 * Called while the scroll view draws. The canvas is in scrolled coordinates, so getScrollY is
	 * added to each thumb's bounds.
	 */
	protected final void drawThumbs(Canvas canvas) {
		if (state == STATE_NONE) {
			return;
		}
		
		int scrollViewWidth = scrollView.getWidth() - scrollView.getPaddingRight();
		int scrollViewHeight = scrollView.getHeight() - scrollView.getPaddingBottom();
		int alphaValue = -1;
		if (state == STATE_FADE_OUT) {
			alphaValue = fadeTask.getAlpha();
			// During a fade, the alpha is left at its last value until getAlpha drops under 100,
			// then doubled. The thumbs therefore stay at 200 for the first half and then fade from
			// just under 200 to 0. For example, 60 gives 120.
			if (alphaValue < 100) {
				verticalThumb.setAlpha(2 * alphaValue);
				if (horizontalThumb != null)
					horizontalThumb.setAlpha(2 * alphaValue);
			}
		} else {
			verticalThumb.setAlpha(200);
			if (horizontalThumb != null)
				horizontalThumb.setAlpha(200);
		}
			
		// Thumbs are drawn only on axes whose measured content exceeds the view.
		if (hasVerticalScroll) {
			verticalThumb.setBounds(scrollViewWidth - verticalThumbSize.x, scrollView.getScrollY() + verticalThumbPos, scrollViewWidth, scrollView.getScrollY() + verticalThumbPos + verticalThumbSize.y);
			verticalThumb.draw(canvas);
		}
		
		if (horizontalThumb != null && hasHorizontalScroll) {
			horizontalThumb.setBounds(horizontalThumbPos, scrollView.getScrollY() + scrollViewHeight - horizontalThumbSize.y,
			        horizontalThumbPos + horizontalThumbSize.x, scrollView.getScrollY() + scrollViewHeight);
			horizontalThumb.draw(canvas);
		}
		
		// At alpha 0 the thumbs are hidden; otherwise their areas are invalidated so the next
		// frame continues the fade.
		if (state == STATE_FADE_OUT) {
			if (alphaValue == 0) {
				setState(STATE_NONE);
				return;
			}
			invalidateThumbs(scrollViewWidth, scrollViewHeight);
		}
    }


	/**
	 * The horizontal thumb is optional, and a null one leaves its size null too. The vertical
	 * thumb must not be null.
	 */
	public final void setThumbs(Drawable verticalThumb, Drawable horizontalThumb) {
	    this.verticalThumb = verticalThumb;
		verticalThumbSize = new Point(this.verticalThumb.getIntrinsicWidth(), this.verticalThumb.getIntrinsicHeight());
	    this.horizontalThumb = horizontalThumb;
		horizontalThumbSize = this.horizontalThumb != null ? new Point(this.horizontalThumb.getIntrinsicWidth(), this.horizontalThumb.getIntrinsicHeight()) : null;
    }


    /**
     * Claims a gesture only on ACTION_DOWN while the thumbs are shown and the press lands on a
     * thumb. The vertical thumb wins where both overlap. A true result means the drag has started.
     */
    protected final boolean startThumbDrag(MotionEvent event) {
    	int newState;
		if (state <= STATE_NONE || event.getAction() != MotionEvent.ACTION_DOWN) {
			return false;
		} 
		if (isOverVerticalThumb(event.getX(), event.getY())) {
			newState = STATE_DRAG_V;
			cancelTouch();
		} else {
			if (isOverHorizontalThumb(event.getX(), event.getY())) {
				newState = STATE_DRAG_H;
				cancelTouch();
			} else 
				return false;
		}
		setState(newState);
		return true;
    }
    
    
	/**
	 * Returns true only for drag moves and the release that ends a drag. Every other event is left
	 * to the views.
	 */
	protected final boolean handleThumbTouch(MotionEvent event) {
		if (state == STATE_NONE) {
			return false;
		}
		switch(event.getAction()) {
		// Cancel changes nothing; cancelTouch relies on this.
		case MotionEvent.ACTION_CANCEL: return false;
		case MotionEvent.ACTION_DOWN: 
			if (isOverVerticalThumb(event.getX(), event.getY())) {
				setState(STATE_DRAG_V);
				return false;
			} 
			if (isOverHorizontalThumb(event.getX(), event.getY())) {
				setState(STATE_DRAG_H);
			}
			break;
		// Ending a drag lets the parents intercept touches again, restarts the fade delay and
		// clears the cached content size. A release outside a drag returns false.
		case MotionEvent.ACTION_UP: {
			if (state == STATE_DRAG_V) {
				scrollView.requestDisallowInterceptTouchEvent(false);
			} else if (state == STATE_DRAG_H && hScrollView != null) {
				hScrollView.requestDisallowInterceptTouchEvent(false);
			}
			if (state == STATE_DRAG_V || state == STATE_DRAG_H) {
			} else {
				return false;
			}
			setState(STATE_VISIBLE);
			handler.removeCallbacks(fadeTask);
			handler.postDelayed(fadeTask, 1500L);
			resetContentSize();
			return true;
		}
		case MotionEvent.ACTION_MOVE:
			if (state == STATE_DRAG_V) {
				int scrollViewHeight = scrollView.getHeight() - scrollView.getPaddingTop() - scrollView.getPaddingBottom();
				// The thumb's bottom edge follows 10 px below the finger, clamped to the track
				// from 0 to height minus thumb height.
				int newPos = ((int) event.getY() + 10 - verticalThumbSize.y);
				if (newPos < 0) {
					newPos = 0;
				} else  if (newPos + verticalThumbSize.y > scrollViewHeight) {
					newPos = scrollViewHeight - verticalThumbSize.y;
				}
				// Moves under 2 px are ignored, so small jitter does not scroll.
				if (Math.abs(verticalThumbPos - newPos) >= 2) {
					verticalThumbPos = scrollView.getPaddingTop() + newPos;
					if (syncScroll) {
						// This inverts the mapping in updateScrollThumbs. For example, newPos 90,
						// height 1000, content 4000 and thumb 100 scroll to 90*3000/900 = 300.
						scrollView.scrollTo(0, newPos * (contentHeight - scrollViewHeight) / (scrollViewHeight - verticalThumbSize.y));
					}
				}
				return true;
			}
			if (state == STATE_DRAG_H) {
				int view_width = scrollView.getWidth() - scrollView.getPaddingLeft() - scrollView.getPaddingRight();
				// Same scheme as the vertical drag, along x against the padded width, scrolling
				// the horizontal view.
				int new_pos = ((int) event.getX() + 10 - horizontalThumbSize.x);
				if (new_pos < 0) {
					new_pos = 0;
				} else if (new_pos + horizontalThumbSize.x > view_width)
					new_pos = (view_width - horizontalThumbSize.x);
				if (Math.abs(horizontalThumbPos - new_pos) >= 2) {
					horizontalThumbPos = scrollView.getPaddingLeft() + new_pos;
					if (syncScroll && hScrollView != null)
						hScrollView.scrollTo(new_pos * (contentWidth - view_width) / (view_width - horizontalThumbSize.x), 0);
				}
				return true;
			}
			break;
		}
		return false;
	}
}
