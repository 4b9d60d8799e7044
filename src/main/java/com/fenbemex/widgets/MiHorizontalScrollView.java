/*
 * Wraps HorizontalScrollView so a counter can freeze it and scroll changes reach a listener. While
 * touchLocks is above zero, it neither takes touches away from its children nor scrolls on its own
 * touches, yet still reports them as consumed.
 */
package com.fenbemex.widgets;

import app.util.AndroidVersion;
import app.util.PathUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.fenbemex.resources.Theme;

@SuppressWarnings("deprecation")
public class MiHorizontalScrollView extends HorizontalScrollView {
    /**
     * Count of active locks; callers raise and lower it, and any positive value blocks scrolling.
     */
    public int touchLocks;
    private ScrollListener scrollListener;

    public MiHorizontalScrollView(final Context context) {
        this(context, null);
    }

    public MiHorizontalScrollView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MiHorizontalScrollView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setFadingEdgeLength(0);
        this.setFillViewport(true);
        this.setSmoothScrollingEnabled(true);
        this.setHorizontalScrollBarEnabled(false);
        this.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        if (this.touchLocks > 0) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Reports only the new and old x offsets.
        if (this.scrollListener != null) this.scrollListener.onScrolled(l, oldl);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (this.touchLocks > 0) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    public void setOnScrollChanged(final ScrollListener scrollListener2) {
        this.scrollListener = scrollListener2;
    }

    /**
     * The mode is applied only from API 9, but the edge glow color is set on every call, including
     * the one from the constructor.
     */
    @Override
    public void setOverScrollMode(final int overScrollMode) {
        if (AndroidVersion.getSdkInt() >= 9) {
            super.setOverScrollMode(overScrollMode);
        }
        PathUtils.setEdgeGlowColor(this, Theme.getColor("BG_BAR_MAIN", ""));
    }

    public interface ScrollListener {
        void onScrolled(int l, int oldl);
    }

}
