/*
 * A checkable LinearLayout row that paints a FlashEffect highlight behind its children and pushes
 * its checked state down to them. The highlight gets touch events from onTouchEvent, restarts
 * whenever the drawable state changes while not pressed, and is drawn before the children, asking
 * for more frames while it reports it is still animating.
 */
package com.fenbemex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbemex.resources.FlashEffect;
import com.fenbemex.resources.Theme;

public class MiMenuItem extends LinearLayout implements Checkable {
	private FlashEffect highlight;
	private boolean checked;

	public MiMenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		// ViewGroups skip draw() when marked will-not-draw, so this keeps the highlight override
		// running.
		setWillNotDraw(false);

		highlight = new FlashEffect(() -> {
			invalidate();
		}, Theme.getColorOrBlack("HIGHLIGHT_POPUP_LIST_ITEM"), 1);

	}

	private static final int[] checkedStateSet = { android.R.attr.state_checked };

	/**
	 * Walks the whole subtree, descending into nested groups.
	 */
	private void setChildrenChecked(ViewGroup group, boolean checked) {
		int count = group.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = group.getChildAt(i);
			// Any TextView or ImageView found that is also Checkable takes the checked state; other
			// children of either kind are skipped.
			if ((child instanceof TextView || child instanceof ImageView) && child instanceof Checkable) {
				((Checkable) child).setChecked(checked);
			}
			else if (child instanceof ViewGroup) {
				setChildrenChecked((ViewGroup) child, checked);
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// A true result from the highlight asks for another frame.
		if (highlight != null && highlight.draw(canvas, getWidth(), getHeight())) {
			invalidate();
		}
		super.draw(canvas);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		Drawable d = getBackground();
		if (d == null) {
			return;
		}

		// Hands the current state to the background; any change leaving the row unpressed, such as
		// a release or checking, restarts the highlight.
		d.setState(super.getDrawableState());
		if (d.getState() == null) {
			return;
		}

		boolean pressed = false;
		for (int state : d.getState()) {
			if (state == android.R.attr.state_pressed) {
				pressed = true;
				break;
			}
		}

		if (highlight != null && !pressed) {
			highlight.restart();
		}

		invalidate();
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot leaves room for state_checked when it is merged.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

		if (checked) {
			mergeDrawableStates(drawableState, checkedStateSet);
		}

		return drawableState;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (highlight != null) {
			highlight.onTouch(event);
		}
		return super.onTouchEvent(event);
	}

	public void setChecked(boolean checked) {
		// Only a real change refreshes drawables and updates children.
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
			setChildrenChecked(this, checked);
		}
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
