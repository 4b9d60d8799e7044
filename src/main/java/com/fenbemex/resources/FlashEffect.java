/*
 * Draws a touch flash that fades out over a fixed duration: either a circle growing from the touch
 * point or a rectangle filling the whole area. onTouch records the point and calls restart, which
 * marks the effect running and posts the caller's task. While running, each draw call paints one
 * frame and reposts that task, so task and draw drive each other until the duration is used up.
 */
package com.fenbemex.resources;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;

import com.fenbemex.AppImpl;

public final class FlashEffect {
	/**
	 * Set by onTouch for down, move or null events. restart consumes it, so calling restart
	 * without a new press starts nothing.
	 */
	public boolean active;
	private Paint paint;
	private final Handler handler;
	private final Runnable task;
	private final int duration;
	private final int startDelay;
	private final int frameInterval = 10;
	private int frame = 0;
	private int shape;
	private int alpha = 255;
	private boolean running;
	private float centerX = -1.0f;
	private float centerY = -1.0f;
	private float maxRadius = 0.0f;

	public FlashEffect(Runnable task, int color, int duration, int startDelay, int shape) {
		this.handler = AppImpl.getHandler();
		this.task = task;
		this.duration = duration;
		this.startDelay = startDelay;
		this.shape = shape;
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setStyle(Paint.Style.FILL);
		this.paint.setColor(color);
	}

	public FlashEffect(Runnable task, int color, int shape) {
		this(task, color, 150, 400, shape);
	}

	public final void restart() {
		if (!AppImpl.settings.getAnimations() || this.running) {
			return;
		}
		this.frame = 0;
		this.handler.removeCallbacks(this.task);
		if (this.active) {
			this.active = false;
			this.running = true;
			this.handler.post(this.task);
		}
	}

	public final void setColor(int color) {
		this.paint.setColor(color);
	}

	public final boolean draw(Canvas canvas, int width, int height) {
		if (this.running) {
			// Each frame counts as 10 ms. With duration 150, frames 0 to 14 are drawn, and frame
			// 15 ends the run and returns true once.
			if (this.duration <= this.frame * 10) {
				this.running = false;
				this.frame = 0;
				return true;
			}
			this.handler.postDelayed(this.task, this.frame == 0 ? this.startDelay : 10);
			// Alpha falls linearly with elapsed time: at frame 5 of 150 ms, 255 - 255*50/150 =
			// 170.
			this.paint.setAlpha((int) (this.alpha - (this.alpha * ((this.frame * 10.0f) / this.duration))));
			this.maxRadius = Math.max(width, height);
			switch (this.shape) {
				case 0:
					canvas.drawCircle(this.centerX, this.centerY, this.maxRadius * ((this.frame * 10.0f) / this.duration), this.paint);
					break;
				case 1:
					canvas.drawRect(0.0f, 0.0f, width, height, this.paint);
					break;
			}
			this.frame++;
		}
		return false;
	}

	public final boolean onTouch(MotionEvent event) {
		this.active = event == null || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE;
		if (this.shape == 0 && (event == null || event.getAction() == MotionEvent.ACTION_DOWN)) {
			this.centerX = event == null ? 0.0f : event.getX();
			this.centerY = event == null ? 0.0f : event.getY();
			restart();
			return true;
		}
		return false;
	}
}
