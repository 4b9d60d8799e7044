/*
 * Orders strings the way people read numbers in names: each string is cut into alternating runs of
 * digits and non-digits, and matching runs are compared in turn. compareStrings drives the loop.
 * selectChunk narrows each buffer's position and limit to the next run, compareChunks compares the
 * two runs, and skipChunk moves past the run and restores the limit. As a result "file9" sorts
 * before "file10".
 */
package app.util;

import java.nio.Buffer;
import java.nio.CharBuffer;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public final class NaturalOrderComparator implements Comparator {

	private final Collator collator;

	public NaturalOrderComparator(Locale locale) {
		this.collator = Collator.getInstance(locale);
	}

	private int compareChunks(CharBuffer buffer1, CharBuffer buffer2) {
		if (startsWithDigit(buffer1) && startsWithDigit(buffer2)) {
			return compareRemaining(buffer1, buffer2);
		} else {
			return compareAsStrings(buffer1, buffer2);
		}
	}

	private void selectChunk(CharBuffer inputBuffer) {

		int start = inputBuffer.position();
		int end = inputBuffer.position();

		boolean isNumeric = isDigit(inputBuffer.get(start));

		while (end < inputBuffer.limit()) {
			if (isNumeric != isDigit(inputBuffer.get(end))) {
				break;
			}
			end++;

			// leading zeros of a numeric chunk are skipped
			if (isNumeric && start + 1 < inputBuffer.limit() && isZero(inputBuffer.get(start)) && isDigit(inputBuffer.get(end))) {
				start++;
			}
		}

		((Buffer) inputBuffer).position(start).limit(end);

	}

	private boolean isDigit(char c) {
		if (collator == null) {
			return c >= '0' && c <= '9';
		} else {
			return Character.isDigit(c);
		}
	}

	/**
	 * With leading zeros already dropped, a longer run of digits is the larger number, so "10"
	 * beats "9" on length before any digit is read. Runs of equal length are compared digit by
	 * digit through the collator.
	 */
	private int compareRemaining(CharBuffer buffer1, CharBuffer buffer2) {

		int lengthDiff = buffer1.length() - buffer2.length();
		if (lengthDiff != 0) {
			return lengthDiff;
		}

		for (int i = 0; i < buffer1.remaining() && i < buffer2.remaining(); i++) {
			int comparison = collator.compare("" + buffer1.charAt(i), "" + buffer2.charAt(i));
			if (comparison != 0) {
				return comparison;
			}
		}

		return 0;
	}

	private static boolean isZero(char c) {
		return c == '0';
	}

	private boolean startsWithDigit(CharBuffer buffer) {
		return isDigit(buffer.charAt(0));
	}

	private int compareAsStrings(CharBuffer buffer1, CharBuffer buffer2) {
		if (collator != null) {
			return collator.compare(buffer1.toString(), buffer2.toString());
		} else {
			return buffer1.toString().compareTo(buffer2.toString());
		}
	}

	/**
	 * The limit goes back to capacity, which for a wrapped sequence is its full length, so the
	 * next selectChunk sees the rest of the string.
	 */
	private static void skipChunk(CharBuffer buffer) {
		((Buffer) buffer).position(buffer.limit()).limit(buffer.capacity());
	}

	public final int compareStrings(CharSequence string1, CharSequence string2) {

		CharBuffer buffer1 = CharBuffer.wrap(string1);
		CharBuffer buffer2 = CharBuffer.wrap(string2);

		while (buffer1.hasRemaining() && buffer2.hasRemaining()) {
			selectChunk(buffer1);
			selectChunk(buffer2);

			int comparison = compareChunks(buffer1, buffer2);
			if (comparison != 0) {
				return comparison;
			}

			skipChunk(buffer1);
			skipChunk(buffer2);
		}

		// Every run matched, so the shorter original sorts first, for example "a1" before "a01".
		return string1.length() - string2.length();
	}

	@Override
	public final int compare(Object object1, Object object2) {
		return compareStrings((CharSequence) object1, (CharSequence) object2);
	}
}
