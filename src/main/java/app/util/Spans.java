package app.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Text spans drawn by the app itself.
 */
public final class Spans {

	/**
	 * Draws the spanned text over a rounded rectangle of the given colour; the corners have the
	 * given radius, which is also the padding left and right of the text.
	 */
	public static final class BackgroundSpan extends ReplacementSpan {
		private final int color;
		private final int radius;
		private final RectF rect = new RectF();

		public BackgroundSpan(int color, int radius) {
			this.color = color;
			this.radius = radius;
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			if (fm != null) {
				paint.getFontMetricsInt(fm);
			}
			return Math.round(paint.measureText(text, start, end)) + 2 * radius;
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
			int textColor = paint.getColor();
			rect.set(x, top, x + paint.measureText(text, start, end) + 2 * radius, bottom);
			paint.setColor(color);
			canvas.drawRoundRect(rect, radius, radius, paint);
			paint.setColor(textColor);
			canvas.drawText(text, start, end, x + radius, y, paint);
		}
	}
}
