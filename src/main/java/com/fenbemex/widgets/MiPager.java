/*
 * A pager container that lays its child pages side by side with a separator gap and scrolls
 * between them with a Scroller. It also handles swipe, pinch-zoom and multi-finger drag-and-drop
 * over the page grids. onInterceptTouchEvent decides whether a touch is a horizontal swipe, a
 * pinch or a drag, and takes it over in those cases. onTouchEvent then follows the finger and, on
 * release, picks a target page for scrollToPage. computeScroll runs the animation and, once it
 * ends, commits pendingPage as currentPage and notifies the PageListener. While a drag set is
 * held, moves highlight drop targets, scroll pages at the screen edges, drive fast scrolling and
 * position the item-count overlay drawn by the ancestor MiDrawer. The static doublePage flag shows
 * two half-width pages at once and halves every page offset.
 */
package com.fenbemex.widgets;

import app.util.ViewTinter;
import app.util.AndroidVersion;
import app.util.AppUtils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Scroller;

import com.fenbemex.AppImpl;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Each child is a container whose child at index 0 is a PageGridView; getPageView, getGrids and
 * recycleView all cast on that basis.
 */
public final class MiPager extends ViewGroup {
    /**
     * Pixel width of the gap between pages, taken from the separator drawable in init. It is
     * static, so every pager shares the value set by whichever instance ran init last.
     */
    public static int pageGap;
    /**
     * One sixth of the measured width (or height), recomputed on each measure. It is the extra
     * distance a swipe may scroll past the last page when the swipe-new-tab setting is on.
     */
    private static int edgeSize;
    /**
     * Pointer count recorded at the latest down or pointer-down. It multiplies finger scroll
     * distance and sets how many pages a fling moves.
     */
    public static int touchCount = 1;
    /**
     * Height of the drag-count overlay box, which is also how far its top sits above the finger.
     */
    private final int overlayPadding = SizeUtils.dpToPx(60);
    private final Handler handler = AppImpl.getHandler();
    private final FastScroller2 fastScroller = new FastScroller2();
    public PageGridView currentGrid;
    public boolean blocked;
    /**
     * Index of the focused page. It can fall out of range after children are removed, so readers
     * pass it through clampPage or getFocusedPage.
     */
    int currentPage;
    StateChangeListener stateListener;
    /**
     * Page to commit as current when the running scroll animation finishes, or -1 when nothing is
     * pending.
     */
    private int pendingPage = -1;
    private Context context;
    private boolean initialized;
    private Drawable separatorLeft, separatorRight;
    private int overlayColor;
    private MiDrawer overlayDrawer;
    /**
     * Non-null only while a multi-finger drag holds items. Many touch and drawing branches test
     * it.
     */
    private Set<FileInfo> dragItems;
    private float overlayTextWidth;
    private String overlayText;
    private boolean horizontal = true;
    private PageListener stuffListener;
    /**
     * With overlayDrawn, this delays the drag-count overlay until 700 ms after the drag set is
     * first assigned.
     */
    private long dragStartTime;
    private boolean overlayDrawn;
    private long lastDragTime;
    /**
     * firstDragPos and lastDragPos hold the last range of adapter positions under the fingers, so
     * the listener is only asked again when the range changes. selectedItem is the highlighted
     * drop-target position, or -1.
     */
    private int firstDragPos = -1, lastDragPos = -1, selectedItem = -1;
    private float touchX, touchY;
    private long lastEdgeScrollTime;
    private PageGridView touchedGrid;
    /**
     * Cleared when an edge scroll starts during a drag, so no drop target is highlighted on the
     * page being left. It is set again whenever a page becomes current.
     */
    private boolean allowSelection = true;
    private boolean wasScrolled;
    private Scroller scroller;
    private VelocityTracker velocityTracker;
    private float downX, downY, totalDx, totalDy;
    /**
     * Minimum fling speed in pixels per second, set to 100 dp.
     */
    private int flingThreshold;
    private float downRawX;
    private float scrollDelta;
    private int touchSlop;
    /**
     * 0 while the gesture is undecided, 1 for a horizontal page swipe, 2 for a vertical move left
     * to the grid. The branches for 3 only redraw.
     */
    private int gestureState = 0;
    private int maxFlingVelocity;
    /**
     * Dual-panel mode, in which two pages are visible side by side. It is static and refreshed by
     * updateDoublePage.
     */
    static boolean doublePage;
    /**
     * Size along the paging axis at the previous measure, -1 before the first one. A change
     * triggers a snap back to the focused page.
     */
    private int lastMeasuredSize = -1;

    public MiPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init reads this field for the Scroller and the window metrics, so it must be set before
        // init runs.
        this.context = context;
        init();
    }

    /**
     * Handles only children of type android.a.c.g.b_2: it calls that child's b() and detaches the
     * adapter from the grid at its index 0. Null or other children are ignored.
     */
    private static void recycleView(View child) {
        if (child != null && child instanceof android.a.c.g.b_2) {
            ((android.a.c.g.b_2) child).b();
            ((PageGridView) ((ViewGroup) child).getChildAt(0)).setAdapter(null);
        }
    }

    /**
     * Clears the drop-target highlight. highlightIndex is reset before notifyItemChanged so that
     * the rebind draws the item unhighlighted. Passing true also stops edge fast scrolling.
     */
    private void finishDrag(boolean excludePage) {
        if (excludePage) {
            fastScroller.stop();
        }

        if (selectedItem != -1) {
            int pos = selectedItem;
            selectedItem = -1;
            currentGrid.getIAdapter().highlightIndex = -1;
            currentGrid.getIAdapter().notifyItemChanged(pos);
        }
    }

    /**
     * Only in dual-panel mode: moves focus to the neighbouring pane without scrolling when x plus
     * the scroll offset lies past the current page's edge. Example: width 1080 and no gap gives
     * pages 540 wide; with currentPage 0 at scroll 0, x = 800 exceeds right = 540, so page 1
     * becomes current. Returns true if focus moved.
     */
    private boolean pageOnScroll(float x) {
        if (doublePage) {
            if (getScrollX() + x > getChildAt(currentPage).getRight()) {
                currentPage = clampPage(currentPage + 1);
                selectPage(currentPage);
            } else if (getScrollX() + x < getChildAt(currentPage).getLeft()) {
                currentPage = clampPage(currentPage - 1);
                selectPage(currentPage);
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Clearing the remembered range forces updateDragItems to call collectDragItems for the new
     * finger layout. Nothing happens without a listener or below SDK 9.
     */
    private boolean handleDrag(MotionEvent event, PageGridView grid) {
        if (stuffListener != null && AndroidVersion.atLeastSdk9()) {
            firstDragPos = -1;
            lastDragPos = -1;
            return updateDragItems(event, grid);
        }
        return false;
    }

    /**
     * Keeps a page index within 0..count-1. Example with 3 pages: 5 becomes 2 and -1 becomes 0.
     * With no children the result is 0, because max(0, -1) is 0.
     */
    private int clampPage(int page) {
        return Math.max(0, Math.min(page, getCount() - 1));
    }

    /**
     * Finds the lowest and highest grid positions under the first touchCount pointers and hands
     * that range to collectDragItems. Calls are throttled to one every 100 ms, and throttled calls
     * still return true so callers treat the drag as live. Example: fingers over positions 7 and 3
     * give min 3 and max 7. Any exception while reading pointers or positions makes it return
     * false.
     */
    @TargetApi(9)
    private boolean updateDragItems(MotionEvent event, PageGridView grid) {
        boolean ret = grid != null && grid.getIAdapter() != null
                && grid.getIAdapter().dragEnabled;
        if (!ret) {
            return false;
        }

        long now = System.currentTimeMillis();
        if (now < lastDragTime + 100) {
            return true;
        }

        lastDragTime = now;

        try {
            int min = -1, max = -1;

            for (int i = 0; i < touchCount; i++) {
                int x = (int) event.getX(i);
                int y = (int) event.getY(i);

                // In dual-panel mode a touch on the right pane is shifted left by one grid width
                // so that findPositionAt gets grid-relative coordinates.
                if (doublePage && x > grid.getWidth()) {
                    x -= grid.getWidth();
                }

                int pos = grid.findPositionAt(x, y);
                if (pos >= 0) {
                    // min starts at -1, so the first hit sets it directly. max can simply take the
                    // larger value, because -1 is below every valid position.
                    if (min == -1) {
                        min = pos;
                    } else {
                        min = Math.min(min, pos);
                    }
                    max = Math.max(max, pos);
                }
            }

            if (stuffListener != null && min >= 0 && max >= 0) {
                // The drag set is only rebuilt, and the overlay restarted, when the position range
                // actually changes.
                if (firstDragPos != min || lastDragPos != max) {
                    firstDragPos = min;
                    lastDragPos = max;

                    setDragContains(stuffListener.collectDragItems(grid, min,
                            max));
                }
            }

            return true;
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * Makes the grid at position current and reports onPageSettled without scrolling. Any drop
     * highlight is cleared first, since it belongs to the previous grid.
     */
    private void selectPage(int position) {
        if (dragItems != null) {
            finishDrag(false);
        }

        currentGrid = (PageGridView) getPageView(position);

        if (stuffListener != null) {
            stuffListener.onPageSettled(position);
        }

        invalidate();
    }

    public static boolean isDoublePage() {
        return doublePage;
    }

    /**
     * Dual-panel mode needs both a large screen and the dual-panel setting. init calls this, so
     * the flag is current whenever a pager is set up.
     */
    public static void updateDoublePage() {
        doublePage = AppImpl.isLargeScreen && AppImpl.settings.getDualPanel();
    }

    /**
     * Picks the current grid on demand if none is set. Returns true when the first item is visible
     * and its top sits exactly at the grid's top padding, or when the grid is empty; the count
     * check keeps a missing child0 from being read.
     */
    private boolean isGridAtTop() {
        if (currentGrid == null) {
            currentGrid = (PageGridView) getPageView(currentPage);
            allowSelection = true;
        }

        View child0 = currentGrid.getChildAt(0);

        boolean ret = currentGrid.getFirstVisiblePosition() == 0
                && (currentGrid.getCount() == 0 || child0.getTop() == currentGrid
                .getPaddingTop());

        return ret;
    }

    /**
     * Zero when the tab bar is shown. Otherwise it is the selected indicator drawable's intrinsic
     * height, which also serves as the pager's top padding.
     */
    private int getIndicatorHeight() {
        if (AppImpl.settings.getShowTabBar()) {
            return 0;
        } else {
            return Theme.getTabIndicatorSelected().getIntrinsicHeight();
        }
    }

    /**
     * Touches are ignored when the blocked flag is set, when the grid's b_2 parent has d set, or
     * while the grid's own fast scroller is dragging. In that case intercept returns false and
     * onTouchEvent consumes the event.
     */
    private boolean isTouchBlocked() {
        boolean stateBlocked = (currentGrid != null
                && currentGrid.getParent() instanceof android.a.c.g.b_2 && ((android.a.c.g.b_2) currentGrid
                .getParent()).d);

        return blocked || stateBlocked
                || (currentGrid != null && currentGrid.fastScroller.dragging);
    }

    /**
     * Resolves the drop target under the last touch point. The drop is reported unless it lands on
     * one of the dragged items; an empty area reports a null item. dragItems is cleared directly,
     * and the following invalidate hides the overlay because the set is now null.
     */
    private void dropDragItems() {
        finishDrag(true);

        if (dragItems == null) {
            return;
        }

        if (stuffListener != null) {
            int x = (int) touchX;
            if (doublePage && x > currentGrid.getWidth()) {
                x -= currentGrid.getWidth();
            }
            int pos = currentGrid.findPositionAt(x, (int) touchY);

            FileInfo item = null;
            if (pos >= 0 && pos < currentGrid.getCount()) {
                item = currentGrid.getIAdapter().getItem(pos);
            }
            if (item == null || !dragItems.contains(item)) {
                stuffListener.onItemDropped(item, currentGrid.getIAdapter().currentDir);
            }
        }

        dragItems = null;
        invalidate();
    }

    /**
     * Child index equals page index, because onLayout places children in child order.
     */
    public final View getPageView(int position) {
        ViewGroup vg = (ViewGroup) getChildAt(position);
        return vg.getChildAt(0);
    }

    /**
     * The order matters: updateDoublePage and pageGap must be set before the first measure and
     * layout, since both feed the page offset maths.
     */
    public final void init() {
        setWillNotDraw(false);

        overlayDrawer = null;

        updateDoublePage();

        separatorLeft = Theme
                .getDrawable(R.drawable.page_separator, true);
        // REPEAT tiling lets the separator bitmap fill the tall bounds it is given in draw.
        if (separatorLeft instanceof BitmapDrawable) {
            ((BitmapDrawable) separatorLeft).setTileModeXY(Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT);
        }
        pageGap = separatorLeft.getIntrinsicWidth();

        setPersistentDrawingCache(ViewGroup.PERSISTENT_SCROLLING_CACHE);
        setChildrenDrawingCacheEnabled(true);
        setAlwaysDrawnWithCacheEnabled(true);

        scroller = new Scroller(context, Theme.getInterpolator(R.anim.pager_interpolator));
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);
        // Example: density 2.0 gives a fling threshold of 200 px/s.
        flingThreshold = (int) (metrics.density * 100);

        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();

        setVerticalFadingEdgeEnabled(false);
        setVerticalScrollBarEnabled(false);

        ViewTinter.setBackground(this, Theme.getDrawable(
                R.drawable.container_bg, true));

        // Page offsets are computed from zero, so the pager itself keeps no padding.
        setPadding(0, 0, 0, 0);
    }

    /**
     * Uses super.removeView so that the override does not recycle the child and strip its adapter.
     * The addView override then reports onPagesChanged.
     */
    public final void moveView(int oldPos, int newPos) {
        View child = getChildAt(oldPos);
        super.removeView(child);
        addView(child, newPos);
    }

    /**
     * Animates to the offset of page currentPage and commits pendingPage once the scroll finishes;
     * the two differ in dual-panel mode, where the scroll targets the left pane. A negative
     * duration means 320 ms per page of distance. Example: width 1080, gap 20, page size 1110,
     * scrolling from 1110 to page 2 gives delta 1110 and 320 ms. In dual mode the page size is
     * 555, so from 0 to page 2 takes 640 ms.
     */
    final void scrollToPage(int currentPage, int pendingPage, int duration) {
        int current = clampPage(currentPage);
        this.pendingPage = clampPage(pendingPage);

        int pageSize = horizontal ? getWidth() : getHeight();
        pageSize += pageGap;
        if (doublePage) {
            pageSize = pageSize / 2;
        }
        int delta = current * pageSize
                - (horizontal ? getScrollX() : getScrollY());
        if (duration < 0) {
            duration = (int) (((float) Math.abs(delta) / pageSize) * 320);
        }

        if (horizontal) {
            scroller.startScroll(getScrollX(), 0, delta, 0, duration);
        } else {
            scroller.startScroll(0, getScrollY(), 0, delta, duration);
        }

        invalidate();
    }

    /**
     * Updates focus and calls onPageShown even before the first measure, but then returns false
     * without scrolling, because the first onMeasure jumps to currentPage. A jump in dual-panel
     * mode shifts the last page left by half a width so it shows in the right pane. Example: width
     * 1080, no gap, 4 pages, page 3: delta 1620 - 540 = 1080, showing pages 2 and 3.
     */
    public final boolean setCurrentItem(int position, boolean smoothScroll) {
        currentPage = clampPage(position);
        currentGrid = (PageGridView) getPageView(currentPage);
        allowSelection = true;

        if (stuffListener != null) {
            stuffListener.onPageShown(currentPage);
        }

        if (!initialized) {
            return false;
        }

        if (smoothScroll) {
            scrollToPage(currentPage, currentPage, 320);
        } else {
            if (doublePage) {
                int delta = currentPage * (getWidth() + pageGap) / 2;
                if (currentPage == getCount() - 1) {
                    int w = getWidth() + pageGap;
                    delta -= w / 2;
                }
                scrollTo(delta, 0);
            } else {
                int delta = currentPage * (getWidth() + pageGap);
                scrollTo(delta, 0);
            }

        }

        invalidate();
        return true;
    }

    @Override
    public final void addView(View child, int index) {
        super.addView(child, index);

        if (stuffListener != null) {
            stuffListener.onPagesChanged();
        }
    }

    /**
     * Compares the scroller's current x with the current page's offset minus one width (half a
     * width in dual mode). Example: single mode, width 1080, no gap, currentPage 2: the threshold
     * is 1080, so a scroller x of 1000 returns true. draw uses this to shift the dual-mode
     * indicator.
     */
    public final boolean isPastPageMidpoint() {
        int sx;
        if (doublePage) {
            sx = currentPage * (getWidth() + pageGap) / 2;
            sx -= getWidth() / 2;
        } else {
            sx = currentPage * (getWidth() + pageGap);
            sx -= getWidth();
        }
        return sx > scroller.getCurrX();
    }

    /**
     * Called while drawing: it applies the next scroller position and asks for another frame. Once
     * the scroller has finished, a pending page is committed and onPageSettled fires only if the
     * page actually changed.
     */
    @Override
    public final void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }

        if (scroller.isFinished() && pendingPage != -1) {
            pendingPage = clampPage(pendingPage);
            boolean scrolled = currentPage != pendingPage;
            currentPage = pendingPage;
            currentGrid = (PageGridView) getPageView(currentPage);
            allowSelection = true;

            if (stuffListener != null && scrolled) {
                stuffListener.onPageSettled(pendingPage);
            }

            pendingPage = -1;
        }
    }

    /**
     * True when every page already fits on screen: one page, or two in dual-panel mode.
     */
    public final boolean isSinglePage() {
        int limit = doublePage ? 2 : 1;
        return getCount() <= limit;
    }

    @Override
    protected final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    /**
     * Draws over the children at the current scroll offset, so these decorations stay fixed on
     * screen: bar shadows, the tab indicator track and its selected slot, and the separators in
     * the page gaps.
     */
    @Override
    public final void draw(Canvas canvas) {
        super.draw(canvas);

        int left = getScrollX();
        int top = getScrollY();

        top += stuffListener != null ? stuffListener.getTopOffset() : 0;

        int top2 = getScrollY();
        top2 -= stuffListener != null ? stuffListener.getBottomOffset() : 0;

        int width = getWidth();
        int count = getCount();

        // Shadows are drawn only on SDK 9 or later and when Theme.backgroundDim is at least 100.
        if (AndroidVersion.getSdkInt() >= 9 && Theme.backgroundDim >= 100) {
            if (Theme.getBarShadowTop() != null) {
                Theme.getBarShadowTop().setBounds(left, top, left + getWidth(),
                        top + Theme.getBarShadowTop().getMinimumHeight());
                Theme.getBarShadowTop().draw(canvas);
            }

            if (Theme.getBarShadowBottom() != null) {
                Theme.getBarShadowBottom().setBounds(
                        left,
                        getHeight() + top2
                                - Theme.getBarShadowBottom()
                                .getMinimumHeight(), left + getWidth(),
                        top2 + getHeight());
                Theme.getBarShadowBottom().draw(canvas);
            }
        }

        top += -getTopPadding();

        if (!AppImpl.settings.getShowTabBar() && Theme.getTabIndicatorDefault() != null) {
            Theme.getTabIndicatorDefault().setBounds(left, top,
                    left + width, top + getIndicatorHeight());
            Theme.getTabIndicatorDefault().draw(canvas);
        }

        // The selected slot is width/count wide and moves in proportion to the scroll. Example:
        // single mode, width 1000, no gap, 4 pages, showing page 2 at scroll 2000: pos = 2000 +
        // 500, which is 500 px from the screen's left edge, slot 2 of four 250 px slots.
        if (!AppImpl.settings.getShowTabBar() && Theme.getTabIndicatorSelected() != null && count > 1 && getIndicatorHeight() > 0) {
            int iWidth = width / count;
            int pos;
            if (doublePage) {
                pos = left + (2 * (left / count));
                if (isPastPageMidpoint()) {
                    pos += iWidth;
                }
            } else {
                pos = left + (left / count);
            }

            Theme.getTabIndicatorSelected()
                    .setBounds(pos, top, pos + iWidth, top + getIndicatorHeight());
            Theme.getTabIndicatorSelected().draw(canvas);
        }

        // Separators need at least two pages and a positive gap.
        if (count <= 1 || pageGap <= 0) {
            return;
        }

        // modulo is how far the view has scrolled past the start of a page slot, and postfix is
        // where the gap after that page begins. Example: width 1000, gap 20, scroll 1500: slot
        // 1020, modulo 480, postfix 2020, the gap after page 1. Nothing is drawn when sitting
        // exactly on a page or at or past the last page.
        int page = width + pageGap;
        int modulo = left % page;

        int postfix = left + width - modulo;

        if (modulo != 0 && left < page * (count - 1)) {
            int t = stuffListener != null ? stuffListener.getTopOffset() : 0;

            separatorLeft.setBounds(postfix, t, postfix + pageGap, getBottom());
            separatorLeft.draw(canvas);
        }

        // In dual mode the gap between the two panes sits half a slot left or right of the first
        // separator, depending on which half modulo falls in. A separate copy of the drawable is
        // made because one drawable holds one set of bounds.
        if (doublePage) {
            int pageHalfWidth = (width + pageGap) / 2;

            if (modulo <= width / 2) {
                postfix -= pageHalfWidth;
            } else {
                postfix += pageHalfWidth;
            }

            if (separatorRight == null) {
                separatorRight = Theme
                        .copyDrawable(separatorLeft);
            }

            int t = getTopPadding();
            t += stuffListener != null ? stuffListener.getTopOffset() : 0;

            separatorRight.setBounds(postfix, t, postfix + pageGap,
                    getBottom());
            separatorRight.draw(canvas);
        }
    }

    public final boolean hasDragItems() {
        return dragItems != null;
    }

    /**
     * Sums lastVisible - firstVisible for each grid. Example: a grid showing positions 0 to 11
     * adds 11.
     */
    public final int getAllItemsCount() {
        int ret = 0;

        for (PageGridView grid : getGrids()) {
            ret += grid.getLastVisiblePosition() - grid.getFirstVisiblePosition();
        }

        return ret;
    }

    public final int getCount() {
        return getChildCount();
    }

    /**
     * Same clamping as clampPage, exposed publicly.
     */
    public final int getFocusedPage() {
        return Math.max(0, Math.min(currentPage, getCount() - 1));
    }

    public final PageGridView[] getGrids() {
        int len = getCount();
        PageGridView[] arr = new PageGridView[len];
        for (int i = 0; i < len; i++) {
            arr[i] = (PageGridView) getPageView(i);
        }
        return arr;
    }

    /**
     * Current directory of each page's adapter, in child order.
     */
    public final List<String> getTabUris() {
        List<String> ret = new ArrayList<String>();
        for (PageGridView gv : getGrids()) {
            ret.add(gv.getIAdapter().currentDir);
        }
        return ret;
    }

    public final int getTopPadding() {
        return getIndicatorHeight();
    }

    /**
     * The overlay appears only when a drawer exists, items are held, the text is non-empty, and
     * either it was already shown or 700 ms have passed since the drag started. Otherwise any old
     * title is cleared. The box is centred on the finger with its bottom at the finger, and it is
     * at least 3×size10 wide plus 4×size10 of padding. Example: text 20 wide with size10 = 10
     * gives w = 70, and touchX 200 gives x = 165.
     */
    @Override
    public final void invalidate() {
        if (overlayDrawer == null
                || dragItems == null
                || TextUtils.isEmpty(overlayText)
                || (!overlayDrawn && System.currentTimeMillis() <= dragStartTime + 700)) {
            if (overlayDrawer != null && overlayDrawer.title != null) {
                overlayDrawer.title = null;
                overlayDrawer.invalidate();
            }
        } else {
            overlayDrawn = true;

            int w = (int) Math.max(overlayTextWidth, SizeUtils.size10 * 3) + SizeUtils.size10 * 4;
            int x = (int) (touchX + -(w / 2));
            int y = (int) touchY - overlayPadding;
            overlayDrawer.shadowDrawable.setBounds(x, y, x + w, y + overlayPadding);

            overlayDrawer.titlePaint.setColor(overlayColor);
            overlayDrawer.titlePosition.set(
                    x + (w - overlayTextWidth) / 2f,
                    y + (overlayPadding - (overlayDrawer.titlePaint.descent() + overlayDrawer.titlePaint.ascent())) / 2f);

            overlayDrawer.title = overlayText;
            overlayDrawer.invalidate();
        }

        super.invalidate();
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes the rest of the gesture away from the grid for a swipe, pinch or
        // drag. Otherwise the grid keeps the events.
        if (isTouchBlocked()) {
            return false;
        }

        touchedGrid = currentGrid;
        touchX = (int) ev.getX();
        touchY = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Unless the grid handles touches itself, pinch state is reset before any held
                // drag items are dropped.
                if (touchedGrid != null && !touchedGrid.interceptTouches) {
                    touchedGrid.setZooming(false);
                    touchedGrid.horizontalPinch = touchedGrid.verticalPinch = false;
                    touchedGrid = null;
                }
                dropDragItems();
                gestureState = 0;
                return false;

            case MotionEvent.ACTION_POINTER_DOWN:
                touchCount = ev.getPointerCount();

                if (touchedGrid != null && !touchedGrid.interceptTouches) {
                    // When the listener disallows dragging, a second finger starts a pinch
                    // instead. The grid records its base item size, its padding and the starting
                    // span between the two fingers. Example: fingers at (100,200) and (400,600)
                    // give pinchStartX 300 and pinchStartY 400.
                    if (stuffListener != null && !stuffListener.isDragAllowed()) {
                        // remember the starting state of the pinch gesture
                        PageGridView grid = touchedGrid;
                        if (grid.getIAdapter() != null) {
                            grid.getIAdapter();
                            grid.pinchEnabled = true;
                            if (grid.pinchEnabled) {
                                grid.baseColumnWidth = grid.getIAdapter().gridConfig.itemHeight > 0 ? grid.getIAdapter().gridConfig.itemHeight : grid.getItemWidthForMode(grid.getIAdapter().gridConfig.viewMode);
                                grid.baseRowHeight = grid.getIAdapter().gridConfig.itemPadding;
                                int spanX = (int) (ev.getX(0) - ev.getX(1));
                                int spanY = (int) (ev.getY(0) - ev.getY(1));
                                grid.pinchStartX = Math.abs(spanX);
                                grid.pinchStartY = Math.abs(spanY);
                                grid.pinchStartDistance = AppUtils.distance(spanX, spanY);
                                grid.horizontalPinch = false;
                                grid.verticalPinch = false;
                            }
                        }
                        return false;
                    }
                }

                // Otherwise a second finger starts a multi-finger drag if the grid allows it.
                if (handleDrag(ev, currentGrid)) {
                    return true;

                }

                break;

            case MotionEvent.ACTION_DOWN:
                touchCount = ev.getPointerCount();

                downRawX = ev.getRawX();
                downY = ev.getY();
                downX = ev.getX();
                totalDx = 0;
                totalDy = 0;

                // In dual-panel mode this focuses the pane under the finger; raw screen x is used.
                pageOnScroll(ev.getRawX());

                break;

            case MotionEvent.ACTION_MOVE:
                if (touchedGrid != null && !touchedGrid.interceptTouches
                        && touchedGrid.handlePinchZoom(ev)) {
                    touchedGrid.setZooming(true);

                    return true;
                }

                // A held drag set or an already chosen gesture keeps the events with the pager.
                if (dragItems != null) {
                    return true;
                }

                if (gestureState != 0) {
                    return true;
                }

                // totalDx and totalDy add up each move's offset from the down point, and a swipe
                // needs x to beat y by a factor of 1.5. Example: touchSlop 16, one finger 30 right
                // and 10 down: 30 > 16 and 20 > 10, so it is a swipe.
                int dx = (int) Math.abs(touchX - downX);
                int dy = (int) (touchY - downY);

                totalDx += dx;
                totalDy += Math.abs(dy);

                if (touchCount == 1 && dx > touchSlop
                        && totalDx * 0.6666667F > totalDy) {
                    gestureState = 1;
                    downX = touchX;
                    return true;
                }

                // dy is signed, so only a downward pull while the grid is at its top resets downY;
                // returning false leaves that move with the grid.
                if (dy > touchSlop && isGridAtTop()) {
                    downY = touchY;
                    return false;
                }

                break;
        }

        return false;
    }

    /**
     * Places visible children one after another along the paging axis, each followed by pageGap.
     * With equal sizes, page n starts at n × (size + gap), which is the offset the scroll maths
     * expects. GONE children take no space.
     */
    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getCount();
        int p = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                int size;
                if (horizontal) {
                    size = child.getMeasuredWidth();
                    child.layout(p, 0, p + size, child.getMeasuredHeight());
                } else {
                    size = child.getMeasuredHeight();
                    child.layout(0, p, child.getMeasuredWidth(), p + size);
                }
                p += size + pageGap;
            }
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        // edgeSize is computed before the mode checks, so it is updated even when those checks
        // throw.
        int height = MeasureSpec.getSize(heightMeasureSpec);

        edgeSize = (horizontal ? width : height) / 6;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("Can only be used in EXACTLY mode.");
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("Can only be used in EXACTLY mode.");
        }

        int count = getCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // In dual-panel mode two children plus the gap fill the width. Example: 1080 with gap
            // 20 gives 530 per page.
            if (doublePage) {
                int w = MeasureSpec.makeMeasureSpec(
                        (width - pageGap) / 2, widthMode);
                child.measure(w, heightMeasureSpec);
            } else {
                child.measure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        int sz = horizontal ? width : height;

        // The first measure jumps straight to currentPage. Later size changes, such as rotation,
        // snap to the focused page with a zero-length scroll, sized from the screen dimensions
        // rather than the measured ones.
        if (!initialized) {
            int delta = currentPage * (sz + pageGap);
            if (doublePage) {
                delta /= 2;
            }
            if (horizontal) {
                scrollTo(delta, 0);
            } else {
                scrollTo(0, delta);
            }
            initialized = true;
        } else if (sz != lastMeasuredSize) {
            int pageSize = horizontal ? AppImpl.getScreenWidth() : AppImpl.getScreenSize().y;
            pageSize += pageGap;
            if (doublePage) {
                pageSize = pageSize / 2;
            }

            pendingPage = clampPage(getFocusedPage());
            int delta = pendingPage * pageSize;

            if (horizontal) {
                int to = delta - getScrollX();
                scroller.startScroll(getScrollX(), 0, to, 0, 0);
            } else {
                int to = delta - getScrollY();
                scroller.startScroll(0, getScrollY(), 0, to, 0);
            }
        }

        lastMeasuredSize = sz;
    }

    /**
     * Splits the padded height into edge zones for drag fast-scrolling. Example: height 1000 with
     * no padding gives zones of 300, topEdge 300, bottomEdge 700 and speedFactor 1.7/300.
     */
    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int top = getPaddingTop(), bottom = getPaddingBottom();
        fastScroller.trackHeight = h - top - bottom;
        fastScroller.edgeZone = fastScroller.trackHeight * 0.3f;
        fastScroller.topEdge = top + fastScroller.edgeZone;
        fastScroller.bottomEdge = h - bottom
                - (int) fastScroller.edgeZone;
        fastScroller.speedFactor = 1.7f / fastScroller.edgeZone;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        // Touches are consumed while blocked. The method returns true except for vertical moves.
        if (isTouchBlocked()) {
            return true;
        }

        touchedGrid = currentGrid;

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        touchX = ev.getX();
        touchY = ev.getY();

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = ev.getRawX();
                downX = touchX;
                downY = touchY;
                gestureState = 0;
                scrollDelta = 0;

                // Aborting marks the scroller finished, so the next computeScroll still commits
                // the pending page at the point where the finger stopped it.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                touchCount = ev.getPointerCount();

                if (handleDrag(ev, currentGrid)) {
                    return true;
                }

                break;

            case MotionEvent.ACTION_UP:
                if (touchedGrid != null && !touchedGrid.interceptTouches) {
                    if (touchedGrid.isZooming()) {
                        PageGridView grid = touchedGrid;
                        // Removing any earlier message 1 before posting a new one keeps a single
                        // save 300 ms after the last pinch ends.
                        grid.saveHandler.removeMessages(1);
                        grid.saveHandler.sendMessageDelayed(Message.obtain(grid.saveHandler, 1), 300);
                        if (grid.pinchCallback != null) {
                            grid.pinchCallback.onPinchFinished();
                        }
                    }

                    touchedGrid.setZooming(false);
                    touchedGrid.horizontalPinch = touchedGrid.verticalPinch = false;
                    touchedGrid = null;
                }

                dropDragItems();

                VelocityTracker vt = velocityTracker;
                // The velocity is in pixels per second, capped at the system's maximum fling
                // speed.
                vt.computeCurrentVelocity(1000, maxFlingVelocity);

                if (gestureState == 1) {
                    int vx = (int) vt.getXVelocity();
                    int count = getCount();

                    int preceding;
                    // preceding and succeeding are the left and right visible pages. In dual mode
                    // a touch on the right pane means currentPage is the right pane.
                    if (doublePage && downRawX > getWidth() / 2) {
                        preceding = currentPage - 1;
                    } else {
                        preceding = currentPage;
                    }

                    int succeeding;
                    if (doublePage && !(downRawX > getWidth() / 2)) {
                        succeeding = currentPage + 1;
                    } else {
                        succeeding = currentPage;
                    }

                    // A fast fling right moves back touchCount pages; from page 0 the negative
                    // target is clamped to 0. At the left edge with swipe-new-tab on,
                    // onPreviousEdge fires as well. Example: single mode, page 3, two fingers:
                    // scroll to page 1.
                    if (vx > flingThreshold
                            && (preceding >= touchCount || preceding == 0)) {
                        if (AppImpl.settings.getSwipeNewTab() && getScrollX() <= 0) {
                            if (stateListener != null) {
                                stateListener.onPreviousEdge();
                            }
                        }

                        int current = preceding - touchCount;
                        int pending = currentPage - touchCount;
                        scrollToPage(current, pending, -1);
                    } else if (vx < -flingThreshold
                            && succeeding + touchCount < count) {
                        int current = preceding + touchCount;
                        int pending = currentPage + touchCount;
                        scrollToPage(current, pending, -1);
                    } else if (vx < -flingThreshold
                            && stateListener != null
                            && succeeding == count - 1) {
                        if (AppImpl.settings.getSwipeNewTab()) {
                            stateListener.onNextEdge();
                            if (doublePage) {
                                scrollToPage(currentPage - 1, currentPage, -1);
                            }
                        }
                    } else {
                        // On a slow release in single mode, the page moves by touchCount if
                        // dragged more than half a page; otherwise it snaps back. Example: width
                        // 1000, no gap, preceding 2, scroll 2600: delta 600 > 500, so page 3 if it
                        // exists. Dual mode returns to the preceding pane.
                        int page = getWidth() + pageGap;
                        int delta = getScrollX() - page * preceding;
                        int pending = currentPage;
                        if (!doublePage) {
                            if (delta < -page / 2 && preceding >= touchCount
                                    && (touchCount * page / 100) < -delta) {
                                preceding -= touchCount;
                            } else if (delta > page / 2
                                    && (succeeding + touchCount) < count
                                    && (page * touchCount / 100) < delta) {
                                preceding += touchCount;
                            }
                            pending = preceding;
                        }
                        scrollToPage(preceding, pending, -1);
                    }

                } else if (gestureState == 2) {
                    int vx = (int) vt.getYVelocity();
                    if (vx > flingThreshold && !wasScrolled) {
                        isGridAtTop();
                    }
                    invalidate();
                } else if (gestureState == 3) {
                    invalidate();
                }

                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                // falls through to reset the gesture state

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // Shared cleanup for up, cancel and outside: stops fast scrolling, hides the
                // overlay through setDragContains(null), and removes every callback and message
                // queued on the AppImpl handler.
                finishDrag(true);
                setDragContains(null);
                gestureState = 0;
                scrollDelta = 0;
                handler.removeCallbacksAndMessages(null);

                wasScrolled = false;
                return true;

            case MotionEvent.ACTION_MOVE:
                // Once zooming has started, every move goes to the pinch handler.
                if (touchedGrid != null && !touchedGrid.interceptTouches
                        && touchedGrid.isZooming()) {
                    if (touchedGrid.handlePinchZoom(ev)) {
                        touchedGrid.setZooming(true);
                    }
                    return true;
                }

                // With several fingers down, the drag set is refreshed on each move, subject to
                // the 100 ms throttle.
                if (touchCount > 1) {
                    updateDragItems(ev, currentGrid );
                }

                if (dragItems != null) {
                    downRawX = ev.getRawX();
                    // If the finger did not just cross panes, keeping it within 50 px of a screen
                    // edge scrolls one page, at most every 500 ms. allowSelection is cleared so
                    // nothing is highlighted until a new page becomes current.
                    if (!pageOnScroll(ev.getRawX())) {
                        int x = (int) ev.getRawX();

                        long now = System.currentTimeMillis();
                        if (lastEdgeScrollTime < now - 500) {
                            lastEdgeScrollTime = now;

                            if (stuffListener != null) {
                                if (x > getWidth() - 50) {
                                    if (currentPage < getCount() - 1) {
                                        int pos = clampPage(currentPage + 1);
                                        allowSelection = false;
                                        finishDrag(true);
                                        // In dual mode a forward edge scroll puts the current page
                                        // in the left pane and commits the next page as focused.
                                        scrollToPage(doublePage ? currentPage
                                                : pos, pos, -1);
                                    }
                                } else if (x < 50) {
                                    if (currentPage > 0) {
                                        int pos = clampPage(currentPage - 1);
                                        allowSelection = false;
                                        finishDrag(true);
                                        scrollToPage(pos, pos, -1);
                                    }
                                }
                            }
                        }
                    }

                    int x = (int) touchX;
                    if (doublePage && x > currentGrid.getWidth()) {
                        x -= currentGrid.getWidth();
                    }
                    int position = currentGrid.findPositionAt(x,
                            (int) touchY);

                    // Touches above or below the current grid count as having no drop target.
                    if ( (touchY > currentGrid.getBottom() || touchY < currentGrid.getTop()) ) {
                        position = -1;
                    }

                    if (position >= 0 && position < currentGrid.getCount()) {
                        if (selectedItem != position) {
                            if (allowSelection) {
                                FileInfo item = currentGrid.getIAdapter()
                                        .getItem(
                                                position);
                                // Only items with the remote flag are highlighted as drop targets;
                                // the old highlight is refreshed first. Any other item clears the
                                // highlight.
                                if (item != null && item.remote) {
                                    currentGrid.getIAdapter().notifyItemChanged(
                                            selectedItem);
                                    selectedItem = position;
                                    currentGrid.getIAdapter().highlightIndex = selectedItem;
                                    currentGrid.getIAdapter().notifyItemChanged(
                                            selectedItem);
                                } else {
                                    finishDrag(false);
                                }
                            } else {
                                finishDrag(false);
                            }
                        }
                    } else {
                        finishDrag(false);
                    }

                    // With one finger, holding it in the bottom zone starts fast scrolling in
                    // direction 1 and the top zone in direction 0; a reversal stops the old
                    // direction first. In the middle band scrolling stops unless the direction is
                    // 2. Switching to a grid with another id resets the target, and an empty grid
                    // stops scrolling.
                    if (ev.getPointerCount() == 1) {
                        FastScroller2 fastScroller = this.fastScroller;
                        int touchY = (int) this.touchY;
                        PageGridView touchedGrid = this.currentGrid;
                        fastScroller.touchY = touchY;
                        if (fastScroller.grid == null
                                || fastScroller.grid.getId() != touchedGrid
                                .getId()) {
                            fastScroller.grid = touchedGrid;
                            int count = fastScroller.grid.getCount();
                            if (count <= 0) {
                                fastScroller.stop();
                                invalidate();
                                return true;
                            }
                        }

                        if (fastScroller.touchY > fastScroller.bottomEdge) {
                            if (fastScroller.direction == 0) {
                                fastScroller.stop();
                            }
                            fastScroller.start(1);
                        } else if (fastScroller.touchY < fastScroller.topEdge) {
                            if (fastScroller.direction == 1) {
                                fastScroller.stop();
                            }
                            fastScroller.start(0);
                        } else if (fastScroller.direction != 2) {
                            fastScroller.stop();
                        }
                    }

                    invalidate();

                    return true;
                } else {
                    if (gestureState == 0) {
                        // Unlike in the intercept, x wins here whenever it exceeds the slop, ahead
                        // of any vertical movement.
                        int dx = (int) Math.abs(touchX - downX);
                        int dy = (int) (touchY - downY);

                        if (dx > touchSlop) {
                            gestureState = 1;
                        } else if (dy > touchSlop) {
                            gestureState = 2;
                        }
                    }

                    // downX is reset on every swipe move, so scrollDelta is the offset since the
                    // previous move.
                    scrollDelta = touchX - downX;

                    if (gestureState == 3) {
                        invalidate();
                        return true;
                    } else if (gestureState == 1) {
                        // Moving the finger left scrolls forward, multiplied by touchCount and
                        // limited to the room left after the last page (plus edgeSize with
                        // swipe-new-tab). Moving right is limited so the scroll never goes below
                        // 0. Example: two fingers moving 10 px left scroll 20 px.
                        int dx = (int) -scrollDelta;
                        downX = touchX;

                        if (dx > 0) {
                            int overscroll = getChildAt(getCount() - 1)
                                    .getRight()
                                    - getScrollX()
                                    - getWidth()
                                    + (AppImpl.settings.getSwipeNewTab() ? edgeSize : 0);
                            if (overscroll > 0) {
                                dx = Math.min(overscroll, dx * touchCount);
                                scrollBy(dx, 0);
                                return true;
                            }
                        } else if (dx < 0) {
                            int overscroll = -getScrollX();
                            dx = Math.max(overscroll, dx * touchCount);
                            scrollBy(dx, 0);
                            return true;
                        }
                    } else if (gestureState == 2) {
                        downY = touchY;
                        return false;
                    }
                }

                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Recycles a removed page. moveView calls super.removeView directly so the page it moves is
     * kept intact.
     */
    @Override
    public final void removeView(View child) {
        super.removeView(child);
        recycleView(child);
    }

    @Override
    public final void removeViewAt(int index) {
        // The child is read before removal, because afterwards the index no longer refers to it.
        View child = super.getChildAt(index);
        super.removeViewAt(index);
        recycleView(child);
    }

    /**
     * Passing null clears the set and redraws, which hides the overlay. A new set restarts the 700
     * ms delay and uses its size as the overlay text. The drawer is the ancestor three parents up
     * and is cast to MiDrawer on first use. The text size is set before measuring, because
     * invalidate centres the box on that width.
     */
    public final void setDragContains(Set<FileInfo> dragItems) {
        this.dragItems = dragItems;

        if (this.dragItems == null) {
            invalidate();
            return;
        }

        dragStartTime = System.currentTimeMillis();
        overlayDrawn = false;
        overlayText = dragItems.size() + "";

        if (overlayDrawer == null) {
            overlayDrawer = (MiDrawer) getParent()
                    .getParent().getParent();
            overlayDrawer.shadowDrawable = Theme
                    .getDrawable(R.drawable.toast_frame, false);
            overlayColor = Theme.getColorOrBlack("TEXT_SCROLL_OVERLAY");
        }

        overlayDrawer.titlePaint.setTextSize(SizeUtils.subtitleSize);
        overlayDrawer.titlePaint.setFakeBoldText(true);
        overlayTextWidth = overlayDrawer.titlePaint.measureText(overlayText);
    }

    public final void setOnChangeStateListener(StateChangeListener listener) {
        stateListener = listener;
    }

    public final void setStuffListener(PageListener listener) {
        stuffListener = listener;
    }

    /**
     * collectDragItems is called when the range under the fingers changes, and onItemDropped on
     * release with the target item (or null) and the grid's directory. onPageSettled follows a
     * finished scroll or a pane refocus, and onPageShown follows setCurrentItem. isDragAllowed
     * returning false turns a second finger into a pinch. onPagesChanged follows addView, and the
     * offsets place shadows and separators.
     */
    public interface PageListener {
        Set<FileInfo> collectDragItems(PageGridView grid, int firstPosition, int lastPosition);

        void onItemDropped(FileInfo item, String uri);

        public void onPageSettled( final int position);

        public void onPageShown( final int position);

        public boolean isDragAllowed();

        void onPagesChanged();

        int getBottomOffset();

        int getTopOffset();
    }

    /**
     * onNextEdge and onPreviousEdge fire on flings past the last or first page when the
     * swipe-new-tab setting is on.
     */
    public interface StateChangeListener {
        void onNextEdge();

        void onPreviousEdge();

        void onStateChanged(boolean isDownwardsDrag);
    }
}
