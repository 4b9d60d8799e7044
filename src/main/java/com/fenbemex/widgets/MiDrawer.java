/*
 * Slides a left panel over a main page by moving the panel horizontally between -drawerWidth
 * (hidden) and 0 (fully shown), and dims the page in proportion to how far the panel is out.
 * Touches are caught in onInterceptTouchEvent, dragged in onTouchEvent, and settled by
 * animateToggle, whose Scroller is stepped in computeScroll. Each of these paths ends in moveTo,
 * which keeps the panel position, offset and offsetRatio together. When the fixed-drawer setting
 * is on, dragging is off and the panel is shown or hidden beside the page, which gets a matching
 * left margin. onFinishInflate must run first, because most methods use leftPanel and mainPage
 * without null checks.
 */
package com.fenbemex.widgets;

import app.util.ViewTinter;
import app.util.AndroidVersion;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.fenbemex.AppImpl;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

public class MiDrawer extends FrameLayout {

	public static interface DrawerListener {

		void onDrawerStart();

		void onDrawerOpened();

		void onDrawerClosed();
	}

	/**
	 * Set true in the constructor, then updated only by the fixed-drawer branch of animateToggle.
	 */
	public static boolean drawerOpen;

	/**
	 * True once the drawer has settled or been dragged fully open (computeScroll sets it to
	 * targetOpen), so isOpen returns it directly and isClosed negates it.
	 */
	private boolean closed;
	private boolean dragging;
	private float downX;
	private float lastX;
	private boolean scrolling;
	private boolean targetOpen;
	private int minFlingVelocity;

	private Scroller scroller;

	/**
	 * Fraction of the panel on screen: 0 when offset is -drawerWidth, 1 when offset is 0.
	 */
	private float offsetRatio;
	private int drawerWidth;
	/**
	 * Current left edge of the panel in pixels, kept in the range -drawerWidth to 0.
	 */
	private float offset;

	private VelocityTracker velocityTracker;
	private int touchSlop;

	public Drawable shadowDrawable;

	public String title;
	public final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint dimPaint = new Paint();

	private Context context;
	private float touchEdge;

	/**
	 * Touches above this y (and below height minus bottomInset) cannot start an edge swipe while
	 * the drawer is not open.
	 */
	private int touchTop = -1;
	private int bottomInset;

	private LinearLayout leftPanel;
	private ViewGroup mainPage;
	private ViewGroup bar;

	public final PointF titlePosition = new PointF();

	private MiPager pager;

	private DrawerListener listener;

	public MiDrawer(Context context) {
		this(context, null);
	}

	public MiDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		drawerWidth = AppImpl.getDrawerWidth();
		drawerOpen = true;
		scroller = new Scroller(this.context, Theme.getInterpolator(R.anim.drawer_interpolator));
		final ViewConfiguration viewConfig = ViewConfiguration.get(this.context);
		minFlingVelocity = viewConfig.getScaledMinimumFlingVelocity();
		touchSlop = viewConfig.getScaledTouchSlop();
		setAlwaysDrawnWithCacheEnabled(false);
	}

	private static int computeInset(int inset) {
		// The top bar height counts only when the bar is not at the bottom, and the tab bar height
		// is added when tabs are shown.
		int insetTop = AppImpl.settings.getBottomBar() ? 0 : inset;
		int offset = AppImpl.settings.getShowTabBar() ? SizeUtils.barHeightTab : 0;
		return insetTop + offset;
	}

	private void moveTo(float offset, boolean nomatter) {
		this.offset = offset;
		// offsetLeftAndRight shifts by a delta, so the current left is subtracted. With nomatter
		// set, the ratio and visibility are refreshed even when the panel has not moved, which is
		// needed after a layout pass.
		if (nomatter || leftPanel.getLeft() != offset) {
			leftPanel.offsetLeftAndRight((int) this.offset - leftPanel.getLeft());
			// For example, drawerWidth 300 and offset -150 give (300 - 150) / 300 = 0.5.
			float offsetRatio = (drawerWidth + offset) / drawerWidth;
			setDrawerViewOffset(offsetRatio);
			// A fully hidden panel is made INVISIBLE so it is not drawn.
			int vis = offsetRatio == 0 ? INVISIBLE : VISIBLE;
			if (leftPanel.getVisibility() != vis) {
				leftPanel.setVisibility(vis);
			}
		}
		ViewTinter.postInvalidateOnAnimation(this);
	}

	private void updateInsets() {
		// Edge swipes start only within 2 * size10 of the left edge.
		touchEdge = SizeUtils.size10 * 2;

		int top = AppImpl.getBarHeight();
		// mainPage must be set, so this runs only after onFinishInflate.
		touchTop = mainPage.getTop() + computeInset(top);
		bottomInset = (AppImpl.settings.getBottomBar() ? top : 0) + SizeUtils.barHeightTool;
	}

	private void stopScroll() {
		if (!scroller.isFinished()) {
			scroller.forceFinished(true);
		}
	}

	private void setDrawerViewOffset(float slideOffset) {
		if (offsetRatio == slideOffset)
			return;
		offsetRatio = slideOffset;
	}

	private void setScrollLeft(float left) {
		moveTo(left, false);
	}

	public final void updateLayout() {
		if (mainPage == null) {
			return;
		}
		// In fixed mode with the panel showing, the page is pushed right by drawerWidth and the
		// panel sits at 0. Otherwise the margin is 0 and the panel goes to -drawerWidth.
		int margin = AppImpl.settings.isFixedDrawerAllowed() && leftPanel.getVisibility() != GONE ? drawerWidth : 0;
		final android.widget.FrameLayout.LayoutParams lp = (LayoutParams) mainPage.getLayoutParams();
		lp.leftMargin = margin;
		moveTo(margin - drawerWidth, true);
		mainPage.requestLayout();
		mainPage.invalidate();
		invalidate();
	}

	public final void animateToggle(boolean instant, boolean open) {
		// While the pager has drag items, toggling is ignored entirely.
		if (pager != null && pager.hasDragItems()) {
			return;
		}
		// Fixed mode ignores both arguments and flips the panel between VISIBLE and GONE, with no
		// animation.
		if (AppImpl.settings.isFixedDrawerAllowed()) {
			if (leftPanel.getVisibility() == VISIBLE) {
				leftPanel.setVisibility(GONE);
				drawerOpen = false;
				if (listener != null) {
					listener.onDrawerClosed();
				}
			}
			else if (leftPanel.getVisibility() != VISIBLE) {
				leftPanel.setVisibility(VISIBLE);
				drawerOpen = true;
				if (listener != null) {
					listener.onDrawerOpened();
				}
			}

			updateLayout();
			return;
		}

		stopScroll();
		targetOpen = open;
		scrolling = true;
		// && binds before ||, so the 280 ms animation runs when opening with instant set and the
		// panel not fully out, or when closing and the panel not fully hidden. Every other case
		// jumps in 0 ms.
		int duration = targetOpen && instant && offset < 0 || !targetOpen && (offset > -drawerWidth) ? 280 : 0;
		if (listener != null) {
			listener.onDrawerStart();
		}
		// dx is the target minus the start: with drawerWidth 300 and offset -100, opening scrolls
		// by 0 - (-100) = 100.
		scroller.startScroll((int) offset, 0, (targetOpen ? 0 : -(drawerWidth)) - ((int) offset), 0, duration);
		ViewTinter.postInvalidateOnAnimation(this);
	}

	public final boolean isOpening() {
		return targetOpen && scrolling;
	}

	public final boolean isClosing() {
		return !targetOpen && scrolling;
	}

	@Override
	public void computeScroll() {
		if (!scrolling) {
			return;
		}
		// While a finger holds the panel, the drag owns the position and the animation is not
		// advanced.
		if (dragging) {
			return;
		}
		scrolling = scroller.computeScrollOffset();
		if (scrolling) {
			setScrollLeft(scroller.getCurrX());
			return;
		}
		// When the Scroller finishes, the panel snaps exactly to the end point before the open or
		// closed callbacks fire.
		closed = targetOpen;
		setScrollLeft(targetOpen ? 0 : -drawerWidth);
		if (targetOpen) {
			leftPanel.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
			if (listener != null) {
				listener.onDrawerOpened();
			}
		}
		else {
			sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
			if (listener != null) {
				listener.onDrawerClosed();
			}
		}
	}

	public final boolean isClosed() {
		return !closed && !scrolling;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (pager != null) {
			if (!TextUtils.isEmpty(title)) {
				// shadowDrawable is used without a null check, so it must be set whenever a pager
				// and a non-empty title are present.
				shadowDrawable.draw(canvas);
				canvas.drawText(title, titlePosition.x, titlePosition.y, titlePaint);
			}
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		final int height = getHeight();
		final int width = getWidth();
		final boolean drawingContent = child == mainPage;

		int left = 0;
		int right = width;
		final int saveCount = canvas.save();
		if (drawingContent) {
			if (leftPanel.getVisibility() == VISIBLE) {
				Drawable drawable = leftPanel.getBackground();
				boolean result = (drawable != null) && (drawable.getOpacity() == PixelFormat.OPAQUE);
				// The page is clipped to the right of the panel only when the panel's background
				// is opaque and covers the full height, so the covered strip is never drawn.
				if (result && leftPanel.getHeight() >= height) {
					left = Math.max(leftPanel.getRight(), 0);
				}
			}

			canvas.clipRect(left, 0, right, getHeight());
		}

		boolean result = super.drawChild(canvas, child, drawingTime);
		canvas.restoreToCount(saveCount);

		if (!AppImpl.settings.isFixedDrawerAllowed() && offsetRatio > 0 && drawingContent) {
			// Up to 60% black: with offsetRatio 0.5 the alpha is (int) (0.6 * 255 * 0.5) = 76.
			final int timedAlpha = ((int) (0.6f * 255 * offsetRatio));
			// Only alpha is set, so the dim colour is black. A separate paint is used so the title
			// colour is left as it is.
			final int baseAlpha = (timedAlpha & 0xFF) << 24;
			dimPaint.setColor(baseAlpha);
			canvas.drawRect(left, 0, width, getHeight(), dimPaint);
		}

		// In fixed mode, a shadow from the theme is drawn just right of the visible panel, but
		// only when the SDK check and Theme.backgroundDim allow it.
		if (AppImpl.settings.isFixedDrawerAllowed() && leftPanel.getVisibility() == VISIBLE && AndroidVersion.getSdkInt() >= 9 && Theme.backgroundDim >= 100) {
			right = leftPanel.getRight();
			Theme.getBarShadowRight().setBounds(right, 0, right + Theme.getBarShadowRight().getMinimumWidth(), 0 + getHeight());
			Theme.getBarShadowRight().draw(canvas);
		}

		return result;
	}

	public final boolean isOpen() {
		return closed && !scrolling;
	}

	public final void attachBar() {
		// Removing the bar first lets it be re-added at the end for a bottom bar or at index 0
		// otherwise, with the current bar height.
		leftPanel.removeView(bar);
		leftPanel.addView(bar, AppImpl.settings.getBottomBar() ? leftPanel.getChildCount() : 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppImpl.getBarHeight()));
		ViewTinter.setBackground(bar, Theme.getDrawable(R.drawable.bar_main, true));
		android.support.v4.view.ViewCompat.setLayoutDirection(bar, ResourceHelper.isRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		updateInsets();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		leftPanel = (LinearLayout) findViewById(R.id.drawer_left);
		// The layout must contain drawer_left as a LinearLayout holding drawer_bar, and main_page.
		// The panel width is forced to drawerWidth.
		leftPanel.setLayoutParams(new LayoutParams(drawerWidth, LayoutParams.MATCH_PARENT));
		bar = (ViewGroup) leftPanel.findViewById(R.id.drawer_bar);
		mainPage = (ViewGroup) findViewById(R.id.main_page);
		updateInsets();
	}

	/**
	 * A layout pass puts the panel back at the left edge: it goes to its offset again.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		moveTo(offset, true);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (pager != null && pager.hasDragItems()) {
			return false;
		}

		if (AppImpl.settings.isFixedDrawerAllowed()) {
			return false;
		}

		lastX = event.getX();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX;

				// When the drawer is open, the whole height counts. Otherwise the top and bottom
				// insets are excluded.
				boolean touchingZone = (event.getY() > (isOpen() ? 0 : touchTop)) && (event.getY() < (getHeight() - (isOpen() ? 0 : bottomInset)));
				// A drag begins in one of three cases: an edge touch while the drawer is not open,
				// a touch on the page right of an open drawer, or a touch on the panel while it is
				// animating. The running animation is stopped so the finger takes over.
				if ((touchingZone && downX < touchEdge && !closed) || downX > drawerWidth && closed || (downX <= (offset + drawerWidth) && scrolling)) {
					stopScroll();
					dragging = true;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (dragging) {
					// The hypot with 0 is just the horizontal distance, so only sideways movement
					// past the touch slop takes the gesture from the children.
					float hypot = (float) Math.hypot(event.getX() - downX, 0);
					if (hypot > touchSlop) {
						return true;
					}
				}
				break;

			case MotionEvent.ACTION_UP:
				dragging = false;
				float x = downX;
				downX = lastX = -1f;
				// A tap on the page beside an open drawer, or a release while still scrolling,
				// starts the close animation and consumes the event.
				if (scrolling || (closed && x > offset + drawerWidth)) {
					animateToggle(true, false);
					return true;
				}
				scrolling = false;
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (pager != null && pager.hasDragItems()) {
			return true;
		}

		if (AppImpl.settings.isFixedDrawerAllowed()) {
			return true;
		}

		float dx = event.getX() - lastX;
		lastX = event.getX();
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				if (dragging && !scrolling) {
					scrolling = true;
				}

				// The new offset is clamped to the range -drawerWidth to 0. At a limit the panel
				// snaps there and sets closed, and further moves past an edge it already reached
				// are not consumed.
				if ((offset + dx) > 0) {
					if (offset != 0) {
						closed = true;
						setScrollLeft(0);
					}
					else {
						return false;
					}
				}
				else if ((offset + dx) < -drawerWidth) {
					if (offset != -drawerWidth) {
						closed = false;
						setScrollLeft(-drawerWidth);
					}
					else {
						return false;
					}
				}
				else {
					setScrollLeft(offset + dx);
				}

				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				scrolling = false;
				final VelocityTracker vt = velocityTracker;
				vt.computeCurrentVelocity(1000);
				float xVelocity = vt.getXVelocity();

				boolean opening = true;
				// A fast fling picks the direction by its sign. A slow release opens only if more
				// than half is out: with drawerWidth 300 and offset -100, 200 > 150 opens.
				if (Math.abs(xVelocity) > minFlingVelocity) {
					opening = vt.getXVelocity() > 0;
				}
				else {
					opening = offset + drawerWidth > (drawerWidth / 2);
				}

				closed = !opening;

				if (!AppImpl.settings.isFixedDrawerAllowed()) {
					animateToggle(true, opening);
				}
				return true;
		}
		return false;
	}

	public void setBarHeight(int height) {
		if (bar != null && bar.getLayoutParams() != null) {
			bar.getLayoutParams().height = height;
		}
	}

	public void setDrawerListener(DrawerListener drawerListener) {
		this.listener = drawerListener;
	}

	public void setPager(MiPager tracker) {
		this.pager = tracker;
	}
}
