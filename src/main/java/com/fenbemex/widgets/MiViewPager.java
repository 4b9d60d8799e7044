package com.fenbemex.widgets;

import android.a.c.f.m_2;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its adapter's pages side by side and pages through them by swipes or calls. Only the
 * current page and offscreenLimit pages on each side of it are kept; the adapter makes and
 * drops the others.
 */
public class MiViewPager extends ViewGroup {

	public interface OnPageChangeListener {
		public void onPageSelected(int position);

		/** 0 idle, 1 dragged by the user, 2 settling on a page. */
		public void onPageScrollStateChanged(int state);
	}

	public static class SimplePageChangeListener implements OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		/** The page's share of the pager's width; 0 takes the adapter's. */
		public float widthFactor;
		int position;

		public LayoutParams() {
			super(MATCH_PARENT, MATCH_PARENT);
		}

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
	}

	static final int SCROLL_STATE_IDLE = 0;
	static final int SCROLL_STATE_DRAGGING = 1;
	static final int SCROLL_STATE_SETTLING = 2;

	private static final class Page {
		Object object;
		int position;
	}

	/** The current page's view. */
	public View currentView;
	/** While false, layout requests from the pages are held back. */
	public boolean allowLayout = true;
	/** The page count the pager was last told of. */
	public int pendingCount;

	private final List<Page> pages = new ArrayList<Page>();
	private final List<OnPageChangeListener> listeners = new ArrayList<OnPageChangeListener>();
	private Scroller scroller;
	private int scrollDuration = 250;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private final boolean constructed;
	private OnPageChangeListener listener;
	private m_2 adapter;
	private DataSetObserver observer;
	private VelocityTracker velocityTracker;
	private int currentItem;
	private int offscreenLimit = 1;
	private int pageMargin;
	private boolean locked;
	private int scrollState = SCROLL_STATE_IDLE;
	private boolean dragging;
	private float downX, downY, lastX;
	private boolean firstLayout = true;

	public MiViewPager(Context context) {
		this(context, null);
	}

	public MiViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setFocusable(true);
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		scroller = new Scroller(context, new DecelerateInterpolator());
		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledPagingTouchSlop();
		minFlingVelocity = config.getScaledMinimumFlingVelocity() * 4;
		maxFlingVelocity = config.getScaledMaximumFlingVelocity();
		constructed = true;
	}

	public void setAdapter(m_2 newAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
			for (Page page : pages) {
				adapter.a(this, page.position, page.object);
			}
			adapter.b();
			pages.clear();
			removeAllViews();
			scrollTo(0, 0);
		}
		adapter = newAdapter;
		currentItem = 0;
		currentView = null;
		if (adapter != null) {
			if (observer == null) {
				observer = new DataSetObserver() {
					@Override
					public void onChanged() {
						dataSetChanged();
					}
				};
			}
			adapter.registerDataSetObserver(observer);
			pendingCount = adapter.a();
			firstLayout = true;
			populate();
		}
		requestLayout();
	}

	public m_2 getAdapter() {
		return adapter;
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.listener = listener;
	}

	public void addOnPageChangeListener(OnPageChangeListener listener) {
		listeners.add(listener);
	}

	public void setOffscreenPageLimit(int limit) {
		offscreenLimit = Math.max(1, limit);
		populate();
	}

	public void setPageMargin(int margin) {
		pageMargin = margin;
		requestLayout();
	}

	/** A locked pager only changes pages through calls, not swipes. */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int item) {
		setCurrentItem(item, !firstLayout);
	}

	public void setCurrentItem(int item, boolean smooth) {
		if (adapter == null || adapter.a() <= 0) {
			return;
		}
		item = Math.max(0, Math.min(adapter.a() - 1, item));
		boolean changed = item != currentItem;
		currentItem = item;
		populate();
		if (getWidth() > 0) {
			int x = scrollXFor(item);
			if (smooth) {
				scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, scrollDuration);
				setScrollState(SCROLL_STATE_SETTLING);
				postInvalidateOnAnimation();
			} else {
				scroller.abortAnimation();
				scrollTo(x, 0);
			}
		}
		if (changed) {
			dispatchPageSelected(item);
		}
	}

	/**
	 * How long and along which curve the pages glide to their place.
	 */
	void setScrollAnimation(int duration, Interpolator interpolator) {
		scrollDuration = duration;
		scroller.abortAnimation();
		scroller = new Scroller(getContext(), interpolator != null ? interpolator : new DecelerateInterpolator());
	}

	public void setPage(int item, boolean smooth) {
		setCurrentItem(item, smooth);
	}

	private void dispatchPageSelected(int position) {
		if (listener != null) {
			listener.onPageSelected(position);
		}
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onPageSelected(position);
		}
	}

	private void setScrollState(int state) {
		if (scrollState == state) {
			return;
		}
		scrollState = state;
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onPageScrollStateChanged(state);
		}
	}

	@Override
	public void requestLayout() {
		if (allowLayout || !constructed) {
			super.requestLayout();
		}
	}

	/**
	 * Rebuilds the pages after the adapter changed: pages whose positions may have moved are
	 * dropped and made again.
	 */
	void dataSetChanged() {
		if (adapter == null) {
			return;
		}
		int count = adapter.a();
		pendingCount = count;
		if (adapter.c() == m_2.POSITION_NONE) {
			for (Page page : pages) {
				adapter.a(this, page.position, page.object);
			}
			pages.clear();
			adapter.b();
		}
		currentItem = Math.max(0, Math.min(count - 1, currentItem));
		populate();
		if (getWidth() > 0) {
			scrollTo(scrollXFor(currentItem), 0);
		}
		requestLayout();
	}

	private Page pageAt(int position) {
		for (Page page : pages) {
			if (page.position == position) {
				return page;
			}
		}
		return null;
	}

	private Page pageOf(View child) {
		for (Page page : pages) {
			if (adapter.a(child, page.object)) {
				return page;
			}
		}
		return null;
	}

	/**
	 * Keeps the pages from currentItem - offscreenLimit to currentItem + offscreenLimit and drops
	 * the rest.
	 */
	void populate() {
		if (adapter == null) {
			return;
		}
		int count = adapter.a();
		if (count != pendingCount) {
			// The adapter changed without telling: the pages are rebuilt as on a notice.
			pendingCount = count;
			dataSetChanged();
			return;
		}
		if (count <= 0) {
			currentView = null;
			return;
		}
		currentItem = Math.max(0, Math.min(count - 1, currentItem));
		int first = Math.max(0, currentItem - offscreenLimit);
		int last = Math.min(count - 1, currentItem + offscreenLimit);
		for (int i = pages.size() - 1; i >= 0; i--) {
			Page page = pages.get(i);
			if (page.position < first || page.position > last) {
				pages.remove(i);
				adapter.a(this, page.position, page.object);
			}
		}
		for (int position = first; position <= last; position++) {
			if (pageAt(position) == null) {
				Page page = new Page();
				page.position = position;
				page.object = adapter.a(this, position);
				pages.add(page);
			}
		}
		adapter.b();
		currentView = null;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			Page page = pageOf(child);
			if (page != null) {
				((LayoutParams) child.getLayoutParams()).position = page.position;
				if (page.position == currentItem) {
					currentView = child;
				}
			}
		}
	}

	private int clientWidth() {
		return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int pageWidth() {
		float factor = adapter != null ? adapter.e() : 1f;
		return (int) (clientWidth() * (factor > 0 ? factor : 1f));
	}

	private int pageStride() {
		return pageWidth() + pageMargin;
	}

	private int maxScrollX() {
		int count = adapter != null ? adapter.a() : 0;
		return Math.max(0, count * pageStride() - pageMargin - clientWidth());
	}

	private int scrollXFor(int position) {
		return Math.max(0, Math.min(maxScrollX(), position * pageStride()));
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams();
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams ? p : new LayoutParams();
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, heightSize);
		populate();
		int childWidth = MeasureSpec.makeMeasureSpec(Math.max(0, pageWidth()), MeasureSpec.EXACTLY);
		int vertical = getPaddingTop() + getPaddingBottom();
		int childHeight = heightMode == MeasureSpec.UNSPECIFIED
				? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				: MeasureSpec.makeMeasureSpec(Math.max(0, heightSize - vertical),
						heightMode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
		int tallest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(childWidth, childHeight);
				tallest = Math.max(tallest, child.getMeasuredHeight());
			}
		}
		// A pager without a fixed height is as tall as its tallest page.
		if (heightMode != MeasureSpec.EXACTLY) {
			int height = Math.max(tallest + vertical, getSuggestedMinimumHeight());
			setMeasuredDimension(width, heightMode == MeasureSpec.AT_MOST ? Math.min(height, heightSize) : height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int stride = pageStride();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int left = getPaddingLeft() + ((LayoutParams) child.getLayoutParams()).position * stride;
			child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
		}
		if (firstLayout || scrollState == SCROLL_STATE_IDLE) {
			scrollTo(scrollXFor(currentItem), 0);
		}
		firstLayout = false;
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidateOnAnimation();
		} else if (scrollState == SCROLL_STATE_SETTLING) {
			setScrollState(SCROLL_STATE_IDLE);
			populate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (locked || adapter == null || adapter.a() <= 1) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			dragging = false;
			if (scrollState == SCROLL_STATE_SETTLING) {
				// A touch during the settle catches the pages where they are.
				scroller.abortAnimation();
				startDrag();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX), dy = Math.abs(ev.getY() - downY);
			if (!dragging && dx > touchSlop && dx > dy) {
				lastX = ev.getX();
				startDrag();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		trackVelocity(ev);
		return dragging;
	}

	private void startDrag() {
		dragging = true;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		setScrollState(SCROLL_STATE_DRAGGING);
	}

	private void trackVelocity(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (locked || adapter == null || adapter.a() <= 0) {
			return false;
		}
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			scroller.abortAnimation();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				if (Math.abs(ev.getX() - downX) <= touchSlop) {
					return true;
				}
				lastX = ev.getX();
				startDrag();
			}
			int x = Math.max(0, Math.min(maxScrollX(), getScrollX() + (int) (lastX - ev.getX())));
			lastX = ev.getX();
			scrollTo(x, 0);
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				settle(velocityTracker.getXVelocity());
			}
			endTouch();
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				settle(0);
			}
			endTouch();
			return true;
		}
		return true;
	}

	private void endTouch() {
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/**
	 * After a drag: a fling goes one page on in its direction, a slow release to the nearest page.
	 */
	private void settle(float velocity) {
		int stride = Math.max(1, pageStride());
		int target;
		if (Math.abs(velocity) > minFlingVelocity) {
			int fromPage = (int) Math.floor(getScrollX() / (float) stride);
			target = velocity < 0 ? fromPage + 1 : fromPage;
		} else {
			target = Math.round(getScrollX() / (float) stride);
		}
		target = Math.max(0, Math.min(adapter.a() - 1, target));
		boolean changed = target != currentItem;
		currentItem = target;
		populate();
		scroller.startScroll(getScrollX(), 0, scrollXFor(target) - getScrollX(), 0, scrollDuration);
		setScrollState(SCROLL_STATE_SETTLING);
		postInvalidateOnAnimation();
		if (changed) {
			dispatchPageSelected(target);
		}
	}
}
