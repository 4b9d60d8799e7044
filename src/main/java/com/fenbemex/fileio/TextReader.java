package com.fenbemex.fileio;

import com.fenbemex.widgets.MiEditor;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

/**
 * Reads an editor's document forward in portions and counts what passes: chars, letters,
 * whitespace, words and line breaks. Its char position says where the next portion starts. The
 * byte position is the editor's, kept by the ChunkedStream under the reader.
 */
public final class TextReader implements Closeable {
	private final MiEditor editor;
	private final Reader reader;
	private final boolean shared;
	private final long editorPosition;

	public long totalChars;
	public int letterCount;
	public int whitespaceCount;
	public int wordCount;
	private int lineBreaks;
	private boolean inWord;
	private boolean lastWasCr;
	private char[] pending;
	private int pendingOff;

	/**
	 * A shared reader is a second one over the editor's document (e.g. for counting); its reads
	 * move the editor's byte position too, so close puts that back.
	 */
	public TextReader(MiEditor editor, Reader reader, boolean shared) {
		this.editor = editor;
		this.reader = reader;
		this.shared = shared;
		this.editorPosition = editor.position;
		if (!shared) {
			// The editor's own reader starts a fresh stream at byte 0; the old reader's position
			// would stop skipBack at once.
			editor.position = 0;
		}
	}

	/** The line break choices of a save, by index: keep, LF, CRLF, CR. */
	public static String[] lineBreaks() {
		return new String[] { "-", "Unix (LF)", "Windows (CRLF)", "Mac (CR)" };
	}

	/** Line breaks passed so far; a CRLF pair counts once. */
	public int lineCount() {
		return lineBreaks;
	}

	/**
	 * Fills buf with up to len chars, fewer only at the end of the text. Returns the count, or -1
	 * when nothing is left.
	 */
	public int read(char[] buf, int len) throws IOException {
		int done = fill(buf, len);
		if (done == 0 && len > 0) {
			return -1;
		}
		count(buf, 0, done);
		return done;
	}

	/** Reads on until chars have been passed in all, or the text ends. Returns the char position. */
	public long skipTo(long chars, int bufferSize) throws IOException {
		char[] buf = new char[Math.max(1, bufferSize)];
		while (totalChars < chars) {
			if (read(buf, (int) Math.min(buf.length, chars - totalChars)) < 0) {
				break;
			}
		}
		return totalChars;
	}

	/**
	 * Reads on to the start of the given line (0 is the first), or the end. Returns the char
	 * position.
	 */
	public long skipToLine(long line, int bufferSize) throws IOException {
		char[] buf = new char[Math.max(1, bufferSize)];
		while (lineBreaks < line) {
			int n = fill(buf, buf.length);
			if (n == 0) {
				break;
			}
			for (int i = 0; i < n; i++) {
				count(buf, i, 1);
				if (lineBreaks >= line) {
					// The LF of a CRLF belongs to the break, so it is passed too.
					if (lastWasCr && i + 1 == n) {
						n = fill(buf, 1);
						i = -1;
						if (n > 0 && buf[0] == '\n') {
							count(buf, ++i, 1);
						}
					} else if (lastWasCr && buf[i + 1] == '\n') {
						count(buf, ++i, 1);
					}
					// What was read past the break is given again by the next read.
					pending = Arrays.copyOfRange(buf, i + 1, n);
					pendingOff = 0;
					break;
				}
			}
		}
		return totalChars;
	}

	/** Reads on until the editor's byte position reaches bytes, or the end. Returns the char position. */
	public long skipBack(long bytes, int bufferSize) throws IOException {
		char[] buf = new char[Math.max(1, bufferSize)];
		while (editor.position < bytes) {
			if (read(buf, buf.length) < 0) {
				break;
			}
		}
		return totalChars;
	}

	// Gives chars put back by skipToLine first, then reads until len chars or the end.
	private int fill(char[] buf, int len) throws IOException {
		int done = 0;
		if (pending != null) {
			done = Math.min(len, pending.length - pendingOff);
			System.arraycopy(pending, pendingOff, buf, 0, done);
			pendingOff += done;
			if (pendingOff == pending.length) {
				pending = null;
			}
		}
		while (done < len) {
			int n = reader.read(buf, done, len - done);
			if (n < 0) {
				break;
			}
			done += n;
		}
		return done;
	}

	private void count(char[] buf, int off, int len) {
		totalChars += len;
		for (int i = off; i < off + len; i++) {
			char c = buf[i];
			if (c == '\n') {
				// The LF of a CRLF was counted with its CR.
				if (!lastWasCr) {
					lineBreaks++;
				}
			} else if (c == '\r') {
				lineBreaks++;
			}
			lastWasCr = c == '\r';
			if (Character.isWhitespace(c)) {
				whitespaceCount++;
				inWord = false;
			} else {
				if (Character.isLetter(c)) {
					letterCount++;
				}
				if (!inWord) {
					wordCount++;
					inWord = true;
				}
			}
		}
	}

	@Override
	public void close() throws IOException {
		reader.close();
		if (shared) {
			editor.position = editorPosition;
		}
	}
}
