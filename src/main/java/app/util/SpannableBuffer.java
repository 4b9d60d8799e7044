package app.util;

import android.text.SpannableStringBuilder;

/**
 * Editable text of the code editor: a SpannableStringBuilder whose edits go through replaceText,
 * which subclasses extend (auto-indent, highlighting), plus plain-string reads.
 */
public class SpannableBuffer extends SpannableStringBuilder {

	public SpannableBuffer(CharSequence text, int start, int end) {
		super(text, start, end);
	}

	/**
	 * Replaces start..end with srcStart..srcEnd of source, through the input filters.
	 */
	public SpannableBuffer replaceText(int start, int end, CharSequence source, int srcStart, int srcEnd) {
		super.replace(start, end, source, srcStart, srcEnd);
		return this;
	}

	/**
	 * Replaces start..end with the whole text, bypassing replaceText overrides.
	 */
	public void replaceRange(int start, int end, CharSequence text) {
		super.replace(start, end, text, 0, text.length());
	}

	public String substring(int start, int end) {
		char[] chars = new char[end - start];
		getChars(start, end, chars, 0);
		return new String(chars);
	}

	/**
	 * The whole text as a string.
	 */
	public String getContent() {
		return substring(0, length());
	}
}
