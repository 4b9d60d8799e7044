package com.fenbemex.widgets;

import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;

/**
 * Text layouts for views that draw their own text.
 */
public final class LayoutUtils {

	private LayoutUtils() {
	}

	/**
	 * Lays the text out in lines of at most width pixels, start-aligned. includePad adds the
	 * font's extra top and bottom spacing.
	 */
	public static DynamicLayout makeLayout(CharSequence text, TextPaint paint, int width, boolean includePad) {
		return new DynamicLayout(text, paint, Math.max(0, width), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,
				includePad);
	}
}
