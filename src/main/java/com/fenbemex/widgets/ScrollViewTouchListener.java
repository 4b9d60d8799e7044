/*
 * A shared, stateless touch listener whose result comes from MiScrollView.focusFromTouch for the
 * touched view. The private constructor leaves instance as the only object.
 */
package com.fenbemex.widgets;

import android.view.MotionEvent;
import android.view.View;

public final class ScrollViewTouchListener implements View.OnTouchListener {
    public static final View.OnTouchListener instance = new ScrollViewTouchListener();
    
    
	private ScrollViewTouchListener() {
	}
	
    
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		return MiScrollView.focusFromTouch(v);
	}
}
