/*
 * A bar with a menu button at its start and a scrollable row of tabs. Tabs live in a LinearLayout
 * inside a HorizontalScrollView, so tab indices count only tabs, while the bar's own child 0 is
 * the menu button. Selecting a tab by index restyles every tab and scrolls the chosen one toward
 * the middle. The menu button's clicks and down-key presses are forwarded through the stored
 * clickListener and tabListener.
 */
package com.fenbemex.widgets;

import app.util.AppUtils;
import app.util.AndroidVersion;
import app.util.ViewTinter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

public final class TabBar extends LinearLayout {

	TabView.TabListener tabListener;
	OnClickListener clickListener;
	private TabView currentTab;
	private HorizontalScrollView scrollView;
	private LinearLayout tabContainer;

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public TabBar(Context context, TabView.TabListener listener) {
		super(context, null);
		tabListener = listener;
		scrollView = new HorizontalScrollView(getContext());
		// Over-scroll is turned off only on SDK levels that have it.
		if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.GINGERBREAD)
			scrollView.setOverScrollMode(HorizontalScrollView.OVER_SCROLL_NEVER);
		scrollView.setFadingEdgeLength(0);
		scrollView.setFillViewport(true);
		scrollView.setSmoothScrollingEnabled(true);
		scrollView.setHorizontalScrollBarEnabled(false);

		tabContainer = new LinearLayout(getContext());
		tabContainer.setPadding(0, 0, SizeUtils.size10 + SizeUtils.size5, 0);

		scrollView.addView(tabContainer, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Left-to-right is forced, so the menu button stays first and the left-based offsets in
		// scrollToTab stay correct.
		setLayoutDirection(LAYOUT_DIRECTION_LTR);

		// menu button placed before the tabs
		MiImageView imageView = new MiImageView(getContext());
		imageView.setId(R.id.overflow);
		imageView.setTag(ResourceHelper.getText(R.string.tab_menu));
		imageView.setLayoutParams(new LinearLayout.LayoutParams(SizeUtils.toggleWidth, LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		imageView.setOnClickListener(new TabBarClickListener(this));
		// A long press shows the button's tag text as a toast.
		imageView.setOnLongClickListener(v -> {
		    AppUtils.postToast(v.getTag());
		    return true;
		});

		imageView.setOnKeyListener(new TabBarKeyListener(this));
		// Index 0 puts the button before the scroll view; refreshTheme and scrollToTab read it as
		// child 0.
		addView(imageView, 0);
	}


	public final TabView addTab(TabView tabView, int i) {
		tabContainer.addView(tabView, i, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		return tabView;
	}

	/**
	 * Removes all tabs first, so callers must add them again. It then restyles the menu button and
	 * the bar.
	 */
	public final void refreshTheme() {
		removeAllTabs();
		MiImageView button = (MiImageView) getChildAt(0);
		ViewTinter.tint(button, Theme.getTabBarButton());
		button.setRippleColor(Theme.getColorOrBlack("HIGHLIGHT_BAR_TAB_BUTTONS"));
		button.setImageDrawable(Theme.getDrawableOrError(R.drawable.button_tab_menu));
		ViewTinter.tint(this, Theme.getDrawable(R.drawable.bar_tab, true));
	}

	// Scrolls so that the tab is centered in the space beside the menu button.
	public final void scrollToTab(final int index) {
		// Example: tab widths 100, 120, 80 and 90 with index 3 give scrollX 300. A 600 px bar, a
		// 60 px button and the 90 px tab give a target of 300 - 225 = 75. The index must be valid,
		// or getChildAt returns null.
		int scrollX = 0;
		for (int i = 0; i < index; i++)
			scrollX += tabContainer.getChildAt(i).getWidth();
		int buttonWidth = getChildAt(0).getWidth();
		int tabWidth = tabContainer.getChildAt(index).getWidth();
		scrollView.smoothScrollTo(scrollX - ((getWidth() - buttonWidth - tabWidth) / 2), 0);
	}

	/**
	 * An index with no tab is ignored. The flag drives the tab's progress ring.
	 */
	public final void setTabHighlight(final int index, final boolean highlighted) {
		TabView tabView = (TabView) tabContainer.getChildAt(index);
		if (tabView != null) {
			tabView.highlighted = highlighted;
			tabView.indicator.setRunning(highlighted);
			tabView.invalidate();
		}
	}

	public final TabView createTab() {
		return new TabView(getContext(), tabListener);
	}

	/**
	 * Clears currentTab whichever tab was removed, so the caller must select a tab again.
	 */
	public final void removeTab(final int index) {
		tabContainer.removeViewAt(index);
		currentTab = null;
	}

	public final void removeAllTabs() {
		tabContainer.removeAllViews();
		currentTab = null;
	}

	public final TabView getTab(final int index) {
		return (TabView) tabContainer.getChildAt(index);
	}

	public final TabView getCurrentTab() {
		return currentTab;
	}

	public final int getTabCount() {
		// Returns 0 while the tab row does not exist yet.
		if (tabContainer == null)
			return 0;
		return tabContainer.getChildCount();
	}
	
	/**
	 * An out-of-range index changes nothing. Unselected tabs get a color list and lose their
	 * selected flag, while select also records the chosen tab as current.
	 */
	public final void setTabIndex(int index) {
		if (index >= 0 && index < getTabCount()) {
			for (int i = 0, count = getTabCount(); i < count; i++) {
				TabView tabView = (TabView) tabContainer.getChildAt(i);
				if (i == index)
					tabView.select();
				else {
					tabView.setTextColor(Theme.createTextColorList(tabView.defaultColor, tabView.selectedColor));
					tabView.selected = false;
					tabView.invalidate();
				}
			}
			scrollToTab(index);
		}
	}

	public final void setCurrentTab(TabView tabView) {
		currentTab = tabView;
	}

	/**
	 * Stores the listener instead of installing it on the bar; only the menu button's click
	 * listener calls it.
	 */
	@Override
	public final void setOnClickListener(OnClickListener onClickListener) {
		clickListener = onClickListener;
	}
}
