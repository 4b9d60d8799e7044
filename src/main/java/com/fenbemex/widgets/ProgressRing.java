/*
 * Draws a circular progress indicator onto a caller's canvas: a track, a bar arc and an optional
 * label below. In determinate mode startAngle holds the sweep in degrees from the top. In running
 * mode it is the moving head angle, and sweepOffset lengthens and shortens the arc. layout must
 * run before drawFrame, and drawFrame returns true only in running mode.
 */
package com.fenbemex.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;

public final class ProgressRing {
	private RectF arcBounds = new RectF();

	float textWidth;
	final Paint textPaint;
	boolean showLabel;

	private float startAngle;

	private int viewSize;

	private boolean running;
	private final Paint trackPaint;
	private final Paint barPaint;

	private final boolean useFullBounds;

	// running animation
	private long lastFrameTime;
	private double rotationProgress;
	private long stepElapsed;
	/**
	 * Starts true, so after the first pause the arc grows first.
	 */
	private boolean reversing = true;
	private float sweepOffset;

	// Label
	String label = "";

	public static final int barStrokeWidth = SizeUtils.size4;
	private static final int trackStrokeWidth = SizeUtils.size4;

	public static final int textSize = SizeUtils.titleTextSize;
	private static final int textMargin = SizeUtils.size5;

	// Ctor
	public ProgressRing() {
		this(true);
	}

	public ProgressRing(boolean showLabel) {
		useFullBounds = false;

		this.showLabel = showLabel;

		trackPaint = new Paint();
		trackPaint.setAntiAlias(true);
		trackPaint.setColor(Theme.getColor("TINT_PROGRESS_TRACK", "#00000000"));
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(trackStrokeWidth);

		barPaint = new Paint();
		barPaint.setAntiAlias(true);
		barPaint.setColor(Theme.getColor("TINT_PROGRESS_BAR", "#000000"));
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(barStrokeWidth);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Theme.getColor("TEXT_POPUP_PRIMARY", "#FF000000"));
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(textSize);

	}

	public final void setProgress(float progress) {
		// The value is a sweep in degrees, for example 180 for half. Any call leaves running mode.
		if (running) {
			startAngle = 0;
			running = false;
		}
		startAngle = progress;
	}

	public final void setStrokeWidth(int width) {
		this.barPaint.setStrokeWidth(width);
		this.trackPaint.setStrokeWidth(width);
	}

	public final void setColors(int barColor, int textColor) {
		this.trackPaint.setColor(Color.TRANSPARENT);
		this.barPaint.setColor(barColor);
		this.textPaint.setColor(textColor);
	}

	/**
	 * Outside full-bounds mode, scale acts as a radius, capped by the smaller side. Width 200,
	 * height 300 and scale 40 give diameter 80 at offsets 60 and 110, inset by half the stroke.
	 * The label then shifts the arc up by half its height plus margin.
	 */
	public final void layout(int width, int height, float scale) {
		viewSize = width;
		float padding = ProgressRing.barStrokeWidth / 2f;
		if (useFullBounds) {
			arcBounds = new RectF(padding, padding, viewSize - padding, height - padding);
		} else {
			final float diameter = Math.min(Math.min(viewSize, height), scale * 2);
			final float xOffset = (viewSize - diameter) / 2;
			final float yOffset = (height - diameter) / 2;

			arcBounds = new RectF(xOffset + padding, yOffset + padding, xOffset + diameter - padding, yOffset + diameter - padding);
		}

		// Adjust for text
		int adj = showLabel ? (textSize + textMargin) / 2 : 0;
		arcBounds.top -= adj;
		arcBounds.bottom -= adj;
	}

	public final void setRunning(boolean running) {
		// Restarting takes a fresh frame time so the first delta is small. Stopping clears the
		// sweep to 0.
		this.running = running;
		if (this.running) {
			lastFrameTime = SystemClock.uptimeMillis();
		} else {
			startAngle = 0;
		}
	}

	public final boolean drawFrame(Canvas canvas) {
		canvas.drawArc(arcBounds, 360, 360, false, trackPaint);
		boolean masked = true;

		if (running) {

			// Milliseconds since the last frame. During the first 200 ms of each phase only the
			// head rotates.
			final long currFrameTime = SystemClock.uptimeMillis() - lastFrameTime;
			if (this.stepElapsed >= 200) {
				this.rotationProgress += currFrameTime;
				// Each 460 ms phase eases the sweep along a cosine curve, with 0.5 at 230 ms.
				// Growing phases extend the sweep to 254 degrees. Shrinking phases move startAngle
				// forward by the amount shed, so the arc's far end holds still. Each phase end
				// flips the direction and restarts the pause.
				if (this.rotationProgress > 460.0) {
					this.rotationProgress -= 460.0;
					this.stepElapsed = 0;
					this.reversing = !this.reversing;
				}
				final float easeInCube = (float) Math.cos((this.rotationProgress / 460.0 + 1) * Math.PI) / 2 + .5f;
				if (this.reversing) {
					this.sweepOffset = easeInCube * 254.0F;
				} else {
					final float newOffset = 254.0F * (1 - easeInCube);
					startAngle = startAngle + (this.sweepOffset - newOffset);
					this.sweepOffset = newOffset;
				}
			} else {
				this.stepElapsed += currFrameTime;
			}

			// The head also turns at 230 degrees per second, wrapping past 360. The arc is drawn
			// from the top with at least 16 degrees showing.
			startAngle += currFrameTime * 230.0F / 1000;
			if (startAngle > 360) {
				startAngle -= 360;
			}

			lastFrameTime = SystemClock.uptimeMillis();
			canvas.drawArc(arcBounds, startAngle - 90, 16 + this.sweepOffset, false, barPaint);
		} else {
			canvas.drawArc(arcBounds, -90, startAngle, false, barPaint);
			masked = false;
		}

		// Draw label
		if (showLabel && !TextUtils.isEmpty(label)) {
			// Centered with textWidth, which the caller must set to match label. The baseline sits
			// one text size plus margin below the arc.
			canvas.drawText(label, (viewSize - textWidth) / 2, arcBounds.bottom + textSize + textMargin, textPaint);
		}

		return masked;
	}

}
