/*
 * Forwards a plain tap on a slide to the pager's top-bar toggle, and does nothing when no pager
 * was given.
 */
package com.fenbemex.widgets.viewer;

import android.view.View;

import com.fenbemex.widgets.MiSliderLayout;

public final class SlideClickListener implements View.OnClickListener {
	private final MiSliderLayout.SlideListener slide;

	public SlideClickListener(MiSliderLayout.SlideListener slide) {
		this.slide = slide;
	}

	@Override
	public void onClick(View v) {
		ImageSlideItem.revealSlide(slide);
	}

}
