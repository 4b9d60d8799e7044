/*
 * A single-child vertical ScrollView that can wrap its child in a MiHorizontalScrollView to scroll
 * both ways, with a FastScroller that draws thumbs, takes thumb drags and follows both offsets.
 * Every addView overload ends in the three-argument form, which replaces any existing child.
 * Scrolls of this view and of the wrapper each reach the OnScrollChangedListener with only their
 * own axis, and both update the thumbs with the current horizontal and vertical offsets. Size and
 * configuration changes make the controller recompute the content size.
 */
package com.fenbemex.widgets;

import app.util.AndroidVersion;
import app.util.PathUtils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.fenbemex.AppImpl;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

public class MiScrollView extends ScrollView {
	private MiHorizontalScrollView horizontalScroll;

	public Object tag;
	private OnScrollChangedListener scrollListener;
	private boolean drawShadow;

	public FastScroller thumbController;

	public MiScrollView(Context context) {
		this(context, null);
	}

	public MiScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MiScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setFadingEdgeLength(0);
		setVerticalScrollBarEnabled(false);
		thumbController = new FastScroller(this);
		thumbController.setThumbs(Theme.getDrawable(R.drawable.scroll_thumb_list, false), null);
		setOverScrollMode(View.OVER_SCROLL_ALWAYS);
	}

	/**
	 * Asks for focus as a touch would and returns false whatever the outcome.
	 */
	static final boolean focusFromTouch(View v) {
		v.requestFocusFromTouch();

		return false;
	}

	public final void refreshScrollThumb() {
		if (thumbController != null) {
			thumbController.resetContentSize();
		}
	}

	@Override
	public void addView(View child) {
		addView(child, 0);
	}

	@Override
	public void addView(View child, int index) {
		// Defaults to MATCH_PARENT on both axes when no params are given.
		addView(child, index, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// Both this view and the wrapper are emptied first, so at most one child remains.
		if (getChildCount() > 0) {
			removeAllViews();
		}
		if (horizontalScroll != null && horizontalScroll.getChildCount() > 0) {
			horizontalScroll.removeAllViews();
		}

		// a width of -3 marks content that also scrolls horizontally
		if (params.width == -3) {
			// The caller's params object is changed to WRAP_CONTENT; the wrapper is created once
			// and reused.
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			if (horizontalScroll == null) {
				horizontalScroll = new MiHorizontalScrollView(getContext());
				horizontalScroll.setPadding(0, 0, 0, 0);
			}
			horizontalScroll.addView(child, index, params);
			// Horizontal scrolls report only x to the listener and pair it with this view's
			// vertical offset for the thumbs.
			horizontalScroll.setOnScrollChanged((x, y) -> {
				int vScrollY = getScrollY();
				if (scrollListener != null) {
					scrollListener.onScrolled(x, 0, y, 0);
				}
				if (thumbController != null) {
					thumbController.updateScrollThumbs(x, vScrollY);
				}
			});
			if (thumbController != null) {
				thumbController.hScrollView = horizontalScroll;
			}
			super.addView(horizontalScroll, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			if (thumbController != null) {
				thumbController.hScrollView = null;
			}
			super.addView(child, index, params);
		}

	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		addView(child, 0, params);
	}

	public final boolean isScrollThumbShown() {
		// True only when the content scrolls horizontally but not vertically.
		return thumbController != null && !thumbController.hasVerticalScroll && thumbController.hasHorizontalScroll;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		// The shadow is offset by the scroll position so it stays at the visible bottom or top
		// edge, chosen by the bottom-bar setting; thumbs are painted afterwards so they sit above
		// it.
		if (AndroidVersion.getSdkInt() >= 9 && Theme.backgroundDim >= 100 && drawShadow) {
			int sx = getScrollX();
			int sy = getScrollY();

			Drawable shadow = null;

			if (AppImpl.settings.getBottomBar()) {
				Theme.getBarShadowBottom().setBounds(sx, sy + getHeight() - Theme.getBarShadowBottom().getMinimumHeight(), sx + getWidth(), sy + getHeight());
				shadow = Theme.getBarShadowBottom();
			} else {
				Theme.getBarShadowTop().setBounds(sx, sy, sx + getWidth(), sy + Theme.getBarShadowTop().getMinimumHeight());
				shadow = Theme.getBarShadowTop();
			}

			shadow.draw(canvas);
		}

		if (thumbController != null) {
			thumbController.drawThumbs(canvas);
		}
	}

	public int getHScrollX() {
		return horizontalScroll != null ? horizontalScroll.getScrollX() : getScrollX();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		refreshScrollThumb();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A thumb drag start is checked first, and when it claims the event ScrollView is not
		// consulted.
		if ((thumbController != null && thumbController.startThumbDrag(ev)) || super.onInterceptTouchEvent(ev)) {
			return true;
		}

		return false;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// This view scrolls only vertically, so the wrapper's x replaces l for the thumbs.
		if (horizontalScroll != null) {
			l = horizontalScroll.getScrollX();
		}
		if (scrollListener != null) {
			scrollListener.onScrolled(0, t, 0, oldt);
		}
		if (thumbController != null) {
			thumbController.updateScrollThumbs(l, t);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		refreshScrollThumb();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if ((thumbController != null && thumbController.handleThumbTouch(ev)) || super.onTouchEvent(ev)) {
			return true;
		}

		return false;
	}

	@Override
	public void requestLayout() {
		super.requestLayout();
	}

	@Override
	public void scrollTo(int x, int y) {
		// A non-negative y scrolls vertically with x forced to 0; a negative y moves only the
		// wrapper, so scrollTo(50, -1) scrolls it to x 50 and scrollTo(50, 10) scrolls this view
		// to y 10.
		if (y >= 0) {
			super.scrollTo(0, y);
		} else {
			if (horizontalScroll != null && x >= 0) {
				horizontalScroll.scrollTo(x, 0);
			}
		}
	}

	public void setDrawShadow(boolean drawShadow) {
		this.drawShadow = drawShadow;
	}

	public void setOnScrollChanged(OnScrollChangedListener onScrollChanged) {
		scrollListener = onScrollChanged;
	}

	@Override
	public void setOverScrollMode(int mode) {
		// Same as MiListView's except the glow color comes from TINT_PROGRESS_BAR.
		if (AndroidVersion.getSdkInt() >= 9) {
			super.setOverScrollMode(mode);
		}

		PathUtils.setEdgeGlowColor(this, Theme.getColorOrBlack("TINT_PROGRESS_BAR"));
	}

	public void setThumb(Drawable thumb) {
		if (thumbController != null) {
			thumbController.setThumbs(thumb, null);
		}
	}

	public interface OnScrollChangedListener {
		void onScrolled(int l, int t, int oldl, int oldt);
	}
}
