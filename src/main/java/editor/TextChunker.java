/*
 * Splits a spanned text into lines and keeps two lists of line-start offsets. secondaryRuns is
 * always filled with no line limit; primaryRuns is filled only when trackWidths is set, using the
 * paint, maxLines and extraWidth. A ChangeWatcher span on the text calls relayout on each edit.
 * relayout widens the edit to whole paragraphs, re-breaks just that range with a LineBreaker, and
 * clears the cache that getTopLineWidths fills.
 */
package editor;

import app.util.WorkerThread;

import android.text.Editable;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;

import java.util.Arrays;

final class TextChunker {
	private int maxLines;
	private final Object lock = new Object();
	private final int capacity = 15;
	/**
	 * Cache for getTopLineWidths, filled with -1 by each relayout.
	 */
	private int[] lineEnds = new int[this.capacity];
	private int[] lineWidths = new int[this.capacity];
	final SpannedText text; // spanned
	private final float extraWidth;
	private final TextPaint paint;
	private final boolean trackWidths;
	/**
	 * A single breaker reused across relayout calls; a caller takes it under the lock, and a
	 * concurrent caller finding it taken makes its own.
	 */
	private LineBreaker spareBreaker;
	private final GapBuffer primaryRuns;
	private final GapBuffer secondaryRuns;

	class ChangeWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable arg0) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence text, int start, int count, int after) {
			if (text == TextChunker.this.text) {
				TextChunker.this.relayout(start, count, after, null);
			} else {
				((Spannable) text).removeSpan( TextChunker.this.text);
			}
		}

	}

	TextChunker(SpannedText src, boolean trackWidths, TextPaint paint, float extraWidth) {
		this.text = src;
		this.extraWidth = extraWidth + 20;
		this.paint = paint;
		this.trackWidths = trackWidths;

		this.spareBreaker = new LineBreaker();

		this.primaryRuns = new GapBuffer();
		// Seeds each list with one entry, giving a line count of zero before the first layout.
		this.primaryRuns.insert(0, 0);

		this.secondaryRuns = new GapBuffer();
		this.secondaryRuns.insert(0, 0);
		layoutText(null, Integer.MAX_VALUE);

		// Any earlier ChangeWatcher on this text is removed first, so one chunker reacts to edits.
		for (ChangeWatcher sp : text.getSpans(0, text.length(), ChangeWatcher.class)) {
			text.removeSpan(sp);
		}
		// The watcher covers the whole text inclusively, and its priority bits order it ahead of
		// lower-priority spans.
		text.setSpan(new ChangeWatcher(), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE | (0x80 << Spannable.SPAN_PRIORITY_SHIFT));
	}

	/**
	 * Here `length` receives the paragraph range's length after the edit and `newLength` its
	 * length before, so start + newLength is the old end and end is the new one.
	 */
	private void fillRun(SpannedText text, GapBuffer positions, LineBreaker breaker, int start, int length, int newLength, int textLength, WorkerThread thread,
			boolean trackWidths, TextPaint paint, int maxLines, float extraWidth) {
		int startLine = trackWidths ? findLineIndex(start) : findStaticLineIndex(start);
		int oldEndLine = trackWidths ? findLineIndex(start + newLength) : findStaticLineIndex(start + newLength);
		int end = start + length;
		// When the range reaches the text end, every line from startLine on is replaced.
		int newEndLine = end == textLength ? (trackWidths ? getLineCount() : getStaticLineCount()) : oldEndLine;

		breaker.breakLines(text, start, end, trackWidths, paint, maxLines, extraWidth, thread);
		int breakCount = breaker.breakCount;
		// A final break equal to end is dropped unless end is the text end, since the kept entry
		// after the deleted lines already starts there.
		if (end != textLength && breaker.breaks[breakCount - 1] == end) {
			breakCount--;
		}

		positions.delete(startLine, newEndLine - startLine);
		// length - newLength is the size change in characters, new minus old.
		positions.shiftAfter(startLine, length - newLength);
		for (int i = 0; i < breakCount; i++) {
			positions.insert(startLine + i, breaker.breaks[i]);
		}
	}

	private int findLineIndex(int index) {
		int s = -1;
		int e = getLineCount();
		while (e - s > 1) {
			int half = (e + s) / 2;
			if (getLineStart(half) > index) {
				e = half;
			} else {
				s = half;
			}
		}
		return s < 0 ? 0 : s;
	}

	final int getLineCount() {
		return this.primaryRuns.length() - 1;
	}

	final int getLineStart(int index) {
		// Any failure reading an offset yields 0.
		try {
			return this.primaryRuns.getOffset(index);
		} catch (Throwable th) {
		}
		return 0;
	}

	final void relayout(int start, int oldLength, int newLength, WorkerThread thread) {
		SpannedText text = this.text;
		int textLength = text.length();

		// widen the changed range to whole paragraphs
		int paraStart = TextUtils.lastIndexOf(text, '\n', start - 1);
		if (paraStart < 0) {
			paraStart = 0;
		} else {
			paraStart++;
		}
		int offset = start - paraStart;
		int length = oldLength + offset;
		int newLength_ = newLength + offset;
		start -= offset;

		offset = start + newLength_;
		int paraEnd = TextUtils.indexOf(text, '\n', offset);
		if (paraEnd < 0) {
			paraEnd = textLength;
		} else {
			paraEnd++;
		}
		offset = paraEnd - offset;
		int length_ = length + offset;
		int length__ = newLength_ + offset;
		LineBreaker breaker;
		synchronized (this.lock) {
			breaker = this.spareBreaker;
			this.spareBreaker = null;
		}
		if (breaker == null) {
			breaker = new LineBreaker();
		}
		if (this.trackWidths) {
			fillRun(text, this.primaryRuns, breaker, start, length__, length_, textLength, thread, true, this.paint, this.maxLines, this.extraWidth);
		}
		// The secondary list has no line limit and uses extraWidth 1.
		fillRun(text, this.secondaryRuns, breaker, start, length__, length_, textLength, thread, false, this.paint, Integer.MAX_VALUE, 1.0f);
		synchronized (this.lock) {
			this.spareBreaker = breaker;
		}

		// Any edit empties the top-lines cache.
		Arrays.fill(this.lineEnds, -1);
		Arrays.fill(this.lineWidths, -1);
	}

	final void layoutText(WorkerThread thread, int maxLines) {
		this.maxLines = maxLines;
		relayout(0, 0, this.text.length(), thread);
	}

	final int getStaticLineCount() {
		return this.secondaryRuns.length() - 1;
	}

	final int findStaticLineIndex(int index) {
		int s = -1;
		int e = getStaticLineCount();
		while (e - s > 1) {
			int half = (e + s) / 2;
			if (getStaticLineStart(half) > index) {
				e = half;
			} else {
				s = half;
			}
		}
		return s < 0 ? 0 : s;
	}

	final int getStaticLineStart(int index) {
		try {
			return this.secondaryRuns.getOffset(index);
		} catch (Throwable th) {
		}
		return 0;
	}

	/**
	 * Returns, for up to 15 of the longest secondary lines by character count (newline included),
	 * each line's zero-based index plus one. lineWidths holds their lengths in ascending order,
	 * and slot 0 is the shortest kept. A filled last slot means the cached result from an earlier
	 * call is returned.
	 */
	final synchronized int[] getTopLineWidths() {
		if (this.lineEnds[this.capacity - 1] != -1) {
			return this.lineEnds;
		}

		for (int i = 1, maxWidth = 0; i <= getStaticLineCount(); i++) {
			int width = (i - 1 == this.getStaticLineCount() - 1 ? this.text.length() : this.getStaticLineStart(i - 1 + 1)) - this.getStaticLineStart(i - 1);
			if (width > maxWidth) {
				int j = 0;
				// j counts stored lengths smaller than width; entries below j shift down one,
				// dropping slot 0, and the new line goes into slot j - 1.
				while (j < this.capacity && width > this.lineWidths[j]) {
					j++;
				}

				if (j > 0) {
					for (int k = 0, l = j - 1; k < l; k++) {
						this.lineEnds[k] = this.lineEnds[k + 1];
						this.lineWidths[k] = this.lineWidths[k + 1];
					}
					this.lineEnds[j - 1] = i;
					this.lineWidths[j - 1] = width;
				}
				// Only lines longer than the shortest kept one are considered next.
				maxWidth = this.lineWidths[0];
			}
		}
		return this.lineEnds;
	}

}
