package com.fenbemex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.fenbemex.resources.FlashEffect;
import com.fenbemex.resources.ResourceHelper;

/**
 * Bar button that holds a title and marks itself as a drop-down with an arrow in its bottom end
 * corner, with a touch ripple.
 */
public class MiSpinner extends LinearLayout {

	private final FlashEffect touchRipple;
	private Drawable arrow;
	private boolean arrowCentered;

	public MiSpinner(Context context) {
		this(context, null);
	}

	public MiSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		touchRipple = new FlashEffect(new Runnable() {
			@Override
			public void run() {
				invalidate();
			}
		}, 0, 0);
	}

	public void setRippleColor(int color) {
		touchRipple.setColor(color);
	}

	/**
	 * centered puts the arrow half way down the end edge instead of in the bottom corner.
	 */
	public void setArrowDrawable(Drawable drawable, boolean centered) {
		arrow = drawable;
		arrowCentered = centered;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchRipple.onTouch(event);
		invalidate();
		return super.onTouchEvent(event);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (touchRipple.draw(canvas, getWidth(), getHeight())) {
			invalidate();
		}
		super.dispatchDraw(canvas);
		if (arrow != null) {
			int w = arrow.getIntrinsicWidth(), h = arrow.getIntrinsicHeight();
			int left = ResourceHelper.isRtl ? 0 : getWidth() - w;
			int top = arrowCentered ? (getHeight() - h) / 2 : getHeight() - h;
			arrow.setBounds(left, top, left + w, top + h);
			arrow.draw(canvas);
		}
	}
}
