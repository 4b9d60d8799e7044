/*
 * Draws the editor's visible lines inside a horizontal scroller and works out where a custom
 * horizontal scroll thumb goes. onDraw reads the editor's layout in two passes. The first
 * underlines each UnderlineSpan in the error colour; the second draws each line's text, coloured
 * by the highlighter's style runs where any cover it. The fields active, offsetX and paddingStart
 * are not written here but steer the thumb and the drawing origin. Drags that are not mainly
 * horizontal are left to the editor.
 */
package editor;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Selection;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.fenbemex.resources.SizeUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import syntax.StyleSpans;

@SuppressLint("ViewConstructor")
final class LayoutScrollView extends HorizontalScrollView {
	/**
	 * When false, drawScrollThumb draws nothing and empties the thumb bounds.
	 */
	boolean active;
	int offsetX;
	int paddingStart;
	/**
	 * Last rectangle given to the thumb; set to empty while inactive.
	 */
	private final Rect bounds = new Rect();
	private CodeEditView editor;
	/**
	 * Smallest thumb width, 30 dp converted to pixels.
	 */
	private final int minThumbWidth = (int) SizeUtils.dipToPx(30.0f);
	private Drawable thumb;

	/**
	 * The built-in horizontal scrollbar is off because drawScrollThumb paints its own thumb; the
	 * view also takes no clicks, long clicks or focus, and fillViewport stretches the child to at
	 * least the view's width.
	 */
	LayoutScrollView(CodeEditView editor, Drawable thumb) {
		super(editor.getContext());
		this.editor = editor;
		this.thumb = thumb;
		super.setFillViewport(true);
		super.setHorizontalScrollBarEnabled(false);
		super.setSmoothScrollingEnabled(true);
		super.setClickable(false);
		super.setLongClickable(false);
		super.setFocusable(false);
		super.setFocusableInTouchMode(false);
		super.setPadding(0, 0, 0, 0);
	}

	/**
	 * Returns only the x part of the on-screen location.
	 */
	final float getScreenX() {
		int[] location = new int[2];
		super.getLocationOnScreen(location);
		return location[0];
	}

	/**
	 * The thumb width is the editor width scaled by width over scrollRange, with a floor of
	 * minThumbWidth, and its x is the scroll position scaled the same way. Example: width 1000 and
	 * scrollRange 4000 give a 250 px thumb, and scrollX 2000 puts it at 500; x is capped at width
	 * minus thumb width, here 750.
	 */
	final void drawScrollThumb(Canvas canvas, int scrollRange) {
		if (!active) {
			this.bounds.set(0, 0, 0, 0);
		} else {
			int width = this.editor.getWidth();
			int thumbWidth = Math.max(this.minThumbWidth, (width * width) / scrollRange);
			int thumbX = Math.min((super.getScrollX() * width) / scrollRange, width - thumbWidth);
			// Bottom of the editor's visible area; the thumb sits on it, as tall as its drawable's
			// intrinsic height.
			int maxY = this.editor.getScrollY() + this.editor.getHeight();
			this.bounds.set(thumbX, maxY - this.thumb.getIntrinsicHeight(), thumbX + thumbWidth, maxY);
			this.thumb.setBounds(this.bounds);
			this.thumb.draw(canvas);
		}
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (this.editor.getLayout() == null) {
			return;
		}

		// Clips to the window of the content now scrolled into view; the canvas is restored after
		// both passes.
		canvas.save();
		int clipLeft = offsetX + getScrollX();
		canvas.clipRect(clipLeft, 0, clipLeft + getWidth(), getHeight());

		try {
			EditLayout layout = this.editor.getLayout();
			float startX = offsetX + paddingStart;
			float top = paddingStart;
			float endX = getWidth() - paddingStart;
			if (layout.text != null) {
				layout.paint.setColor(layout.errorColor);
				float lineTop = top + layout.verticalPadding;
				layout.text.getSpanStart(Selection.SELECTION_START);
				// Span search covers from the first visible line to the start of the line after
				// lastLine, or to the text end when lastLine equals the line count.
				int lineStart = layout.lineStart(layout.firstLine);
				int lineEnd = (layout.lastLine == layout.getLineCount()) ? layout.text.length() : layout.lineStart(layout.lastLine + 1);
				for (UnderlineSpan span : layout.text.getSpans(lineStart, lineEnd, UnderlineSpan.class)) {
					int spanStart = layout.text.getSpanStart(span);
					int spanEnd = layout.text.getSpanEnd(span);
					if (spanStart < spanEnd) {
						PointF point = layout.pointAt(spanStart);
						PointF end = layout.pointAt(spanEnd);
						// In wrap mode, each row the span crosses before its last gets a line to
						// endX, then x returns to 0 and y moves down one lineHeight. Example with
						// lineHeight 20: a span from (30,0) to (50,40) draws row 0 from 30 to
						// endX, row 20 from 0 to endX, then row 40 from 0 to 50.
						if (layout.wrap) {
							while (point.y < end.y) {
								canvas.drawLine(point.x + startX, lineTop + point.y, endX, lineTop + point.y, layout.paint);
								point.x = 0.0f;
								point.y += layout.lineHeight;
							}
						}
						if (point.y == end.y) {
							canvas.drawLine(point.x + startX, lineTop + point.y, end.x + startX, lineTop + point.y, layout.paint);
						} else {
							canvas.drawLine(startX, lineTop + end.y, end.x + startX, lineTop + end.y, layout.paint);
						}
					}
				}
			}
		} catch (Throwable e) {
		}

		try {
			EditLayout layout = this.editor.getLayout();
			float startX = offsetX + paddingStart;
			// Baseline of the first visible line: its row top plus the ascent, which Paint reports
			// as a negative number and so is subtracted.
			float top_ = paddingStart + (layout.firstLine * layout.lineHeight) - layout.paint.ascent();
			if (layout.text != null) {
				// lastLine may equal the line count, so it is clamped to the last real line.
				int lastLine = Math.min(layout.lastLine, layout.getLineCount() - 1);
				for (int line = layout.firstLine; line <= lastLine; line++) {
					String lineText = layout.lineText(line);
					if (lineText.length() > 0) {
						int start = layout.lineStart(line);
						int end = lineText.length() + start;
						// Leading spaces are skipped by moving x one charWidth per space, so start
						// then points past them.
						int spaces = EditLayout.leadingSpaces(lineText);
						float x;
						if (spaces > 0) {
							x = layout.charWidth * spaces + startX;
							lineText = lineText.substring(spaces);
							start += spaces;
						} else {
							x = startX;
						}
						if (lineText.length() > 0) {
							SpannedText text = layout.text;
							Set<StyleSpans.StyleRun> styles = null;
							LineIndex2 highlighter = text.highlighter;
							// The search begins one run before the index findSpanIndex gives, so a
							// run that started before this line but reaches into it is still
							// found; runs ending before start are dropped.
							if (highlighter != null && start < end) {
								// runs are ordered by start, so stop at the first one beginning after the line
								for (int index = Math.max(0, highlighter.findSpanIndex(start) - 1); index < highlighter.styles.size
										&& highlighter.starts.data[index] <= end; index++) {
									if (highlighter.ends.data[index] >= start) {
										if (styles == null) {
											styles = new LinkedHashSet<>();
										}
										styles.add(
												highlighter.parser.new StyleRun(highlighter.styles.data[index], highlighter.starts.data[index], highlighter.ends.data[index]));
									}
								}
							}
							if (styles == null) {
								layout.paint.setColor(layout.textColor);
								// Text containing a tab goes through the run measurer; text
								// without a tab is drawn directly.
								if (lineText.indexOf(9) < 0) {
									canvas.drawText(lineText, x, top_, layout.paint);
								} else {
									layout.runWidths = layout.measureRuns(lineText);
									layout.drawRun(canvas, lineText, x, top_, 0, -1, layout.runWidths, layout.paint);
								}

							} else {
								// Draws the line in pieces: gaps between runs in textColor, each
								// run in its colour, and x advances by the width each drawRun
								// returns.
								layout.runWidths = layout.measureRuns(lineText);
								int textIndex = 0;
								for (StyleSpans.StyleRun run : styles) {
									// A negative runStart means the run began before this line's
									// text, so it is drawn from the current textIndex.
									int runStart = run.start - start;
									if (runStart >= 0) {
										if (runStart > textIndex) {
											layout.paint.setColor(layout.textColor);
											x += layout.drawRun(canvas, lineText.substring(textIndex, runStart), x, top_, textIndex, runStart, layout.runWidths, layout.paint);
											textIndex = runStart;
										}
									}
									// A run extending past the line is cut at the line's end.
									int runEnd = Math.min(lineText.length(), run.end - start);
									String runText = lineText.substring(textIndex, runEnd);
									layout.paint.setColor(run.color);
									x += layout.drawRun(canvas, runText, x, top_, textIndex, runEnd, layout.runWidths, layout.paint);
									textIndex = runEnd;
								}
								// Text after the last run goes in textColor.
								if (textIndex < lineText.length()) {
									layout.paint.setColor(layout.textColor);
									layout.drawRun(canvas, lineText.substring(textIndex), x, top_, textIndex, -1, layout.runWidths, layout.paint);
								}
							}
						}
					}
					// The baseline advances for every line, including empty ones, so rows stay
					// aligned.
					top_ += layout.lineHeight;
				}
			}
		} catch (Throwable e) {
		}
		canvas.restore();
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent motionEvent) {
		// Moves are not intercepted while handles are active or the drag
		// is not mainly horizontal, leaving them to the editor.
		if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
			CodeEditView view = this.editor;
			if (view.selectionHandles.active || view.scrollDelta.x == 0.0f || view.scrollDelta.x < view.scrollDelta.y) {
				return false;
			}
		}
		return super.onInterceptTouchEvent(motionEvent);
	}

	@Override
	protected final void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected final void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Runs after every scroll change while the first child is wider than this view, and calls
		// the editor's showScrollbar with false.
		if (super.getWidth() < super.getChildAt(0).getWidth()) {
			this.editor.showScrollbar(false);
		}
	}
}
