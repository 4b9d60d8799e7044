package com.fenbemex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The edit boxes' platform base.
 */
public class BaseEditText extends EditText {

	public BaseEditText(Context context, AttributeSet attrs, int defStyle) {
		// 0 stands for the platform's edit text style, which makes the box focusable and editable.
		super(context, attrs, defStyle == 0 ? android.R.attr.editTextStyle : defStyle);
	}
}
