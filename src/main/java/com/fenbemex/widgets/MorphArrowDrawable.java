/*
 * Draws two filled bars that morph into an arrow as progress goes from 0 to 1, while the whole
 * shape turns a quarter turn. animateToggle drives progress through an animator and flips the
 * direction when the animator ends. All sizes derive from the bounds stored in onBoundsChange, so
 * bounds must be set before the first draw.
 */
package com.fenbemex.widgets;

import android.compat.anim.lib.animation.Animator;
import android.compat.anim.lib.animation.AnimatorListener;
import android.compat.anim.lib.animation.ObjectAnimator;
import android.compat.anim.lib.util.Property;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class MorphArrowDrawable extends Drawable {
	private final Paint paint;
	private final RectF bounds;
	private final Path firstPath;
	private final Path secondPath;
	private float progress;
	private float boundsWidth;
	private float boundsHeight;
	private float armHeight;
	private float gap;
	private float baseOffset;
	/**
	 * Marks which end of the toggle is current. It sets the animation direction and the base
	 * rotation.
	 */
	boolean flipped;

	public MorphArrowDrawable() {
		firstPath = new Path();
		secondPath = new Path();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		bounds = new RectF();
	}

	public final Animator animateToggle() {
		// Runs 0 to 1 when not flipped and 1 to 0 when flipped. flipped changes only at the end,
		// so rotation goes 0 to 90 degrees and then 90 to 180 on the next toggle.
		Animator animator = ObjectAnimator.ofFloat(this, PROGRESS_PROPERTY, new float[] { this.flipped ? 1.0F : 0.0F, this.flipped ? 0.0F : 1.0F });
		animator.addListener(new AnimatorListener() {
			@Override
			public final void onAnimationEnd(Animator animator) {
				MorphArrowDrawable.this.flipped = !MorphArrowDrawable.this.flipped;
			}
		});
		return animator;
	}

	public final void setColor(int color) {
		this.paint.setColor(color);
	}

	@Override
	public final void draw(Canvas canvas) {
		this.firstPath.rewind();
		this.secondPath.rewind();
		// Each length interpolates between its bar shape at 0 and its arrow shape at 1. With
		// bounds height 100 (arm 40, gap 12.5, base 10), progress 0 gives body 35 and second bar
		// start 22.5, and progress 1 gives body 40, with start and tip both at 20.
		float barMoveL2RLength = this.baseOffset + (0.0F - this.baseOffset) * this.progress;
		float barflipToArrowLength = this.gap + (this.armHeight / 2.0F - this.gap) * this.progress;
		float barArrowRotatorLength = barflipToArrowLength * this.progress;
		float barArrowBodyWidth = barflipToArrowLength * 2.0F + barMoveL2RLength;
		float secondBarStart = barMoveL2RLength + barflipToArrowLength;
		float secondBarTip = (secondBarStart - barArrowBodyWidth) * this.progress + barArrowBodyWidth;
		this.firstPath.moveTo(0.0F, 0.0F);
		this.firstPath.lineTo(barArrowRotatorLength, -this.armHeight);
		this.firstPath.lineTo(barflipToArrowLength, -this.armHeight);
		this.firstPath.lineTo(barflipToArrowLength, 0.0F);
		this.firstPath.close();
		this.secondPath.moveTo(secondBarStart, 0.0F);
		this.secondPath.lineTo(secondBarStart, -this.armHeight);
		this.secondPath.lineTo(secondBarTip, -this.armHeight);
		this.secondPath.lineTo(barArrowBodyWidth, 0.0F);
		this.secondPath.close();
		canvas.save();
		// Shifts right by armHeight/8 at full progress (5 px at height 100), rotates about the
		// bounds center, then centers the body horizontally. The paths extend upward from y = 0,
		// so the half-arm offset centers them vertically.
		canvas.translate(this.armHeight / 8.0F * this.progress, 0.0F);
		float rotationProgress = this.flipped ? 1.0F - this.progress : this.progress;
		canvas.rotate((this.flipped ? 90.0F : 0.0F) + 90.0F * rotationProgress, this.boundsWidth / 2.0F, this.boundsHeight / 2.0F);
		canvas.translate(this.boundsWidth / 2.0F - barArrowBodyWidth / 2.0F, this.boundsHeight / 2.0F + this.armHeight / 2.0F);
		canvas.drawPath(this.firstPath, this.paint);
		canvas.drawPath(this.secondPath, this.paint);
		canvas.restore();
	}

	@Override
	public final void setAlpha(int alpha) {
		this.paint.setAlpha(alpha);
		this.invalidateSelf();
	}

	@Override
	public final void setColorFilter(ColorFilter colorFilter) {
		this.paint.setColorFilter(colorFilter);
		this.invalidateSelf();
	}

	@Override
	public final int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * Property named progress. Its setter invalidates, so each animator step redraws.
	 */
	private static final Property<MorphArrowDrawable, Float> PROGRESS_PROPERTY = new Property(Float.class, "progress") {
		@Override
		public final Object get(Object target) {
			return Float.valueOf(((MorphArrowDrawable) target).progress);
		}

		@Override
		public final void set(Object target, Object value) {
			MorphArrowDrawable drawable = (MorphArrowDrawable) target;
			drawable.progress = ((Float) value);
			drawable.invalidateSelf();
		}
	};

	@Override
	protected final void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		this.bounds.set(bounds);
		this.boundsWidth = this.bounds.width();
		this.boundsHeight = this.bounds.height();
		// Arm height is 40% of the bounds height, and the gap and base offset scale from it.
		this.armHeight = this.boundsHeight / 2.5F;
		this.gap = this.armHeight / 3.2F;
		this.baseOffset = this.armHeight / 4.0F;
	}

}
