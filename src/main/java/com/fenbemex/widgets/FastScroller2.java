package com.fenbemex.widgets;

import android.os.Handler;
import android.os.Looper;

import com.fenbemex.resources.SizeUtils;

/**
 * Scrolls a page's grid while an item is dragged near its top or bottom edge, faster the closer
 * the finger is to the edge.
 */
final class FastScroller2 implements Runnable {

	static final int UP = 0;
	static final int DOWN = 1;
	static final int STOPPED = 2;

	/** Height of the grid between its paddings. */
	int trackHeight;
	/** Height of the zone at each edge that scrolls. */
	float edgeZone;
	float topEdge;
	float bottomEdge;
	/** Speed per pixel into a zone; 1.7 at the edge itself. */
	float speedFactor;
	int touchY;
	PageGridView grid;
	int direction = STOPPED;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Pixels scrolled per frame at speed 1. */
	private final int step = SizeUtils.size10;

	void start(int newDirection) {
		if (direction == newDirection) {
			return;
		}
		direction = newDirection;
		handler.removeCallbacks(this);
		handler.post(this);
	}

	void stop() {
		direction = STOPPED;
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		if (direction == STOPPED || grid == null) {
			return;
		}
		float depth = direction == UP ? topEdge - touchY : touchY - bottomEdge;
		int dy = Math.max(1, (int) (Math.min(depth, edgeZone) * speedFactor * step));
		if (direction == UP) {
			dy = -dy;
		}
		if (!grid.canScrollVertically(dy)) {
			stop();
			return;
		}
		grid.scrollBy(0, dy);
		handler.postDelayed(this, 16L);
	}
}
