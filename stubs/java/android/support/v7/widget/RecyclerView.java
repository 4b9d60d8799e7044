// Stand-in for the support library's RecyclerView (android.support.v7.widget, obfuscated in places as
// android.a.d.c.l): a ViewGroup that shows an adapter's items through a layout manager, creating,
// binding and recycling item views, scrolling by touch, fling and call, and reporting scrolls to its
// listeners. Item animations are not run. The obfuscated names the callers use are kept, each with
// its English name beside it in a comment.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.FocusFinder;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.HashMap;

public class RecyclerView extends ViewGroup {

	public static final int NO_POSITION = -1;
	public static final long NO_ID = -1;

	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;
	public static final int SCROLL_STATE_SETTLING = 2;

	/** Views in recycled pools are kept up to this many of each view type. */
	private static final int POOL_SIZE = 15;

	/** The attached item views: a() counts them, b(index) gives one. */
	public final ChildHelper e = new ChildHelper();

	/** The holder of each item view this RecyclerView made and still keeps. */
	final HashMap<View, ViewHolder> holders = new HashMap<View, ViewHolder>();
	final Recycler recycler = new Recycler();
	final State state = new State();
	Adapter adapter;
	LayoutManager layout;
	private ItemAnimator itemAnimator;
	private final ArrayList<ItemDecoration> decorations = new ArrayList<ItemDecoration>();
	private final ArrayList<OnScrollListener> scrollListeners = new ArrayList<OnScrollListener>();
	private final AdapterDataObserver observer = new AdapterDataObserver();
	private int scrollState = SCROLL_STATE_IDLE;
	private boolean firstLayoutComplete;
	/** True while the layout manager lays out or scrolls the views. */
	boolean layoutOrScrolling;

	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private VelocityTracker velocityTracker;
	private int activePointer = -1;
	private int initialTouchY;
	private int lastTouchY;
	private final ViewFlinger flinger = new ViewFlinger();
	private final PositionScroller positionScroller = new PositionScroller();
	private final Rect tempRect = new Rect();

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScrollContainer(true);
		setFocusableInTouchMode(true);
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		setWillNotDraw(true);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
	}

	// --- adapter, layout manager, decorations, listeners ---

	public void setAdapter(Adapter adapter) {
		stopScroll();
		if (this.adapter != null) {
			this.adapter.a_5.unregister(observer);
		}
		recycler.clearAll();
		this.adapter = adapter;
		if (adapter != null) {
			adapter.a_5.register(observer);
		}
		if (layout != null) {
			layout.onItemsChanged();
		}
		requestLayout();
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		if (layoutManager == layout) {
			return;
		}
		stopScroll();
		recycler.recycleAll();
		if (layout != null) {
			layout.setRecyclerView(null);
		}
		layout = layoutManager;
		if (layoutManager != null) {
			if (layoutManager.r != null) {
				throw new IllegalArgumentException("LayoutManager " + layoutManager + " is already attached to a RecyclerView");
			}
			layoutManager.setRecyclerView(this);
		}
		requestLayout();
	}

	public LayoutManager getLayoutManager() {
		return layout;
	}

	/** Item changes are shown at once; the animator is kept for callers that read it back. */
	public void setItemAnimator(ItemAnimator animator) {
		itemAnimator = animator;
	}

	public ItemAnimator getItemAnimator() {
		return itemAnimator;
	}

	/** How many views that scrolled out are kept bound to their positions, ready to come back. */
	public void setItemViewCacheSize(int size) {
		recycler.cacheSize = size;
		recycler.trimCache();
	}

	/** addItemDecoration(decoration) */
	public void a(ItemDecoration decoration) {
		addItemDecoration(decoration);
	}

	public void addItemDecoration(ItemDecoration decoration) {
		decorations.add(decoration);
		setWillNotDraw(false);
		requestLayout();
	}

	/** addOnScrollListener(listener) */
	public void a(OnScrollListener listener) {
		addOnScrollListener(listener);
	}

	public void addOnScrollListener(OnScrollListener listener) {
		scrollListeners.add(listener);
	}

	public void removeOnScrollListener(OnScrollListener listener) {
		scrollListeners.remove(listener);
	}

	public int getScrollState() {
		return scrollState;
	}

	void setScrollState(int newState) {
		if (newState == scrollState) {
			return;
		}
		scrollState = newState;
		if (newState != SCROLL_STATE_SETTLING) {
			flinger.stop();
			positionScroller.stop();
		}
		for (int i = scrollListeners.size() - 1; i >= 0; i--) {
			scrollListeners.get(i).onScrollStateChanged(this, newState);
		}
	}

	private void dispatchOnScrolled(int dx, int dy) {
		for (int i = scrollListeners.size() - 1; i >= 0; i--) {
			scrollListeners.get(i).onScrolled(this, dx, dy);
		}
	}

	// --- positions and holders ---

	ViewHolder holderOf(View view) {
		return view == null ? null : holders.get(view);
	}

	/** getChildLayoutPosition(child): the adapter position the attached item view shows, or NO_POSITION. */
	public static int e(View child) {
		ViewHolder holder = child != null && child.getParent() instanceof RecyclerView
				? ((RecyclerView) child.getParent()).holderOf(child) : null;
		return holder != null ? holder.position : NO_POSITION;
	}

	public int getChildLayoutPosition(View child) {
		return e(child);
	}

	public int getChildAdapterPosition(View child) {
		ViewHolder holder = holderOf(child);
		return holder != null ? holder.e() : NO_POSITION;
	}

	public long getChildItemId(View child) {
		ViewHolder holder = holderOf(child);
		return adapter != null && adapter.b && holder != null ? holder.itemId : NO_ID;
	}

	public ViewHolder getChildViewHolder(View child) {
		return holderOf(child);
	}

	/** findViewHolderForLayoutPosition(position): the holder of the attached view at that position. */
	public ViewHolder c(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			ViewHolder holder = holderOf(getChildAt(i));
			if (holder != null && holder.position == position && !holder.needsBind) {
				return holder;
			}
		}
		return null;
	}

	public ViewHolder findViewHolderForAdapterPosition(int position) {
		return c(position);
	}

	public ViewHolder findViewHolderForItemId(long id) {
		if (adapter == null || !adapter.b) {
			return null;
		}
		for (int i = 0; i < getChildCount(); i++) {
			ViewHolder holder = holderOf(getChildAt(i));
			if (holder != null && holder.itemId == id && !holder.needsBind) {
				return holder;
			}
		}
		return null;
	}

	// --- measure, layout, draw ---

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		if (layout == null) {
			defaultOnMeasure(widthSpec, heightSpec);
			return;
		}
		layout.setMeasureSpecs(widthSpec, heightSpec);
		state.itemCount = adapter != null ? adapter.b() : 0;
		layout.onMeasure(recycler, state, widthSpec, heightSpec);
	}

	void defaultOnMeasure(int widthSpec, int heightSpec) {
		setMeasuredDimension(LayoutManager.chooseSize(widthSpec, getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth()),
				LayoutManager.chooseSize(heightSpec, getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight()));
	}

	private void setMeasuredSize(int width, int height) {
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (layout == null || adapter == null) {
			recycler.recycleAll();
			return;
		}
		layout.setExactSize(getWidth(), getHeight());
		state.itemCount = adapter.b();
		layoutOrScrolling = true;
		try {
			layout.onLayoutChildren(recycler, state);
		} finally {
			layoutOrScrolling = false;
		}
		firstLayoutComplete = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopScroll();
		if (layout != null && layout.recycleChildrenOnDetach()) {
			recycler.recycleAll();
			requestLayout();
		}
	}

	@Override
	public void onDraw(Canvas c) {
		super.onDraw(c);
		for (int i = 0; i < decorations.size(); i++) {
			decorations.get(i).onDraw(c, this, state);
		}
	}

	@Override
	public void draw(Canvas c) {
		super.draw(c);
		for (int i = 0; i < decorations.size(); i++) {
			decorations.get(i).onDrawOver(c, this, state);
		}
	}

	Rect decorInsets(View child) {
		LayoutParams lp = (LayoutParams) child.getLayoutParams();
		lp.decorInsets.setEmpty();
		for (int i = 0; i < decorations.size(); i++) {
			tempRect.setEmpty();
			decorations.get(i).getItemOffsets(tempRect, child, this, state);
			lp.decorInsets.left += tempRect.left;
			lp.decorInsets.top += tempRect.top;
			lp.decorInsets.right += tempRect.right;
			lp.decorInsets.bottom += tempRect.bottom;
		}
		return lp.decorInsets;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	// --- scrolling ---

	/** Scrolls the items by dy pixels (dx is not used by vertical layouts); returns what moved. */
	int scrollByInternal(int dx, int dy) {
		if (layout == null || adapter == null || layoutOrScrolling) {
			return 0;
		}
		state.itemCount = adapter.b();
		int consumedX;
		int consumedY;
		layoutOrScrolling = true;
		try {
			consumedX = dx != 0 && layout.canScrollHorizontally() ? layout.scrollHorizontallyBy(dx, recycler, state) : 0;
			consumedY = dy != 0 && layout.j() ? layout.scrollVerticallyBy(dy, recycler, state) : 0;
		} finally {
			layoutOrScrolling = false;
		}
		if (consumedX != 0 || consumedY != 0) {
			invalidate();
			awakenScrollBars();
			dispatchOnScrolled(consumedX, consumedY);
		}
		return consumedY != 0 ? consumedY : consumedX;
	}

	@Override
	public void scrollBy(int x, int y) {
		scrollByInternal(x, y);
	}

	/** Items are moved by scrollBy; the view itself never scrolls. */
	@Override
	public void scrollTo(int x, int y) {
	}

	public void scrollToPosition(int position) {
		stopScroll();
		if (layout != null) {
			layout.scrollToPosition(position);
			awakenScrollBars();
		}
	}

	public void smoothScrollToPosition(int position) {
		if (layout != null) {
			layout.smoothScrollToPosition(this, state, position);
		}
	}

	public void smoothScrollBy(int dx, int dy) {
		if (layout == null) {
			return;
		}
		if (!layout.canScrollHorizontally()) {
			dx = 0;
		}
		if (!layout.j()) {
			dy = 0;
		}
		if (dx != 0 || dy != 0) {
			flinger.smoothScrollBy(dx, dy);
		}
	}

	public boolean fling(int velocityX, int velocityY) {
		if (layout == null || !layout.j() || Math.abs(velocityY) < minFlingVelocity) {
			return false;
		}
		flinger.fling(Math.max(-maxFlingVelocity, Math.min(velocityY, maxFlingVelocity)));
		return true;
	}

	public void stopScroll() {
		flinger.stop();
		positionScroller.stop();
		if (scrollState == SCROLL_STATE_SETTLING) {
			setScrollState(SCROLL_STATE_IDLE);
		}
	}

	@Override
	public boolean canScrollVertically(int direction) {
		return layout != null && layout.j() && layout.canScrollVertically(direction);
	}

	@Override
	public int computeVerticalScrollOffset() {
		return layout != null && layout.j() ? layout.computeVerticalScrollOffset(state) : 0;
	}

	@Override
	public int computeVerticalScrollExtent() {
		return layout != null && layout.j() ? layout.computeVerticalScrollExtent(state) : 0;
	}

	@Override
	public int computeVerticalScrollRange() {
		return layout != null && layout.j() ? layout.computeVerticalScrollRange(state) : 0;
	}

	/** Runs flings and smooth scrolls, one step per animation frame. */
	private final class ViewFlinger implements Runnable {
		private OverScroller scroller;
		private int lastX;
		private int lastY;

		private OverScroller scroller() {
			if (scroller == null) {
				scroller = new OverScroller(getContext());
			}
			return scroller;
		}

		void fling(int velocityY) {
			positionScroller.stop();
			lastX = lastY = 0;
			scroller().fling(0, 0, 0, velocityY, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
			setScrollState(SCROLL_STATE_SETTLING);
			removeCallbacks(this);
			postOnAnimation(this);
		}

		void smoothScrollBy(int dx, int dy) {
			positionScroller.stop();
			lastX = lastY = 0;
			int duration = Math.min(2000, (int) (Math.sqrt(dx * dx + dy * dy) * 1.5f) + 100);
			scroller().startScroll(0, 0, dx, dy, duration);
			setScrollState(SCROLL_STATE_SETTLING);
			removeCallbacks(this);
			postOnAnimation(this);
		}

		void stop() {
			removeCallbacks(this);
			if (scroller != null) {
				scroller.abortAnimation();
			}
		}

		@Override
		public void run() {
			OverScroller s = scroller();
			if (!s.computeScrollOffset()) {
				setScrollState(SCROLL_STATE_IDLE);
				return;
			}
			int dx = s.getCurrX() - lastX;
			int dy = s.getCurrY() - lastY;
			lastX = s.getCurrX();
			lastY = s.getCurrY();
			int consumed = dx != 0 || dy != 0 ? scrollByInternal(dx, dy) : 0;
			if (s.isFinished() || (dy != 0 && consumed != dy) || (dy == 0 && dx != 0 && consumed != dx)) {
				s.abortAnimation();
				setScrollState(SCROLL_STATE_IDLE);
			} else {
				postOnAnimation(this);
			}
		}
	}

	/** Scrolls step by step until the target position is fully shown. */
	private final class PositionScroller implements Runnable {
		private int target = NO_POSITION;

		void start(int position) {
			flinger.stop();
			target = position;
			setScrollState(SCROLL_STATE_SETTLING);
			removeCallbacks(this);
			postOnAnimation(this);
		}

		void stop() {
			target = NO_POSITION;
			removeCallbacks(this);
		}

		@Override
		public void run() {
			if (target == NO_POSITION || layout == null || adapter == null || target >= adapter.b() || getChildCount() == 0) {
				stop();
				setScrollState(SCROLL_STATE_IDLE);
				return;
			}
			int step = Math.max(1, (getHeight() - getPaddingTop() - getPaddingBottom()) / 5);
			ViewHolder holder = c(target);
			int delta;
			if (holder != null) {
				int top = getPaddingTop();
				int bottom = getHeight() - getPaddingBottom();
				View v = holder.a;
				delta = v.getTop() < top ? v.getTop() - top : v.getBottom() > bottom ? Math.min(v.getBottom() - bottom, v.getTop() - top) : 0;
				delta = Math.max(-step, Math.min(step, delta));
			} else {
				delta = target < e(getChildAt(0)) ? -step : step;
			}
			if (delta == 0 || scrollByInternal(0, delta) == 0) {
				stop();
				setScrollState(SCROLL_STATE_IDLE);
			} else {
				postOnAnimation(this);
			}
		}
	}

	// --- touch ---

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (layout == null) {
			return false;
		}
		trackVelocity(e);
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			activePointer = e.getPointerId(0);
			initialTouchY = lastTouchY = (int) (e.getY() + .5f);
			if (scrollState == SCROLL_STATE_SETTLING) {
				getParent().requestDisallowInterceptTouchEvent(true);
				setScrollState(SCROLL_STATE_DRAGGING);
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			activePointer = e.getPointerId(e.getActionIndex());
			initialTouchY = lastTouchY = (int) (e.getY(e.getActionIndex()) + .5f);
			break;
		case MotionEvent.ACTION_MOVE:
			startDragIfPastSlop(e);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			onPointerUp(e);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			resetTouch();
			if (scrollState == SCROLL_STATE_DRAGGING) {
				setScrollState(SCROLL_STATE_IDLE);
			}
			break;
		}
		return scrollState == SCROLL_STATE_DRAGGING;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (layout == null) {
			return false;
		}
		trackVelocity(e);
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			activePointer = e.getPointerId(0);
			initialTouchY = lastTouchY = (int) (e.getY() + .5f);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			activePointer = e.getPointerId(e.getActionIndex());
			initialTouchY = lastTouchY = (int) (e.getY(e.getActionIndex()) + .5f);
			break;
		case MotionEvent.ACTION_MOVE: {
			int index = e.findPointerIndex(activePointer);
			if (index < 0) {
				return false;
			}
			int y = (int) (e.getY(index) + .5f);
			if (scrollState != SCROLL_STATE_DRAGGING && !startDragIfPastSlop(e)) {
				break;
			}
			int dy = lastTouchY - y;
			lastTouchY = y;
			scrollByInternal(0, dy);
			break;
		}
		case MotionEvent.ACTION_POINTER_UP:
			onPointerUp(e);
			break;
		case MotionEvent.ACTION_UP: {
			velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
			int velocityY = (int) -velocityTracker.getYVelocity(activePointer);
			boolean dragging = scrollState == SCROLL_STATE_DRAGGING;
			resetTouch();
			if (!dragging || !fling(0, velocityY)) {
				setScrollState(SCROLL_STATE_IDLE);
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL:
			resetTouch();
			setScrollState(SCROLL_STATE_IDLE);
			break;
		}
		return true;
	}

	private boolean startDragIfPastSlop(MotionEvent e) {
		int index = e.findPointerIndex(activePointer);
		if (index < 0 || scrollState == SCROLL_STATE_DRAGGING) {
			return scrollState == SCROLL_STATE_DRAGGING;
		}
		int y = (int) (e.getY(index) + .5f);
		if (layout.j() && Math.abs(y - initialTouchY) > touchSlop) {
			lastTouchY = initialTouchY + (y > initialTouchY ? touchSlop : -touchSlop);
			getParent().requestDisallowInterceptTouchEvent(true);
			setScrollState(SCROLL_STATE_DRAGGING);
			return true;
		}
		return false;
	}

	private void onPointerUp(MotionEvent e) {
		int index = e.getActionIndex();
		if (e.getPointerId(index) == activePointer) {
			int newIndex = index == 0 ? 1 : 0;
			activePointer = e.getPointerId(newIndex);
			initialTouchY = lastTouchY = (int) (e.getY(newIndex) + .5f);
		}
	}

	private void trackVelocity(MotionEvent e) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(e);
	}

	private void resetTouch() {
		if (velocityTracker != null) {
			velocityTracker.clear();
		}
		getParent().requestDisallowInterceptTouchEvent(false);
	}

	// --- focus ---

	@Override
	public View focusSearch(View focused, int direction) {
		View result = FocusFinder.getInstance().findNextFocus(this, focused, direction);
		if (result == null && layout != null && adapter != null && !layoutOrScrolling) {
			state.itemCount = adapter.b();
			layoutOrScrolling = true;
			try {
				result = layout.onFocusSearchFailed(focused, direction, recycler, state);
			} finally {
				layoutOrScrolling = false;
			}
		}
		return result != null ? result : super.focusSearch(focused, direction);
	}

	@Override
	public void requestChildFocus(View child, View focused) {
		if (layout != null && !layoutOrScrolling && !layout.onRequestChildFocus(this, state, child, focused) && focused != null) {
			tempRect.set(0, 0, focused.getWidth(), focused.getHeight());
			if (focused != child) {
				offsetDescendantRectToMyCoords(focused, tempRect);
				offsetRectIntoDescendantCoords(child, tempRect);
			}
			requestChildRectangleOnScreen(child, tempRect, !firstLayoutComplete);
		}
		super.requestChildFocus(child, focused);
	}

	@Override
	public boolean requestChildRectangleOnScreen(View child, Rect rect, boolean immediate) {
		return layout != null && layout.requestChildRectangleOnScreen(this, child, rect, immediate);
	}

	// --- nested types ---

	/** The attached item views, in layout order. */
	public final class ChildHelper {

		/** getChildCount */
		public int a() {
			return getChildCount();
		}

		/** getChildAt(index) */
		public View b(int index) {
			return getChildAt(index);
		}
	}

	/** Supplies the items: creates a holder for a view and binds an item to it. */
	public abstract static class Adapter<VH extends ViewHolder> {

		/** The observers of the data set: a_5.a() tells them all that the data changed. */
		public final AdapterDataObservable a_5 = new AdapterDataObservable();

		/** hasStableIds: whether a(position) gives each item an id that follows it. */
		public boolean b;

		/** onCreateViewHolder(parent) */
		public abstract VH a(ViewGroup parent);

		/** onBindViewHolder(holder, position) */
		public abstract void a(VH holder, int position);

		/** getItemCount */
		public abstract int b();

		/** getItemViewType: a holder is reused only for items of the view type it was made for. */
		public int a() {
			return 0;
		}

		/** getItemId(position): what getItemId gives, for adapters that override either name. */
		public long a(int position) {
			return getItemId(position);
		}

		public long getItemId(int position) {
			return NO_ID;
		}

		/** onViewRecycled(holder): the holder's view left the screen and goes back to the pool. */
		public void a(VH holder) {
		}

		public final void setHasStableIds(boolean hasStableIds) {
			b = hasStableIds;
		}

		public final void notifyDataSetChanged() {
			a_5.a();
		}

		public final void notifyItemChanged(int position) {
			a_5.notifyItemRangeChanged(position, 1);
		}

		public final void notifyItemRangeChanged(int positionStart, int itemCount) {
			a_5.notifyItemRangeChanged(positionStart, itemCount);
		}

		public final void notifyItemInserted(int position) {
			a_5.a();
		}

		public final void notifyItemRemoved(int position) {
			a_5.a();
		}
	}

	public static final class AdapterDataObservable {
		private final ArrayList<AdapterDataObserver> observers = new ArrayList<AdapterDataObserver>();

		void register(AdapterDataObserver observer) {
			if (!observers.contains(observer)) {
				observers.add(observer);
			}
		}

		void unregister(AdapterDataObserver observer) {
			observers.remove(observer);
		}

		/** notifyChanged */
		public void a() {
			for (int i = observers.size() - 1; i >= 0; i--) {
				observers.get(i).onChanged();
			}
		}

		public void notifyItemRangeChanged(int positionStart, int itemCount) {
			for (int i = observers.size() - 1; i >= 0; i--) {
				observers.get(i).onItemRangeChanged(positionStart, itemCount);
			}
		}
	}

	final class AdapterDataObserver {
		void onChanged() {
			recycler.markAllForRebind();
			if (layout != null) {
				layout.onItemsChanged();
			}
			requestLayout();
		}

		void onItemRangeChanged(int positionStart, int itemCount) {
			recycler.markRangeForRebind(positionStart, itemCount);
			requestLayout();
		}
	}

	/** Holds an item view and the position it shows. */
	public abstract static class ViewHolder {

		/** itemView */
		public final View a;

		int position = NO_POSITION;
		long itemId = NO_ID;
		int itemViewType;
		boolean needsBind = true;
		boolean detached;

		public ViewHolder(View itemView) {
			if (itemView == null) {
				throw new IllegalArgumentException("itemView may not be null");
			}
			a = itemView;
		}

		/** getLayoutPosition */
		public int d() {
			return position;
		}

		/** getAdapterPosition: NO_POSITION while the holder waits to be bound again. */
		public int e() {
			return needsBind ? NO_POSITION : position;
		}

		public final long getItemId() {
			return itemId;
		}

		public final int getItemViewType() {
			return itemViewType;
		}
	}

	public static class LayoutParams extends ViewGroup.MarginLayoutParams {

		final Rect decorInsets = new Rect();

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
			if (source instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) source;
				setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
			}
		}
	}

	/** Hands out item views for positions, reusing attached, cached and pooled ones. */
	public final class Recycler {

		/** The views of this layout pass, by position: detached children and views handed out. */
		final SparseArray<ViewHolder> scrap = new SparseArray<ViewHolder>();
		/** Views that left recently, still bound to their positions. */
		final ArrayList<ViewHolder> cache = new ArrayList<ViewHolder>();
		/** Views waiting to be bound again, by view type. */
		final SparseArray<ArrayList<ViewHolder>> pool = new SparseArray<ArrayList<ViewHolder>>();
		int cacheSize = 2;

		/** getViewForPosition(position): a view bound to the item at that position. */
		public View b(int position) {
			return obtain(position).a;
		}

		@SuppressWarnings("unchecked")
		ViewHolder obtain(int position) {
			if (adapter == null) {
				throw new IllegalStateException("RecyclerView has no adapter");
			}
			if (position < 0 || position >= adapter.b()) {
				throw new IndexOutOfBoundsException("Invalid item position " + position + ", item count " + adapter.b());
			}
			int type = adapter.a();
			ViewHolder holder = scrap.get(position);
			if (holder != null && holder.itemViewType != type) {
				scrap.remove(position);
				discard(holder);
				holder = null;
			}
			if (holder == null) {
				for (int i = 0; i < getChildCount(); i++) {
					ViewHolder child = holderOf(getChildAt(i));
					if (child != null && child.position == position && !child.needsBind && child.itemViewType == type) {
						return child;
					}
				}
				for (int i = cache.size() - 1; i >= 0; i--) {
					ViewHolder cached = cache.get(i);
					if (cached.position == position && cached.itemViewType == type) {
						holder = cache.remove(i);
						break;
					}
				}
				if (holder == null) {
					ArrayList<ViewHolder> pooled = pool.get(type);
					if (pooled != null && !pooled.isEmpty()) {
						holder = pooled.remove(pooled.size() - 1);
					}
				}
				if (holder == null) {
					holder = adapter.a(RecyclerView.this);
					holder.itemViewType = type;
					holders.put(holder.a, holder);
				}
				scrap.put(position, holder);
			}
			if (holder.needsBind || holder.position != position) {
				holder.position = position;
				holder.itemId = adapter.b ? adapter.a(position) : NO_ID;
				adapter.a(holder, position);
				holder.needsBind = false;
			}
			ViewGroup.LayoutParams lp = holder.a.getLayoutParams();
			if (!(lp instanceof LayoutParams)) {
				holder.a.setLayoutParams(lp == null ? generateDefaultLayoutParams() : generateLayoutParams(lp));
			}
			return holder;
		}

		/** A view of the pass that was not laid out: off the parent, into the cache. */
		void discard(ViewHolder holder) {
			if (holder.detached) {
				holder.detached = false;
				removeDetachedView(holder.a, false);
			}
			cache.add(holder);
			trimCache();
		}

		void trimCache() {
			while (cache.size() > Math.max(0, cacheSize)) {
				toPool(cache.remove(0));
			}
		}

		@SuppressWarnings("unchecked")
		void toPool(ViewHolder holder) {
			if (adapter != null) {
				adapter.a(holder);
			}
			holder.needsBind = true;
			holder.position = NO_POSITION;
			ArrayList<ViewHolder> pooled = pool.get(holder.itemViewType);
			if (pooled == null) {
				pool.put(holder.itemViewType, pooled = new ArrayList<ViewHolder>());
			}
			if (pooled.size() < POOL_SIZE) {
				pooled.add(holder);
			} else {
				holders.remove(holder.a);
			}
		}

		/** Detaches every child into the scrap, keyed by the position it shows. */
		void scrapChildren() {
			for (int i = getChildCount() - 1; i >= 0; i--) {
				View child = getChildAt(i);
				ViewHolder holder = holderOf(child);
				detachViewFromParent(i);
				if (holder == null) {
					removeDetachedView(child, false);
					continue;
				}
				holder.detached = true;
				ViewHolder other = scrap.get(holder.position);
				if (other != null && other != holder) {
					discard(other);
				}
				scrap.put(holder.position, holder);
			}
		}

		void attach(ViewHolder holder) {
			if (holder.a.getParent() == RecyclerView.this && !holder.detached) {
				return;
			}
			if (holder.detached) {
				holder.detached = false;
				attachViewToParent(holder.a, -1, holder.a.getLayoutParams());
			} else {
				addViewInLayout(holder.a, -1, holder.a.getLayoutParams(), true);
			}
			holder.a.invalidate();
		}

		void recycleScrap() {
			for (int i = scrap.size() - 1; i >= 0; i--) {
				ViewHolder holder = scrap.valueAt(i);
				if (holder.detached || holder.a.getParent() == null) {
					discard(holder);
				}
			}
			scrap.clear();
		}

		/** Every view off the parent, and the pool emptied: for another adapter. */
		void clearAll() {
			recycleAll();
			pool.clear();
			holders.clear();
		}

		/** Every view off the parent and into the pool. */
		void recycleAll() {
			for (int i = getChildCount() - 1; i >= 0; i--) {
				ViewHolder holder = holderOf(getChildAt(i));
				removeViewInLayout(getChildAt(i));
				if (holder != null) {
					toPool(holder);
				}
			}
			for (int i = scrap.size() - 1; i >= 0; i--) {
				ViewHolder holder = scrap.valueAt(i);
				if (holder.detached) {
					holder.detached = false;
					removeDetachedView(holder.a, false);
				}
				toPool(holder);
			}
			scrap.clear();
			while (!cache.isEmpty()) {
				toPool(cache.remove(0));
			}
		}

		void markAllForRebind() {
			for (int i = 0; i < getChildCount(); i++) {
				ViewHolder holder = holderOf(getChildAt(i));
				if (holder != null) {
					holder.needsBind = true;
				}
			}
			for (int i = 0; i < scrap.size(); i++) {
				scrap.valueAt(i).needsBind = true;
			}
			while (!cache.isEmpty()) {
				toPool(cache.remove(0));
			}
		}

		void markRangeForRebind(int start, int count) {
			for (int i = 0; i < getChildCount(); i++) {
				ViewHolder holder = holderOf(getChildAt(i));
				if (holder != null && holder.position >= start && holder.position < start + count) {
					holder.needsBind = true;
				}
			}
			for (ViewHolder holder : cache) {
				if (holder.position >= start && holder.position < start + count) {
					holder.needsBind = true;
				}
			}
		}
	}

	/** What a layout pass knows about the data. */
	public static class State {
		int itemCount;

		public int getItemCount() {
			return itemCount;
		}
	}

	/** Places the item views; subclasses fill the view from a Recycler. */
	public abstract static class LayoutManager {

		/** The RecyclerView laid out, or null. */
		public RecyclerView r;

		/** Width and height of the RecyclerView. */
		public int y;
		public int z;

		int widthMode;
		int heightMode;

		void setRecyclerView(RecyclerView recyclerView) {
			r = recyclerView;
			if (recyclerView == null) {
				y = z = 0;
				widthMode = heightMode = MeasureSpec.EXACTLY;
			} else {
				setExactSize(recyclerView.getWidth(), recyclerView.getHeight());
			}
		}

		void setMeasureSpecs(int widthSpec, int heightSpec) {
			y = MeasureSpec.getSize(widthSpec);
			widthMode = MeasureSpec.getMode(widthSpec);
			z = MeasureSpec.getSize(heightSpec);
			heightMode = MeasureSpec.getMode(heightSpec);
			if (widthMode == MeasureSpec.UNSPECIFIED) {
				y = 0;
			}
			if (heightMode == MeasureSpec.UNSPECIFIED) {
				z = 0;
			}
		}

		void setExactSize(int width, int height) {
			y = width;
			z = height;
			widthMode = heightMode = MeasureSpec.EXACTLY;
		}

		public static int chooseSize(int spec, int desired, int min) {
			int mode = MeasureSpec.getMode(spec);
			int size = MeasureSpec.getSize(spec);
			switch (mode) {
			case MeasureSpec.EXACTLY:
				return size;
			case MeasureSpec.AT_MOST:
				return Math.min(size, Math.max(desired, min));
			default:
				return Math.max(desired, min);
			}
		}

		public void requestLayout() {
			if (r != null) {
				r.requestLayout();
			}
		}

		/** getChildCount */
		public int q() {
			return r != null ? r.getChildCount() : 0;
		}

		/** getChildAt(index) */
		public View g(int index) {
			return r != null ? r.getChildAt(index) : null;
		}

		/** getPaddingLeft */
		public int r() {
			return r != null ? r.getPaddingLeft() : 0;
		}

		/** getPaddingTop */
		public int s() {
			return r != null ? r.getPaddingTop() : 0;
		}

		/** getPaddingRight */
		public int t() {
			return r != null ? r.getPaddingRight() : 0;
		}

		/** getPaddingBottom */
		public int u() {
			return r != null ? r.getPaddingBottom() : 0;
		}

		/** getItemCount: the adapter's item count */
		public int v() {
			return r != null && r.adapter != null ? r.adapter.b() : 0;
		}

		/** getPosition(view) */
		public int a(View view) {
			return e(view);
		}

		public View findViewByPosition(int position) {
			ViewHolder holder = r != null ? r.c(position) : null;
			return holder != null ? holder.a : null;
		}

		/** measureChildWithMargins(child, 0, 0), in the full width of the RecyclerView */
		public void b(View child) {
			measureInCell(child, y - r() - t());
		}

		/** getDecoratedMeasuredWidth(child) */
		public int c(View child) {
			Rect insets = ((LayoutParams) child.getLayoutParams()).decorInsets;
			return child.getMeasuredWidth() + insets.left + insets.right;
		}

		/** getDecoratedMeasuredHeight(child) */
		public int d(View child) {
			Rect insets = ((LayoutParams) child.getLayoutParams()).decorInsets;
			return child.getMeasuredHeight() + insets.top + insets.bottom;
		}

		/** canScrollVertically */
		public boolean j() {
			return false;
		}

		public boolean canScrollHorizontally() {
			return false;
		}

		/** Whether the items can move further in that direction (negative: towards the start). */
		protected boolean canScrollVertically(int direction) {
			return false;
		}

		public void onMeasure(Recycler recycler, State state, int widthSpec, int heightSpec) {
			r.defaultOnMeasure(widthSpec, heightSpec);
		}

		public void onLayoutChildren(Recycler recycler, State state) {
		}

		public int scrollVerticallyBy(int dy, Recycler recycler, State state) {
			return 0;
		}

		public int scrollHorizontallyBy(int dx, Recycler recycler, State state) {
			return 0;
		}

		public void scrollToPosition(int position) {
		}

		public void smoothScrollToPosition(RecyclerView recyclerView, State state, int position) {
			recyclerView.positionScroller.start(position);
		}

		public int computeVerticalScrollOffset(State state) {
			return 0;
		}

		public int computeVerticalScrollExtent(State state) {
			return 0;
		}

		public int computeVerticalScrollRange(State state) {
			return 0;
		}

		public View onFocusSearchFailed(View focused, int direction, Recycler recycler, State state) {
			return null;
		}

		public boolean onRequestChildFocus(RecyclerView parent, State state, View child, View focused) {
			return false;
		}

		/** Scrolls the least that brings the rectangle of the child into the padded area. */
		public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
			int parentLeft = r();
			int parentTop = s();
			int parentRight = y - t();
			int parentBottom = z - u();
			int childLeft = child.getLeft() + rect.left - child.getScrollX();
			int childTop = child.getTop() + rect.top - child.getScrollY();
			int childRight = childLeft + rect.width();
			int childBottom = childTop + rect.height();
			int offScreenLeft = Math.min(0, childLeft - parentLeft);
			int offScreenTop = Math.min(0, childTop - parentTop);
			int offScreenRight = Math.max(0, childRight - parentRight);
			int offScreenBottom = Math.max(0, childBottom - parentBottom);
			int dx = offScreenLeft != 0 ? offScreenLeft : Math.min(childLeft - parentLeft, offScreenRight);
			int dy = offScreenTop != 0 ? offScreenTop : Math.min(childTop - parentTop, offScreenBottom);
			if (dx != 0 || dy != 0) {
				if (immediate) {
					parent.scrollBy(dx, dy);
				} else {
					parent.smoothScrollBy(dx, dy);
				}
				return true;
			}
			return false;
		}

		/** The data changed: positions and spans are to be worked out again. */
		protected void onItemsChanged() {
		}

		/** Whether the views are given back to the pool when the RecyclerView leaves its window. */
		protected boolean recycleChildrenOnDetach() {
			return false;
		}

		// helpers for the layouts

		/** The view for a position, kept for the current pass. */
		protected final View obtainView(Recycler recycler, int position) {
			return recycler.obtain(position).a;
		}

		/** Starts a pass: the attached views go to the scrap, to be laid out again or recycled. */
		protected final void scrapChildren(Recycler recycler) {
			recycler.scrapChildren();
		}

		/** The views of the pass for positions before the given one go back to the recycler now, for reuse below. */
		protected final void recycleScrapBefore(Recycler recycler, int position) {
			for (int i = recycler.scrap.size() - 1; i >= 0; i--) {
				if (recycler.scrap.keyAt(i) < position) {
					ViewHolder holder = recycler.scrap.valueAt(i);
					recycler.scrap.removeAt(i);
					if (holder.detached || holder.a.getParent() == null) {
						recycler.discard(holder);
					}
				}
			}
		}

		/** Ends a pass: the views of the pass that were not laid out go back to the recycler. */
		protected final void recycleScrap(Recycler recycler) {
			recycler.recycleScrap();
		}

		/**
		 * Measures the child for a cell cellWidth wide; heights follow the child's own layout
		 * params, the item decorations add their offsets.
		 */
		protected final void measureInCell(View child, int cellWidth) {
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			Rect insets = r.decorInsets(child);
			int widthSpec = childMeasureSpec(Math.max(0, cellWidth), widthMode,
					insets.left + insets.right + lp.leftMargin + lp.rightMargin, lp.width, canScrollHorizontally());
			int heightSpec = childMeasureSpec(Math.max(0, z - s() - u()), heightMode,
					insets.top + insets.bottom + lp.topMargin + lp.bottomMargin, lp.height, j());
			child.measure(widthSpec, heightSpec);
		}

		private static int childMeasureSpec(int parentSize, int parentMode, int padding, int childDimension,
				boolean canScroll) {
			int size = Math.max(0, parentSize - padding);
			if (childDimension >= 0) {
				return MeasureSpec.makeMeasureSpec(childDimension, MeasureSpec.EXACTLY);
			}
			if (canScroll) {
				if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT && parentMode != MeasureSpec.UNSPECIFIED) {
					return MeasureSpec.makeMeasureSpec(size, parentMode);
				}
				return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			}
			if (parentMode == MeasureSpec.UNSPECIFIED) {
				return MeasureSpec.makeMeasureSpec(childDimension == ViewGroup.LayoutParams.MATCH_PARENT ? size : 0,
						MeasureSpec.UNSPECIFIED);
			}
			return MeasureSpec.makeMeasureSpec(size,
					childDimension == ViewGroup.LayoutParams.MATCH_PARENT ? parentMode : MeasureSpec.AT_MOST);
		}

		/** The measured width of the child with its decorations and margins. */
		protected final int widthInCell(View child) {
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			return c(child) + lp.leftMargin + lp.rightMargin;
		}

		/** The measured height of the child with its decorations and margins. */
		protected final int heightInCell(View child) {
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			return d(child) + lp.topMargin + lp.bottomMargin;
		}

		/** Attaches the measured child of this pass and lays it out with its cell at left, top. */
		protected final void layoutInCell(Recycler recycler, View child, int left, int top) {
			ViewHolder holder = r.holderOf(child);
			recycler.scrap.remove(holder.position);
			recycler.attach(holder);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int l = left + lp.leftMargin + lp.decorInsets.left;
			int t = top + lp.topMargin + lp.decorInsets.top;
			child.layout(l, t, l + child.getMeasuredWidth(), t + child.getMeasuredHeight());
		}

		protected final void setMeasuredDimension(int width, int height) {
			r.setMeasuredSize(width, height);
		}

		protected final int getMinimumWidth() {
			return r.getSuggestedMinimumWidth();
		}

		protected final int getMinimumHeight() {
			return r.getSuggestedMinimumHeight();
		}
	}

	/** Draws around and adds offsets to the item views. */
	public abstract static class ItemDecoration {

		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
			outRect.set(0, 0, 0, 0);
		}

		public void onDraw(Canvas c, RecyclerView parent, State state) {
		}

		public void onDrawOver(Canvas c, RecyclerView parent, State state) {
		}
	}

	public abstract static class OnScrollListener {

		/** newState is SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING or SCROLL_STATE_SETTLING. */
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		}

		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		}
	}

	/** Would animate item changes; this RecyclerView shows every change at once. */
	public abstract static class ItemAnimator {
	}
}
