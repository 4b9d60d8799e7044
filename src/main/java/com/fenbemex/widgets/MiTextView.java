package com.fenbemex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenbemex.resources.Theme;

/**
 * Text view of the dialogs and editors, in the theme's popup font.
 */
public class MiTextView extends TextView {

	public MiTextView(Context context) {
		this(context, null);
	}

	public MiTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MiTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (Theme.popupFont != null) {
			setTypeface(Theme.popupFont);
		}
	}
}
