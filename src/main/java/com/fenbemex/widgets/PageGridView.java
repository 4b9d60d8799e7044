/*
 * Shows a directory's items in a scrollable grid page and ties its scrolling to the surrounding
 * bars and loaders. Two scroll paths, the scroll listener registered in the constructor and the
 * scroll-bar controller's listener, apply the same clamped offset math and push it to a
 * ScrollDirectionListener, which owns the tab and tool bar offsets that draw then clips to. Scroll
 * state pauses or resumes the thumbnail and icon loaders. Pinch gestures rewrite the adapter's
 * gridConfig and reload. View settings are stored in the database as key=value lines. Return paths
 * are remembered per destination directory.
 */
package com.fenbemex.widgets;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.HashUtils;
import app.util.PathUtils;
import app.util.ViewPrefs;
import app.util.ViewPrefs.ViewMode;

import android.a.d.c.h_2;
import android.a.d.c.l_2;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.fenbemex.AppImpl;
import com.fenbemex.NavigationHub;
import com.fenbemex.adapter.GridBase;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.thumbcache.ThumbnailLoader;
import com.fenbemex.widgets.c.ScrollBarController;
import com.fenbemex.widgets.recycler.EdgeFadeGridLayoutManager;
import com.fenbemex.widgets.recycler.GridViewBase;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PageGridView extends GridViewBase {

	/**
	 * Host that owns the bar offsets; the grid pushes clamped offsets, thumb updates, data
	 * changes, grid changes and settle events to it.
	 */
	public static interface ScrollDirectionListener {

		public void onGridChanged(PageGridView pageGridView);
		public boolean canScroll();
		public void setOffsetX(int offsetX);
		public int getOffsetX();
		public void setOffsetY(int offsetY);
		public int getOffsetY();
		public void updateScrollThumb(boolean directionUp, boolean atStart);
		public void onDataChanged();
		public void onScrollSettled();
		public void onScrollStart();
	}

	public final Handler uiHandler = AppImpl.getHandler();

	/**
	 * Installed on every adapter passed to setAdapter, so any adapter refresh reaches the host's
	 * onDataChanged.
	 */
	private GridBase.RefreshListener adapterListener = new GridBase.RefreshListener() {
		@Override
		public void onRefresh() {
			scrollDirectionListener.onDataChanged();
		};
	};

	/**
	 * Registered at the end of the constructor; the first method handles state changes and the
	 * second handles per-frame deltas.
	 */
	public final android.a.d.c.l_2.m_2 recyclerScrollListener = new l_2.m_2() {
		@Override
		public void a(final l_2 recyclerView, int newState) {
			super.a(recyclerView, newState);
			// Hidden items show only in state 2, and the animation counts as running in any state
			// other than 0.
			getIAdapter().showHidden = newState == 2;
			getIAdapter().animState.isRunning = newState != 0;
			// A jump straight from 0 to 2 is not recorded: scrollState stays 0, so loaders keep
			// running and settle events still fire. A move from 1 to 2 is recorded.
			if (scrollState != 0 || newState != 2) {
				scrollState = newState;
			}
			// Loaders pause only in recorded state 2 with the setting on; every other state
			// resumes both and wakes the icon worker.
			if (scrollState == 2) {
				if (AppImpl.settings.getPauseThumbLoader()) {
					AppImpl.thumbnails.engine.paused = true;
					AppImpl.iconLoader.paused = true;
				}
			} else {
				AppImpl.thumbnails.engine.resume();
				AppImpl.iconLoader.paused = false;
				AppImpl.iconLoader.wakeWorker();
			}
			notifyScrollSettled(PageGridView.this);
		}

		@Override
		public void a(l_2 recyclerView, int dx, int dy) {
			// Bars are not moved while a pinch zoom is active.
			if (isZooming()) {
				return;
			}

			getIAdapter().animState.isVisible = true;

			boolean directionUp = (dy < 0);
			if (!AppImpl.settings.getTransitionByScroll()) {
				return;
			}

			if (scrollDirectionListener == null) {
				return;
			}

			boolean atStart = getFirstCompletelyVisiblePosition() == 0;
			// Bars move when scrolling up, when the host says it cannot scroll, or when the first
			// item is fully visible, so downward scrolling mid-list leaves them put.
			if (directionUp || !scrollDirectionListener.canScroll() || atStart) {
				if (AppImpl.settings.getShowTabBar()) {
					// The offset stays within [-barHeightTab, 0]. With offset -30 and dy -50, -30
					// - (-50) = 20, which is clamped to 0 and the bar shows fully.
					scrollDirectionListener.setOffsetX(Math.min(Math.max(scrollDirectionListener.getOffsetX() - dy, -SizeUtils.barHeightTab), 0));
				}
				if (!AppImpl.isTablet && AppImpl.settings.getShowToolBar()) {
					scrollDirectionListener.setOffsetY(Math.min(Math.max(scrollDirectionListener.getOffsetY() - dy, -SizeUtils.barHeightTool), 0));
				}
			}

			// Thumb updates are skipped while onLayout is running.
			if (!inLayout) {
				scrollDirectionListener.updateScrollThumb(directionUp, atStart);
			}
		}
	};

	public String currentPath;

	/**
	 * Last touch coordinates from either touch entry point, truncated to whole pixels.
	 */
	public float lastTouchX;

	public float lastTouchY;

	/**
	 * When true, children never get the gesture, because intercept returns false and onTouchEvent
	 * consumes every event.
	 */
	public boolean interceptTouches;

	public int pendingColumns;

	public int pendingRows;

	/**
	 * The key is the hash of the destination path and the value is the directory that was left for
	 * it. Insertion order is kept.
	 */
	public final Map<Integer, String> rememberedPaths = new LinkedHashMap<Integer, String>();

	public int selectionIndex = 0;

	public ScrollDirectionListener scrollDirectionListener;

	/** Told when a pinch on the grid has ended. */
	public static interface PinchCallback {
		public void onPinchFinished();
	}

	public PinchCallback pinchCallback;

	boolean pinchEnabled;
	/**
	 * Once a gesture picks an axis, the matching flag locks it for later events.
	 */
	boolean horizontalPinch;
	boolean verticalPinch;
	/**
	 * Baseline finger spread that each pinch event is measured against.
	 */
	int pinchStartX;
	int pinchStartY;
	int pinchStartDistance;

	/**
	 * Sizes that the pinch scales exponentially.
	 */
	int baseColumnWidth;
	int baseRowHeight;
	/**
	 * Last recorded scroll state; only 0 lets notifyScrollSettled report.
	 */
	private int scrollState;
	/**
	 * True only during onLayout. It blocks requestLayout, thumb updates and settle events.
	 */
	private boolean inLayout;

	/**
	 * Bounds for the vertical pinch; the upper bound is six times larger in viewMode 32.
	 */
	private int minPinchSpacing = SizeUtils.spToPx(10);
	private int maxPinchSpacing = SizeUtils.spToPx(28);
	/**
	 * Read once at construction and not updated afterwards.
	 */
	private final int screenWidth = AppImpl.getScreenSize().x;

	/**
	 * Any message on this main-looper handler saves gridConfig and tells the host. Failures are
	 * logged and not rethrown.
	 */
	final Handler saveHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			try {
				saveViewState(getIAdapter().gridConfig, false);
				if (scrollDirectionListener != null) {
					scrollDirectionListener.onGridChanged(PageGridView.this);
				}
			} catch (Throwable e) {
				DebugLog.logErrorTag("SAVE_VIEW_SIZE", PathUtils.describeError(e));
			}
		}
	};
	private Paint thumbPaint;
	private Paint textPaint;
	private String emptyText;
	private Rect emptyRect = new Rect();
	private float emptyTextWidth;
	private boolean refreshing;
	private boolean showEmptyMessage;

	public PageGridView(Context context) {
		super(context);
		
		textPaint = new Paint();
		textPaint.setAntiAlias(true);	
		textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.no_file_text_size));
		textPaint.setColor(AppUtils.withAlpha(Theme.getColorOrBlack("TEXT_GRID_SECONDARY"), 130));
		
		thumbPaint = new Paint();
		thumbPaint.setAntiAlias(true);
		// The thumb paint reuses the empty-text size; the text width is measured once, for
		// centring in draw.
		thumbPaint.setTextSize(this.textPaint.getTextSize());
		thumbPaint.setFakeBoldText(true);
		thumbPaint.setColor(Theme.getColorOrBlack("TINT_SCROLL_THUMBS"));
		
		this.emptyText = ResourceHelper.getText(R.string.no_item);
		this.emptyTextWidth = this.textPaint.measureText(emptyText);

		super.setItemAnimator(null);

		// The layout manager's j() is forced false while zooming, in step with
		// canScrollVertically.
		setLayoutManager(new EdgeFadeGridLayoutManager() {
			@Override
			public boolean j() {
				return !isZooming() && super.j();
			}
		});
		getGridLayout().l = true;

		setVerticalScrollBarEnabled(true);
		setItemViewCacheSize(10);
		setPadding(0, 0, 0, 0);
		setFadingEdgeLength(0);

		setAutoHideDelay(1000);
		setThumbColor(thumbPaint.getColor());
		setTrackColor(Theme.getColorOrBlack("TINT_PROGRESS_TRACK"));
		setPopupBgColor(thumbPaint.getColor());
		setPopupTextColor(Theme.getColorOrBlack("TEXT_SCROLL_OVERLAY"));
		setAutoHideEnabled(true);

		// Mirrors the scroll listener's bar-offset logic for drags on the scroll bar. onStopped
		// resumes only the thumbnail engine.
		setStateChangeListener(new ScrollBarController.StateChangeListener() {

			@Override
			public void onStopped() {
				AppImpl.thumbnails.engine.resume();
				notifyScrollSettled(PageGridView.this);
			}

			@Override
			public void onScrolled(int dy) {
				getIAdapter().animState.isVisible = true;

				final boolean directionUp = (dy < 0);

				if (!AppImpl.settings.getTransitionByScroll()) {
					return;
				}

				if (scrollDirectionListener == null) {
					return;
				}

				boolean atStart = getFirstCompletelyVisiblePosition() == 0;
				if (directionUp || !scrollDirectionListener.canScroll() || atStart) {
					if (AppImpl.settings.getShowTabBar()) {
						scrollDirectionListener.setOffsetX(Math.min(Math.max(scrollDirectionListener.getOffsetX() - dy, -SizeUtils.barHeightTab), 0));
					}
					if (!AppImpl.isTablet && AppImpl.settings.getShowToolBar()) {
						scrollDirectionListener.setOffsetY(Math.min(Math.max(scrollDirectionListener.getOffsetY() - dy, -SizeUtils.barHeightTool), 0));
					}
				}

				if (!inLayout) {
					scrollDirectionListener.updateScrollThumb(directionUp, atStart);
				}
			}
		});
		
		stopNestedScroll();
		super.a(recyclerScrollListener);
	}

	/**
	 * Reports only when the recorded state is 0, no layout is running and a host is set.
	 */
	static void notifyScrollSettled(PageGridView grid) {
		if (grid.scrollState != 0) {
			return;
		}
		if (grid.inLayout || grid.scrollDirectionListener == null) {
			return;
		}
		grid.scrollDirectionListener.onScrollSettled();
	}

	private void cancelPendingSave() {
		// Only messages with what 1 are dropped.
		saveHandler.removeMessages(1);
	}

	public void setPageState(ViewMode config, boolean reload) {
		getIAdapter().onOptionsChanged(config);
		if (reload) {
			reloadAdapter();
		}
	}

	/**
	 * Replaces the directory's type-1 entry with lines such as viewKey=index. itemHeight goes
	 * under widthKey (if positive), itemPadding under fontSizeKey (unless it equals
	 * primaryTextSize) and showHidden under recursiveCountKey. With onlyViewMode, only the first
	 * line is written.
	 */
	public void saveViewState(ViewMode config, boolean onlyViewMode) {
		if (getIAdapter() == null) {
			return;
		}
		AppImpl.database.removeEntry(getIAdapter().currentDir, 1);
		final String val = ViewPrefs.viewKey + "=" + ViewPrefs.toViewModeIndex(config.viewMode) + "\n"
				+ ((onlyViewMode || config.itemHeight <= 0) ? "" : ViewPrefs.widthKey + "=" + config.itemHeight + "\n")
				+ ((onlyViewMode || config.itemPadding == SizeUtils.primaryTextSize) ? "" : ViewPrefs.fontSizeKey + "=" + config.itemPadding + "\n")
				+ ((onlyViewMode) ? "" : ViewPrefs.recursiveCountKey + "=" + Boolean.toString(config.showHidden).toLowerCase());
		AppImpl.database.putEntry(1, getIAdapter().currentDir, "", "", "", val);
	}

	public void rememberPath(final String newPath) {
		// Nothing is stored when navigating to the directory already shown.
		if (getIAdapter() != null && !newPath.equals(getIAdapter().currentDir)) {
			rememberedPaths.put(HashUtils.javaHash(newPath), getIAdapter().currentDir);
		}
	}

	/**
	 * Forwards to a b_2 parent. Starting a refresh also hides the empty message.
	 */
	public void setRefreshing2(boolean b) {
		if (getParent() instanceof android.a.c.g.b_2) {
			((android.a.c.g.b_2) getParent()).setRefreshing(b);
		}
		refreshing = b;
		if (b) {
			showEmptyMessage = false;
		}
		invalidate();
	}

	public void setLoading(boolean loading) {
		setRefreshing2(loading);
	}

	public void refresh() {
		reloadAdapter();
	}

	public void setShowEmptyMessage(boolean showEmptyMessage) {
		// The empty message cannot be turned on while refreshing. The icon rectangle is recomputed
		// for the current size.
		this.showEmptyMessage = showEmptyMessage && !refreshing;
		getEmptyRect();
		invalidate();
	}

	// horizontal pinch changes the column count, vertical pinch the item padding
	final boolean handlePinchZoom(MotionEvent ev) {
		try {
			if (!pinchEnabled || ev.getPointerCount() <= 1) {
				return false;
			}

			int dx = (int) (ev.getX(0) - ev.getX(1));
			int dy = (int) (ev.getY(0) - ev.getY(1));
			// Change in finger spread since the gesture began; 0 means nothing to do.
			final int dist = AppUtils.distance(dx, dy) - pinchStartDistance;

			if (dist == 0) {
				return false;
			}

			// Change in each axis component, used to choose the pinch axis.
			final int deltaX = Math.abs(Math.abs(dx) - pinchStartX);
			final int deltaY = Math.abs(Math.abs(dy) - pinchStartY);

			if (!verticalPinch && (horizontalPinch || deltaX > deltaY)) {
				horizontalPinch = true;
				// Size doubles for every 200px of spread. With base 300 and dist -200 the cell
				// becomes 150, so a span of 1080 gives 7 columns of 154.
				int newCellSize = (int) (baseColumnWidth * Math.pow(2, dist / 200f));
				int totalSpan = getPageGridWidth();
				int newColumnCount = Math.max(1, totalSpan / newCellSize);
				// The same column count means no visible change.
				if (newColumnCount == getGridLayout().b) {
					return false;
				}
				int width = (int) (totalSpan / (float) newColumnCount);
				if (width > screenWidth && getIAdapter().gridConfig.isLargeGrid()) {
					return false;
				}

				// Minimum column width depends on the mode: minGridWidth for large grids, 2.5x
				// minListWidth for mode 64, 1.5x for modes 2 and 4, and 1x otherwise.
				if (getIAdapter().gridConfig.isLargeGrid()) {
					if (width < SizeUtils.minGridWidth) {
						return false;
					}
				} else if (getIAdapter().gridConfig.viewMode == 64) {
					if (width < SizeUtils.minListWidth * 2.5) {
						return false;
					}
				} else if (getIAdapter().gridConfig.viewMode == 2 || getIAdapter().gridConfig.viewMode == 4) {
					if (width < SizeUtils.minListWidth * 1.5) {
						return false;
					}
				} else if (width < SizeUtils.minListWidth) {
					return false;
				}
				if (width == getIAdapter().gridConfig.itemHeight) {
					return false;
				}

				// itemWidth holds the column count and itemHeight holds the column width.
				getIAdapter().gridConfig.itemWidth = newColumnCount;
				getIAdapter().gridConfig.itemHeight = width;
				setPageState(getIAdapter().gridConfig, true);
				// Drops a queued save while the gesture is still changing the config.
				cancelPendingSave();

				return true;
			} else if (verticalPinch || deltaY > deltaX) {
				verticalPinch = true;
				// Doubles every 220px: a base of 40 with dist 220 gives 80.
				int newRowHeight = (int) (baseRowHeight * Math.pow(2, dist / 220f));
				if (newRowHeight == getIAdapter().gridConfig.itemPadding) {
					return false;
				}
				if (newRowHeight > (getIAdapter().gridConfig.viewMode == 32 ? maxPinchSpacing * 6 : maxPinchSpacing)) {
					return false;
				}
				if (newRowHeight < minPinchSpacing) {
					return false;
				}

				getIAdapter().gridConfig.itemPadding = newRowHeight;
				setPageState(getIAdapter().gridConfig, true);
				cancelPendingSave();

				return true;
			} else {
				return false;
			}
		} catch (Exception e) {

		}
		// Any exception during the pinch also ends up here as "not handled".
		return false;
	}

	@Override
	public boolean canScrollVertically(int direction) {
		return !isZooming() && super.canScrollVertically(direction);
	}

	public void setGridOrigin(final int l, final int t) {
		getGridLayout().a(l, t);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		// Top clip is paddingTop plus the tab offset (at most 0). Bottom padding counts only on
		// phones that show a tool bar or bottom bar, plus the tool offset. The fast scroller gets
		// the same bounds.
		int offsetX = getPaddingTop() + scrollDirectionListener.getOffsetX() - 0;
		int offsetY = ((!AppImpl.settings.getShowToolBar() && !AppImpl.settings.getBottomBar()) || AppImpl.isTablet ? 0 : getPaddingBottom()) + scrollDirectionListener.getOffsetY();
		this.fastScroller.clipTop = offsetX;
		this.fastScroller.clipBottom = offsetY;
		this.fastScroller.clipTop = offsetX;
		this.fastScroller.clipBottom = offsetY;
		canvas.clipRect(0, offsetX, getWidth(), getHeight() - offsetY);
		super.draw(canvas);
		canvas.restore();
		
		// While refreshing, a new frame is requested each time and the empty message is skipped.
		if (this.refreshing) {
			invalidate();
			return;
		}
		
		if (showEmptyMessage) {			
			Theme.getEmptyIcon().setBounds(this.emptyRect.left, this.emptyRect.top, this.emptyRect.right, this.emptyRect.bottom);
			Theme.getEmptyIcon().draw(canvas);
			// Text is centred horizontally and placed below the icon by one text height plus
			// size3.
			canvas.drawText(emptyText, (getWidth() - emptyTextWidth) / 2, emptyRect.bottom + this.textPaint.getTextSize() +  SizeUtils.size3, this.textPaint);
		}	
	}

	/**
	 * Modes 4 and 64 use the full page width, 8 and 128 use half of it, 16 and 32 use a fixed 8x
	 * size10, and any other mode uses the screen width.
	 */
	public int getItemWidthForMode(int forViewMode) {
		switch (forViewMode) {
		case 4:
			return getPageGridWidth();
		case 64:
			return getPageGridWidth();
		case 8:
			return getPageGridWidth() / 2;
		case 128:
			return getPageGridWidth() / 2;
		case 16:
		case 32:
			return SizeUtils.size10 * 8;
		default:
			return this.screenWidth;
		}
	}

	public int findPositionAt(int scrollX, int scrollY) {
		final float x = scrollX, y = scrollY;
		View child = null;
		float tx, ty;
		// Walks children from last to first, so the child on top wins where children overlap.
		// Translation is included in the hit test; -1 means no hit.
		for (int i = e.a() - 1; i >= 0; i--) {
			child = e.b(i);
			tx = child.getTranslationX();
			ty = child.getTranslationY();
			if (x >= child.getLeft() + tx && x <= child.getRight() + tx && y >= child.getTop() + ty && y <= child.getBottom() + ty) {
				break;
			} else {
				child = null;
			}
		}
		return child == null ? -1 : ((ListItemView) child).rowIndex;
	}

	/**
	 * Centres the empty icon, raised by 2x size10, and writes the result into the shared
	 * emptyRect.
	 */
	public Rect getEmptyRect() {
		final int iconWidth = Theme.getEmptyIcon().getIntrinsicWidth();
		final int iconHeight = Theme.getEmptyIcon().getIntrinsicHeight();		
		final int l = (getWidth() - iconWidth ) / 2;
		final int t = (getHeight() - iconHeight ) / 2 - (SizeUtils.size10 * 2);
		
		emptyRect.left = l;
		emptyRect.top = t;
		
		emptyRect.right = emptyRect.left + iconWidth;
		emptyRect.bottom = emptyRect.top + iconHeight;
		
		return emptyRect;
	}

	public Point getFirstOffsetAndPosition() {
		View view = null;
		try {
			view = getFirstVisibleChild();
		} catch (Exception e) {

		}
		if (view == null) {
			return new Point(0, 0);
		}
		// x is the first child's top relative to the layout's s(), and y is its adapter position.
		// (0,0) means no child was found or the lookup threw.
		return new Point(view != null ? view.getTop() - getGridLayout().s() : 0, e(view));
	}

	public h_2 getGridLayout() {
		return (h_2) getLayoutManager();
	}

	public GridBase getIAdapter() {
		return (GridBase) (super.getAdapter() != null ? super.getAdapter() : null);
	}

	/**
	 * On a double page each page gets half of (screen - pageGap): 2000 wide with a gap of 40 gives
	 * 980, then horizontal padding is subtracted.
	 */
	public int getPageGridWidth() {
		final int screenWidth = AppImpl.getScreenWidth();
		int totalSpan = MiPager.isDoublePage() ? (screenWidth - MiPager.pageGap) / 2 : screenWidth;
		int padding = getPaddingLeft() + getPaddingRight();
		totalSpan -= padding;
		return totalSpan;
	}

	public String getTitle() {
		return getIAdapter() != null ? PathUtils.getFileName(NavigationHub.getPathTitle(getIAdapter().currentDir, true)) : "";
	}

	public int getVerticalScrollThumbY() {
		return computeVerticalScrollOffset();
	}

	public void reloadAdapter() {
		// Clears the layout guard before the loader reloads.
		inLayout = false;
		getIAdapter().loader.reload();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		lastTouchX = (int) e.getX();
		lastTouchY = (int) e.getY();
		if (interceptTouches) {
			return false;
		}

		return super.onInterceptTouchEvent(e);
	}

	@Override
	public void onLayout(boolean b, int x1, int y1, int x2, int y2) {
		inLayout = true;
		super.onLayout(b, x1, y1, x2, y2);
		inLayout = false;
	}

	@Override
	public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
		// Reports focus handled without passing it to any child.
		return true;
	}

	@Override
	public void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		getEmptyRect();		
		if (getHeight() > 0) {			
			getEmptyRect();
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		lastTouchX = (int) e.getX();
		lastTouchY = (int) e.getY();
		if (interceptTouches) {
			return true;
		}

		return super.onTouchEvent(e);
	}

	/**
	 * One-shot lookup by the hash of the current directory: a found path is removed before it is
	 * returned.
	 */
	public String takeRememberedPath() {
		if (getIAdapter() != null) {
			int hash = HashUtils.javaHash(getIAdapter().currentDir);
			final String path = rememberedPaths.get(hash);
			if (path != null) {
				rememberedPaths.remove(hash);
				return path;
			}
		}
		return null;
	}

	public void reloadItems() {
		if (getIAdapter() != null) {
			getIAdapter().onRefresh(true);
			// The empty message follows the item count after the adapter refreshes.
			setShowEmptyMessage(getCount() == 0);
		}
	}
	
	@Override
	public void requestLayout() {
		if (!inLayout) {
			super.requestLayout();
		}
	}

	@Override
	public void setAdapter(l_2.a_2 adapter) {
		if (adapter != null) {
			GridBase ap = (GridBase) adapter;
			ap.refreshListener = adapterListener;
			if (ap.refreshListener != null) {
				// The listener fires before super.setAdapter, so the host hears of the new data
				// before this adapter is attached.
				ap.b();
				ap.refreshListener.onRefresh();
			}
		}
		super.setAdapter(adapter);
	}

	public void setScrollDirectionChanged(ScrollDirectionListener scrollDirectionListener) {
		this.scrollDirectionListener = scrollDirectionListener;
	}

	final void setZooming(boolean isZooming) {
		// forceRedraw doubles as the zoom flag read by isZooming; the thumbnail switch is static
		// and affects every ThumbnailLoader user.
		getIAdapter().forceRedraw = isZooming;
		ThumbnailLoader.disabled = isZooming;
	}

	public boolean isZooming() {
		return getIAdapter() != null && getIAdapter().forceRedraw;
	}
}
