/*
 * SeekBar whose progress drawable keeps the bounds of the drawable it replaces.
 */
package com.fenbemex.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class MiSeekBar extends SeekBar {

	public MiSeekBar(Context context) {
		this(context, null);
	}

	public MiSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MiSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setProgressDrawable(Drawable d) {
		// Bounds are read before the swap; the first drawable set has none to inherit and keeps
		// whatever bounds super gives it.
		Rect bound = getProgressDrawable() == null ? null : getProgressDrawable().getBounds();
		super.setProgressDrawable(d);

		if ( bound != null ){
			getProgressDrawable().setBounds(bound);
		}
	}
}
