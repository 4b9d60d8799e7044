package com.fenbemex.widgets;

import android.compat.anim.lib.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.fenbemex.resources.Theme;

/**
 * Button that shows pause bars while a task runs and a play triangle while it is paused, morphing
 * between the two.
 */
public class MiPlayPauseView extends View {

	private final MorphArrowDrawable drawable = new MorphArrowDrawable();
	private boolean paused;

	public MiPlayPauseView(Context context) {
		this(context, null);
	}

	public MiPlayPauseView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MiPlayPauseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		drawable.setCallback(this);
		drawable.setColor(Theme.getColorOrBlack("TINT_POPUP_ICONS"));
		setClickable(true);
	}

	/**
	 * Paused shows the play triangle, running the pause bars. Without animate the drawable jumps
	 * to the new shape.
	 */
	public void setState(boolean pause, boolean animate) {
		if (pause == paused) {
			return;
		}
		paused = pause;
		Animator animator = drawable.animateToggle();
		animator.setDuration(animate ? 200L : 0L);
		animator.start();
	}

	public void setState(boolean pause) {
		setState(pause, true);
	}

	/** Playing shows the pause bars. */
	public void setPlaying(boolean playing) {
		setState(!playing, true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		drawable.setBounds(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == drawable || super.verifyDrawable(who);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawable.draw(canvas);
	}
}
