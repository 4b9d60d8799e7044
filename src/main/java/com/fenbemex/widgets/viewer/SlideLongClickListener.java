/*
 * Forwards a long press on a slide to the pager's selection toggle, and consumes the event only
 * when a pager was supplied.
 */
package com.fenbemex.widgets.viewer;

import android.view.View;

import com.fenbemex.widgets.MiSliderLayout;

public final class SlideLongClickListener implements View.OnLongClickListener {
	private final MiSliderLayout.SlideListener slide;

	public SlideLongClickListener(MiSliderLayout.SlideListener slide) {
		this.slide = slide;
	}

	@Override
	public boolean onLongClick(View v) {
		return ImageSlideItem.hideSlide(slide);
	}

}
