/*
 * A plain View that draws a background drawable and then a progress drawable whose width follows a
 * progress value clamped to 0..100. setDrawables supplies both drawables, onMeasure sizes the view
 * from the progress drawable's intrinsic size, and setProgress redraws only on change. The
 * constructor sets dontInvalidate around its own setProgress call so no invalidation is posted
 * before construction ends.
 */
package com.fenbemex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class MiProgressBar extends View {
	private Drawable backgroundDrawable;
	private Drawable progressDrawable;
	private int progress = 0;

	/**
	 * Bounds in pixels that the progress drawable's intrinsic size is clamped into when measuring.
	 */
	private int minWidth = 24;
	private int maxWidth = 48;
	private int minHeight = 24;
	private int maxHeight = 48;

	private boolean dontInvalidate = true;

	public MiProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MiProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setProgress(progress);

		dontInvalidate = false;
	}

	public final void setDrawables(final Drawable background, final Drawable progress) {
		if (progress != null) {
			progress.setCallback(this);
			int minHeight = progress.getMinimumHeight();
			// A progress drawable taller than maxHeight raises the cap so measuring does not cut
			// it off.
			if (maxHeight < minHeight) {
				maxHeight = minHeight;
				requestLayout();
			}
		}
		backgroundDrawable = background;
		progressDrawable = progress;
		postInvalidate();
	}

	public synchronized int getProgress() {
		return progress;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (backgroundDrawable != null) {
			backgroundDrawable.draw(canvas);
		}

		// Throws if setDrawables has not given a progress drawable. Example: width 200, intrinsic
		// width 20, progress 50 gives a width of 50 * 180 / 100 = 90.
		progressDrawable.setBounds(0, 0, progress * (getWidth() - progressDrawable.getIntrinsicWidth()) / 100, getHeight());
		progressDrawable.draw(canvas);
	}

	@Override
	protected synchronized void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		Drawable d = progressDrawable;
		final int minWidth;
		final int minHeight;

		if (d != null) {
			// For example an intrinsic width of 100 gives max(24, min(48, 100)) = 48; with no
			// progress drawable only padding is measured.
			minWidth = Math.max(this.minWidth, Math.min(this.maxWidth, d.getIntrinsicWidth()));
			minHeight = Math.max(this.minHeight, Math.min(this.maxHeight, d.getIntrinsicHeight()));
		} else {
			minWidth = 0;
			minHeight = 0;
		}
		final int measuredWidth = minWidth + (getPaddingLeft() + getPaddingRight());
		final int measuredHeight = minHeight + (getPaddingTop() + getPaddingBottom());

		setMeasuredDimension(resolveSize(measuredWidth, widthMeasureSpec), resolveSize(measuredHeight, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Background bounds take the content area's size but start at 0, 0 rather than at the
		// padding.
		int width = w - getPaddingRight() - getPaddingLeft();
		int height = h - getPaddingBottom() - getPaddingTop();
		if (backgroundDrawable != null) {
			backgroundDrawable.setBounds(0, 0, width, height);
		}
	}

	@Override
	public void postInvalidate() {
		if (!dontInvalidate) {
			super.postInvalidate();
		}
	}

	public synchronized void setProgress(int progress) {
		// Out-of-range input is clamped, so 150 stores 100 and -5 stores 0.
		if (progress < 0) {
			progress = 0;
		}
		if (progress > 100) {
			progress = 100;
		}
		if (progress != this.progress) {
			this.progress = progress;
			postInvalidate();
		}
	}
}
