/*
 * Keeps the positions and hit rectangles of three text-selection handles and draws them. Handle
 * ids are 1 for the cursor, 2 for the left handle and 3 for the right, with 0 meaning none.
 * setHandlePos stores a position, drawHandle turns it into bounds and optionally draws it, and
 * getHandleAt tests a touch against the last bounds set. A position of -1,-1 marks a handle as
 * unset.
 */
package editor;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class SelectionHandles {
	boolean active;
	final PointF cursorPos = new PointF(-1.0f, -1.0f);
	final PointF rightPos = new PointF(-1.0f, -1.0f);
	final PointF leftPos = new PointF(-1.0f, -1.0f);
	final Rect leftBounds = new Rect();
	final Rect cursorBounds = new Rect();
	final Rect rightBounds = new Rect();
	/**
	 * Id of the handle under the last touch, as returned by getHandleAt.
	 */
	int touchedHandle = 0;
	float handleSize;
	private Drawable leftDrawable;
	private int handleHalfWidth;
	private int handleInset;
	private Drawable cursorDrawable;
	private Drawable rightDrawable;

	SelectionHandles(Drawable leftDrawable, Drawable cursorDrawable, Drawable rightDrawable) {
		// All three handles are sized from the left drawable's intrinsic height; the inset is a
		// quarter of it.
		this.handleSize = (float) leftDrawable.getIntrinsicHeight();
		this.handleHalfWidth = (int) this.handleSize / 2;
		this.handleInset = (int) (this.handleSize / 4.0f);
		this.leftDrawable = leftDrawable;
		this.cursorDrawable = cursorDrawable;
		this.rightDrawable = rightDrawable;
	}

	/**
	 * Tests left, then cursor, then right, so where rectangles overlap the left handle wins.
	 */
	final int getHandleAt(int x, int y) {
		if (this.leftBounds.contains(x, y)) {
			return 2;
		}
		if (this.cursorBounds.contains(x, y)) {
			return 1;
		}
		if (this.rightBounds.contains(x, y)) {
			return 3;
		}
		return 0;
	}

	final void resetHandles() {
		setHandlePos(2, -1.0f, -1.0f);
		setHandlePos(1, -1.0f, -1.0f);
		setHandlePos(3, -1.0f, -1.0f);
	}

	/**
	 * With the left handle held, moves it to the touch point and updates its bounds without
	 * drawing, then re-runs the hit test at that point.
	 */
	final void onDrag(float x, float y) {
		if (isLeftTouched()) {
			drawLeftHandle(null, x, y, 0f);
		}
		updateTouchedHandle(x, y);
	}

	final void setHandlePos(int handleId, float x, float y) {
		PointF point = null;
		switch (handleId) {
			case 1:
				point = this.cursorPos;
				break;
			case 2:
				point = this.leftPos;
				// Centres the left handle on x by moving it back half its width; the -1 unset
				// marker is left as is.
				x -= (float) (x >= 0.0f ? this.handleHalfWidth : 0);
				break;
			case 3:
				point = this.rightPos;
				break;
			default:
				return;
		}
		point.set(x, y);
	}

	/**
	 * Stores y with scrollY already added, so the left case in drawHandle adds no scroll offset.
	 */
	final void drawLeftHandle(Canvas canvas, float x, float y, float scrollY) {
		setHandlePos(2, x, y + scrollY);
		drawHandle(canvas, 2, scrollY);
	}

	final void drawHandle(Canvas canvas, int handleType, float scrollY) {
		switch (handleType) {
			case 1:
				// Cursor bounds span from x minus three insets to x plus one inset, so the width
				// equals handleSize. With handleSize 40 and x 100, that is 70 to 110; the right
				// handle instead spans 90 to 130.
				this.cursorBounds.set((int) this.cursorPos.x - this.handleInset * 3, (int) (this.cursorPos.y + scrollY),
						(int) this.cursorPos.x + this.handleInset, (int) ((this.cursorPos.y + scrollY) + this.handleSize));
				this.cursorDrawable.setBounds(this.cursorBounds);
				// A null canvas only updates bounds for hit testing.
				if (canvas != null) {
					this.cursorDrawable.draw(canvas);
				}
			break;
			case 2:
				this.leftBounds.set((int) this.leftPos.x, (int) this.leftPos.y, (int) (this.handleSize + this.leftPos.x), (int) (this.handleSize + this.leftPos.y));
				this.leftDrawable.setBounds(this.leftBounds);
				if (canvas != null) {
					this.leftDrawable.draw(canvas);
				}
			break;
			case 3:
				this.rightBounds.set((int) this.rightPos.x - this.handleInset, (int) (this.rightPos.y + scrollY),
						(int) this.rightPos.x + this.handleInset * 3, (int) ((this.rightPos.y + scrollY) + this.handleSize));
				this.rightDrawable.setBounds(this.rightBounds);
				if (canvas != null) {
					this.rightDrawable.draw(canvas);
				}
			break;
		}
	}

	final void updateTouchedHandle(float x, float y) {
		this.touchedHandle = getHandleAt((int) x, (int) y);
	}

	final boolean isLeftTouched() {
		return this.touchedHandle == 2;
	}

	final boolean isCursorTouched() {
		return this.touchedHandle == 1;
	}

	final boolean isRightTouched() {
		return this.touchedHandle == 3;
	}

	final boolean isNoneTouched() {
		return this.touchedHandle == 0;
	}
}
