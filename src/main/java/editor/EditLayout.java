package editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;

/**
 * Rows of the editor's text: without wrapping a row is a line of the text, with wrapping a line is
 * broken into rows no wider than the view (both kept by the text's TextChunker). Gives the offsets,
 * points and widths of rows, the rows on screen and their line numbers, and measures and draws
 * runs of a row with tab stops every tabSize spaces.
 */
final class EditLayout {
	final boolean wrap;
	final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	final Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Width of a tab stop, handed to the line breaker. */
	final float lineSpacing;
	final float charWidth;
	final float lineHeight;
	/** From a row's top to where its underline is drawn. */
	final float verticalPadding;
	SpannedText text;
	int textColor = Color.BLACK;
	int lineNumberColor = Color.GRAY;
	int currentLineColor = Color.LTGRAY;
	int errorColor = Color.RED;
	/** Set while the rows are not known yet (wrapping before the width is). */
	boolean unavailable = true;
	/** First and last row on screen. */
	int firstLine;
	int lastLine;
	/** Per row on screen: the number of the line it starts, or 0 for a wrapped continuation. */
	int[] lineNumbers;
	/** Scratch widths of the row being drawn. */
	float[] runWidths;
	private final float tabWidth;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int wrapWidth = -1;
	private float maxWidth = -1.0F;
	private boolean stale = true;

	EditLayout(Context context, boolean wrap, int textSize, int tabSize, Typeface typeface) {
		this.wrap = wrap;
		paint.setTextSize(textSize);
		paint.setTypeface(typeface);
		numberPaint.setTextSize(textSize * 0.8F);
		numberPaint.setTypeface(typeface);
		charWidth = paint.measureText(" ");
		tabWidth = Math.max(1, tabSize) * charWidth;
		lineSpacing = tabWidth;
		lineHeight = Math.max(1.0F, (float) Math.ceil(paint.getFontSpacing()));
		verticalPadding = -paint.ascent() + paint.descent() / 2.0F;
	}

	static int leadingSpaces(String s) {
		int i = 0;
		while (i < s.length() && s.charAt(i) == ' ') {
			i++;
		}
		return i;
	}

	void attachText(SpannedText text) {
		this.text = text;
		if (text != null && text.lines == null) {
			text.lines = new TextChunker(text, wrap, paint, lineSpacing);
		}
		wrapWidth = -1;
		unavailable = wrap;
		invalidateLayout();
	}

	/** Breaks the rows to the given width; the layout is usable from then on. */
	void wrapTo(int width) {
		if (!wrap || text == null || text.lines == null || width <= 0) {
			return;
		}
		if (width != wrapWidth) {
			wrapWidth = width;
			text.lines.layoutText(null, width);
			invalidateLayout();
		}
		unavailable = false;
	}

	void invalidateLayout() {
		stale = true;
		maxWidth = -1.0F;
	}

	void resetCursor() {
		firstLine = 0;
		lastLine = 0;
		invalidateLayout();
	}

	void post(Runnable task) {
		handler.post(task);
	}

	int getLineCount() {
		if (text == null || text.lines == null) {
			return 0;
		}
		return Math.max(1, wrap ? text.lines.getLineCount() : text.lines.getStaticLineCount());
	}

	/** Offset where the row starts; the row after the last one starts at the end of the text. */
	int lineStart(int row) {
		if (text == null || text.lines == null || row <= 0) {
			return 0;
		}
		if (row >= getLineCount()) {
			return text.length();
		}
		return Math.min(text.length(), wrap ? text.lines.getLineStart(row) : text.lines.getStaticLineStart(row));
	}

	/** The row's text without its line break. */
	String lineText(int row) {
		int start = lineStart(row);
		int end = lineStart(row + 1);
		while (end > start && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == '\r')) {
			end--;
		}
		return text.substring(start, end);
	}

	int getLineForOffset(int offset) {
		int low = 0;
		int high = getLineCount() - 1;
		while (low < high) {
			int mid = (low + high + 1) / 2;
			if (lineStart(mid) <= offset) {
				low = mid;
			} else {
				high = mid - 1;
			}
		}
		return low;
	}

	int getLineForVertical(int y) {
		return Math.max(0, Math.min(getLineCount() - 1, (int) (y / lineHeight)));
	}

	/** The 1-based number of the text line holding the offset. */
	int lineOfOffset(int offset) {
		return text == null ? 0 : text.getIndentLevel(offset);
	}

	int clampOffset(int offset) {
		return text == null ? 0 : Math.max(0, Math.min(offset, text.length()));
	}

	/** Top-left of the character at the offset, from the first row's left edge. */
	PointF pointAt(int offset) {
		if (text == null) {
			return new PointF(0.0F, 0.0F);
		}
		offset = clampOffset(offset);
		int row = getLineForOffset(offset);
		String line = lineText(row);
		int count = Math.min(line.length(), offset - lineStart(row));
		float x = 0.0F;
		float[] widths = measureRuns(line);
		for (int i = 0; i < count; i++) {
			x += widths[i];
		}
		return new PointF(x, row * lineHeight);
	}

	/** The offset in the row nearest to x. */
	int offsetAt(int row, float x) {
		String line = lineText(row);
		float[] widths = measureRuns(line);
		float left = 0.0F;
		int i = 0;
		while (i < line.length() && left + widths[i] / 2.0F < x) {
			left += widths[i];
			i++;
		}
		return lineStart(row) + i;
	}

	/** Each character's advance; a tab reaches the next tab stop. */
	float[] measureRuns(String line) {
		float[] widths = new float[line.length()];
		paint.getTextWidths(line, widths);
		float x = 0.0F;
		for (int i = 0; i < widths.length; i++) {
			if (line.charAt(i) == '\t') {
				widths[i] = ((int) (x / tabWidth) + 1) * tabWidth - x;
			}
			x += widths[i];
		}
		return widths;
	}

	/**
	 * Draws part of a row that starts at index start of the measured row (end -1: to its end);
	 * tabs are skipped over by their advance. Returns the width drawn.
	 */
	float drawRun(Canvas canvas, String run, float x, float y, int start, int end, float[] widths, Paint paint) {
		float width = 0.0F;
		int segment = 0;
		for (int i = 0; i < run.length(); i++) {
			if (run.charAt(i) == '\t') {
				if (i > segment) {
					canvas.drawText(run, segment, i, x + sumWidths(widths, start, start + segment), y, paint);
				}
				segment = i + 1;
			}
			width += start + i < widths.length ? widths[start + i] : paint.measureText(run, i, i + 1);
		}
		if (segment < run.length()) {
			canvas.drawText(run, segment, run.length(), x + sumWidths(widths, start, start + segment), y, paint);
		}
		return width;
	}

	private static float sumWidths(float[] widths, int from, int to) {
		float sum = 0.0F;
		for (int i = from; i < to && i < widths.length; i++) {
			sum += widths[i];
		}
		return sum;
	}

	/** Width of the widest line (without wrapping), or the wrap width. */
	float maxLineWidth() {
		if (wrap && wrapWidth > 0) {
			return wrapWidth;
		}
		if (maxWidth < 0.0F && text != null && text.lines != null) {
			float max = 0.0F;
			for (int line : text.lines.getTopLineWidths()) {
				if (line > 0) {
					float[] widths = measureRuns(lineText(line - 1));
					max = Math.max(max, sumWidths(widths, 0, widths.length));
				}
			}
			maxWidth = max;
		}
		return Math.max(0.0F, maxWidth);
	}

	int getNumberWidth() {
		int lines = text == null || text.lines == null ? 1 : Math.max(1, text.lines.getStaticLineCount());
		return (int) Math.ceil(numberPaint.measureText(String.valueOf(lines)));
	}

	/**
	 * Works out the rows on screen for a view of that height scrolled to scrollY; true when they
	 * changed (or the text did), so the view must be drawn again.
	 */
	boolean needsRelayout(float height, float scrollY) {
		if (text == null || text.lines == null) {
			return false;
		}
		int count = getLineCount();
		int first = Math.max(0, Math.min(count - 1, (int) Math.floor(scrollY / lineHeight)));
		int last = Math.max(first, Math.min(count, (int) Math.ceil((scrollY + height) / lineHeight)));
		if (!stale && first == firstLine && last == lastLine && lineNumbers != null) {
			return false;
		}
		firstLine = first;
		lastLine = last;
		int rows = Math.min(last, count - 1) - first + 1;
		lineNumbers = new int[Math.max(0, rows)];
		for (int i = 0; i < lineNumbers.length; i++) {
			int start = lineStart(first + i);
			boolean startsLine = start == 0 || text.charAt(start - 1) == '\n';
			lineNumbers[i] = startsLine ? text.lines.findStaticLineIndex(start) + 1 : 0;
		}
		stale = false;
		return true;
	}
}
