package editor;

import java.text.BreakIterator;
import java.util.Locale;

/**
 * Word boundaries around the caret, for Ctrl+Left/Right: the text near the given range is
 * scanned with the word break rules of the default locale.
 */
public final class WordIterator {
	/** How far around the range the text is looked at; words longer than this are cut. */
	private static final int WINDOW = 50;
	private final BreakIterator iterator = BreakIterator.getWordInstance(Locale.getDefault());
	private int offset;
	private int length;

	public void setCharSequence(CharSequence text, int start, int end) {
		offset = Math.max(0, start - WINDOW);
		int windowEnd = Math.min(text.length(), end + WINDOW);
		length = windowEnd - offset;
		iterator.setText(text.subSequence(offset, windowEnd).toString());
	}

	/** The word boundary before the offset, or -1 when there is none in the window. */
	public int preceding(int position) {
		int local = position - offset;
		if (local <= 0 || local > length) {
			return -1;
		}
		int boundary = iterator.preceding(local);
		return boundary == BreakIterator.DONE ? -1 : boundary + offset;
	}

	/** The word boundary after the offset, or -1 when there is none in the window. */
	public int following(int position) {
		int local = position - offset;
		if (local < 0 || local >= length) {
			return -1;
		}
		int boundary = iterator.following(local);
		return boundary == BreakIterator.DONE ? -1 : boundary + offset;
	}
}
