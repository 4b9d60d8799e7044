/*
 * A SurfaceView that does not keep the screen on and uses push buffers before SDK 11. It can
 * resize its parent frame around itself, and it clears its canvas on one draw when a clear flag is
 * set.
 */
package com.fenbemex.widgets;

import app.util.AndroidVersion;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public final class ClearingSurfaceView extends SurfaceView {
	
	private boolean needsClear;
	
	
	public ClearingSurfaceView(Context context) {
		super(context, null, 0);
		setKeepScreenOn(false);
		if (!AndroidVersion.atLeastSdk11())
			getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

	
	/**
	 * The parent must be a FrameLayout, or the cast fails. The parent gets the new size with
	 * centered gravity, and the surface then takes its size from the layout.
	 */
	public final void setSize(int width, int height) {
		FrameLayout layout = (FrameLayout)getParent();  
		layout.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
		getHolder().setSizeFromLayout();
		invalidate();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The flag is reset before drawing, so one request produces a single clear.
		if (needsClear) {
			needsClear = false;
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		}
	}
}
