/*
 * One tab label: single-line ellipsized text over an underline indicator, with a spinning ring
 * while highlighted and a flash on touch or focus. When the close setting is on and more than one
 * tab exists, it also shows a cross at its right edge. A click selects the tab and reports its
 * index, which is its position in the parent row. A release over the cross reports an arrow click
 * as well. getTabHost climbs three parents, so select and setTitle need the tab to sit in a
 * TabBar's row.
 */
package com.fenbemex.widgets;

import app.util.ViewTinter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbemex.AppImpl;
import com.fenbemex.resources.FlashEffect;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

public final class TabView extends TextView implements View.OnClickListener, View.OnLongClickListener {
	private FlashEffect highlighter;
	ProgressRing indicator;
	private Paint paint;
	/**
	 * Side of the square box for the progress ring; the ring radius is this divided by 2.4.
	 */
	private int indicatorHeight = SizeUtils.size10 + SizeUtils.size5;
	/**
	 * Side of the square the cross mark fills.
	 */
	private int arrowSize = SizeUtils.size5 + SizeUtils.size3;
	/**
	 * Set by TabBar.setTabHighlight; while true, onDraw draws the ring.
	 */
	boolean highlighted;
	/**
	 * Picks the indicator drawable, the text color and the cross color.
	 */
	boolean selected;
	int defaultColor;
	int selectedColor;
	private TabListener tabListener;


	public TabView(Context context, TabListener tabListener) {
		super(context, null, 0);

		setFocusable(true);
		setNextFocusDownId(R.id.pager);

		setTypeface(Theme.titleFont);
		this.tabListener = tabListener;
		highlighter = new FlashEffect(this::invalidate, Theme.getColorOrBlack("HIGHLIGHT_BAR_TAB_BUTTONS"), 0);
		selectedColor = Theme.getColorOrBlack("TEXT_BAR_TAB_SELECTED");
		defaultColor = Theme.getColorOrBlack("TEXT_BAR_TAB_DEFAULT");
		setMaxLines(1);
		setEllipsize(TextUtils.TruncateAt.END);
		
		Point size = AppImpl.getDisplaySize();
		// A tab never gets wider than the shorter display side, less the toggle width and one
		// spacing unit.
		setMaxWidth(Math.min(size.x, size.y) - SizeUtils.size10 - SizeUtils.toggleWidth);
		// Minimum width is 10 spacing units with the cross shown and 7 without, leaving room for
		// the cross.
		setMinWidth(SizeUtils.size10 * (AppImpl.settings.getDrawTabClose() ? 10 : 7));
		setGravity(Gravity.CENTER);
		// The right padding gains two size5 units for the cross. The bottom padding equals the
		// indicator height, so the text sits above the underline.
		setPadding(SizeUtils.size10 + SizeUtils.size5, 0, SizeUtils.size10 + SizeUtils.size5 + (AppImpl.settings.getDrawTabClose() ? SizeUtils.size5 * 2 : 0), Theme.getTabIndicatorSelected().getIntrinsicHeight());
		setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.mediumTextSize);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setOnClickListener(this);
		setOnLongClickListener(this);
		
		indicator = new ProgressRing(false);
		indicator.setColors(selectedColor, selectedColor);
		indicator.setStrokeWidth(SizeUtils.size2);
		indicator.layout(indicatorHeight, indicatorHeight, indicatorHeight / 2.4f);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(SizeUtils.size2);
		paint.setColor(defaultColor);
		
		ViewTinter.tint(this, Theme.getTabBarButton());
	}

	
	public final TabView setTitle(final String title) {
		// Scrolls only when the text really changed and this tab is selected. A null title throws
		// here.
		boolean shouldScroll = !title.equals(getText());
		setText(title);
		if (shouldScroll && selected)
			getTabHost().scrollToTab(getTabIndex());
		return this;
	}
	

	// tab view -> tab container -> scroll view -> tab bar
	private TabBar getTabHost() {
		return (TabBar) getParent().getParent().getParent();
	}


	private int getTabIndex() {
		return ((ViewGroup) getParent()).indexOfChild(this);
	}


	/**
	 * Does not unselect other tabs; TabBar.setTabIndex restyles them.
	 */
	public final void select() {
		selected = true;
		invalidate();
		setTextColor(selectedColor);
		getTabHost().setCurrentTab(this);
	}


	@Override
	public final void draw(Canvas canvas) {
		// A true result means the flash is still animating, so another frame is requested.
		if (highlighter.draw(canvas, getWidth(), getHeight()))
			invalidate();
		super.draw(canvas);
	}


	public final String getTitle() {
		// Concatenation turns the text into a String.
		return getText() + "";
	}


	@Override
	public final void onClick(View v) {
		select();
		if (tabListener != null)
			tabListener.onTabClick(getTabIndex());
	}


	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Drawable drawable;
		if (selected) {
			// Both drawables use the selected indicator's height, so the band keeps one height
			// whether or not the tab is selected.
			Theme.getTabIndicatorSelected().setBounds(0, getHeight() - Theme.getTabIndicatorSelected().getIntrinsicHeight(), getWidth(), getHeight());
			drawable = Theme.getTabIndicatorSelected();
		} else {
			Theme.getTabIndicatorDefault().setBounds(0, getHeight() - Theme.getTabIndicatorSelected().getIntrinsicHeight(), getWidth(), getHeight());
			drawable = Theme.getTabIndicatorDefault();
		}
		drawable.draw(canvas);
		
		if (highlighted) {
			canvas.save();
			// Centers the ring's box vertically; a true result from drawFrame keeps it animating.
			canvas.translate(0, (getHeight() - indicatorHeight) / 2);
			if (indicator.drawFrame(canvas))
				invalidate();
			canvas.restore();
		}
		
		// cross mark at the right edge of the tab
		if (AppImpl.settings.getDrawTabClose() && tabListener != null && tabListener.getCount() > 1) {
			paint.setColor(selected ? selectedColor : defaultColor);
			// The cross sits in an arrowSize square, centered vertically and raised by size1, with
			// its right side inset size5 plus size2. Its two diagonals form the X.
			int cy = (getHeight() - arrowSize) / 2 - SizeUtils.size1;
			int x = getWidth() - SizeUtils.size5 - SizeUtils.size2;
			canvas.drawLine(x - arrowSize, cy, x, cy + arrowSize, paint);
			canvas.drawLine(x - arrowSize, cy + arrowSize, x, cy, paint);
		}
	}


	@Override
	protected final void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if (gainFocus) {
			// Gaining focus fakes a touch-down at the center to start the flash.
			highlighter.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, getWidth() / 2, getHeight() / 2, 0));
		}
	}


	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Down is consumed even with no listener, so focus does not move by default.
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (tabListener != null) {
				tabListener.onDownKey();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public final boolean onLongClick(View v) {
		if (tabListener != null) {
			tabListener.onTabLongClick(this, getTabIndex());
			return true;
		}
		return false;
	}


	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// release over the cross mark area
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// The hit area is the right strip, arrowSize plus two size5 units wide, over the full
			// height. It uses the same conditions as drawing the cross. The highlighter and the
			// normal touch handling still run afterwards, so a click can follow.
			if (AppImpl.settings.getDrawTabClose() && event.getX() >= getWidth() - arrowSize - SizeUtils.size5 * 2 && event.getX() <= getWidth() && event.getY() >= 0 && event.getY() <= getHeight() && tabListener != null && tabListener.getCount() > 1) {
				tabListener.onArrowClick(getTabIndex());
			}
		}
		highlighter.onTouch(event);
		return super.onTouchEvent(event);
	}

	/**
	 * Callbacks from a tab. getCount decides whether the cross is drawn and can be hit.
	 */
	public interface TabListener {
		
		void onDownKey();

		void onTabClick(int index);

		void onTabLongClick(View tabView, int index);
		void onArrowClick(int index);

		int getCount();
	}
}
