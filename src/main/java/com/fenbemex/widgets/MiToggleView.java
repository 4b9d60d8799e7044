package com.fenbemex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.fenbemex.resources.SizeUtils;

/**
 * The bar's drawer toggle. State 1 shows its drawer icon, state 3 a back arrow; setAnimationState
 * turns the one into the other, setIconState switches at once.
 */
public class MiToggleView extends MiImageView {

	private static final int STATE_DRAWER = 1;
	private static final int STATE_BACK = 3;

	private static final long DURATION = 250L;

	private final Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int state = STATE_DRAWER;
	/** 0 shows the drawer icon, 1 the back arrow. */
	private float progress;
	private float startProgress;
	private long animationStart = -1;

	public MiToggleView(Context context) {
		this(context, null);
	}

	public MiToggleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MiToggleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		arrowPaint.setStyle(Paint.Style.STROKE);
		arrowPaint.setStrokeCap(Paint.Cap.SQUARE);
		arrowPaint.setStrokeWidth(SizeUtils.size2);
		arrowPaint.setColor(Color.WHITE);
	}

	public void setTint(int color) {
		arrowPaint.setColor(color);
		setColorFilter(color, PorterDuff.Mode.SRC_IN);
		invalidate();
	}

	public void setIconColor(int color) {
		setTint(color);
	}

	public void setIconState(int newState) {
		state = newState;
		animationStart = -1;
		progress = newState == STATE_BACK ? 1f : 0f;
		invalidate();
	}

	public void setAnimationState(int newState) {
		if (newState == state && animationStart < 0) {
			return;
		}
		state = newState;
		startProgress = progress;
		animationStart = AnimationUtils.currentAnimationTimeMillis();
		invalidate();
	}

	private void step() {
		if (animationStart < 0) {
			return;
		}
		float target = state == STATE_BACK ? 1f : 0f;
		float t = Math.min(1f, (AnimationUtils.currentAnimationTimeMillis() - animationStart) / (float) DURATION);
		progress = startProgress + (target - startProgress) * t;
		if (t >= 1f) {
			animationStart = -1;
		} else {
			postInvalidateOnAnimation();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		step();
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		canvas.save();
		// The icon turns half a round while it fades into the arrow.
		canvas.rotate(180f * progress, cx, cy);
		if (progress < 1f) {
			if (getDrawable() != null) {
				getDrawable().setAlpha((int) (255 * (1f - progress)));
			}
			super.onDraw(canvas);
		}
		if (progress > 0f) {
			// The arrow points to the start once the half round is done: drawn pointing to the
			// end before the rotation.
			float half = Math.min(getWidth(), getHeight()) / 5f;
			arrowPaint.setAlpha((int) (255 * progress));
			canvas.drawLine(cx - half, cy, cx + half, cy, arrowPaint);
			canvas.drawLine(cx + half, cy, cx, cy - half, arrowPaint);
			canvas.drawLine(cx + half, cy, cx, cy + half, arrowPaint);
		}
		canvas.restore();
	}
}
