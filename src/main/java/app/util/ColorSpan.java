package app.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets the spanned text in a typeface, e.g. the theme's popup font; a typeface without bold or
 * italic keeps the style the text already has.
 */
public final class ColorSpan extends MetricAffectingSpan {
	private final Typeface typeface;

	public ColorSpan(Typeface typeface) {
		this.typeface = typeface;
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		apply(paint);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		apply(paint);
	}

	private void apply(Paint paint) {
		if (typeface == null) {
			return;
		}
		Typeface old = paint.getTypeface();
		int style = (old != null ? old.getStyle() : Typeface.NORMAL) | typeface.getStyle();
		paint.setTypeface(style == typeface.getStyle() ? typeface : Typeface.create(typeface, style));
	}
}
