package com.fenbemex.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.SystemClock;

/**
 * A tick in a filled circle that draws itself in stroke by stroke when checked and takes itself
 * back when unchecked.
 */
final class CheckMarkDrawable {

	private static final long DURATION = 200L;

	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path tick = new Path();
	private final Path part = new Path();
	private final PathMeasure measure = new PathMeasure();
	private float width, height, radius;
	private boolean checked;
	/** 0 hidden, 1 fully drawn. */
	private float progress;
	private long changedAt = -1;

	CheckMarkDrawable(boolean checked) {
		this.checked = checked;
		this.progress = checked ? 1f : 0f;
		circlePaint.setStyle(Paint.Style.FILL);
		tickPaint.setStyle(Paint.Style.STROKE);
		tickPaint.setStrokeCap(Paint.Cap.ROUND);
		tickPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	void setColors(int circleColor, int tickColor) {
		circlePaint.setColor(circleColor);
		tickPaint.setColor(tickColor);
	}

	void setStrokeWidth(int strokeWidth) {
		tickPaint.setStrokeWidth(strokeWidth);
	}

	/**
	 * The mark fills width x height; radius is the circle's.
	 */
	void layout(float width, float height, float radius) {
		this.width = width;
		this.height = height;
		this.radius = radius;
		tick.rewind();
		tick.moveTo(width * 0.3f, height * 0.52f);
		tick.lineTo(width * 0.44f, height * 0.66f);
		tick.lineTo(width * 0.72f, height * 0.36f);
		measure.setPath(tick, false);
	}

	void setChecked(boolean checked) {
		if (this.checked != checked) {
			this.checked = checked;
			changedAt = SystemClock.uptimeMillis();
		}
	}

	/**
	 * Draws the current frame; true while the mark is still moving and wants another frame.
	 */
	boolean drawFrame(Canvas canvas) {
		boolean running = false;
		if (changedAt >= 0) {
			float t = Math.min(1f, (SystemClock.uptimeMillis() - changedAt) / (float) DURATION);
			progress = checked ? Math.max(progress, t) : Math.min(progress, 1f - t);
			running = t < 1f;
			if (!running) {
				changedAt = -1;
			}
		}
		if (progress <= 0f) {
			return running;
		}
		int alpha = circlePaint.getAlpha();
		circlePaint.setAlpha((int) (alpha * progress));
		canvas.drawCircle(width / 2, height / 2, radius * progress, circlePaint);
		circlePaint.setAlpha(alpha);
		part.rewind();
		measure.getSegment(0, measure.getLength() * progress, part, true);
		canvas.drawPath(part, tickPaint);
		return running;
	}
}
