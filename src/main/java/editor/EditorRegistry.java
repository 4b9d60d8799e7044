package editor;

import android.text.Selection;

/**
 * Caret and selection moves of the code editor over its rows (the editor's counterpart of
 * android.text.Selection, which works on a TextView Layout), plus tab indenting of the selected
 * lines. The moving end of a selection is SELECTION_END.
 */
final class EditorRegistry {

	private EditorRegistry() {
	}

	/** New content starts with the caret at the top. */
	static void register(SpannedText text) {
		Selection.setSelection(text, 0);
	}

	/** A text that is only read has no caret. */
	static void release(SpannedText text) {
		Selection.removeSelection(text);
	}

	static void setSelection(SpannedText text, int start, int end) {
		int length = text.length();
		Selection.setSelection(text, Math.max(0, Math.min(start, length)), Math.max(0, Math.min(end, length)));
	}

	static void extendSelection(SpannedText text, int end) {
		int start = Selection.getSelectionStart(text);
		setSelection(text, start < 0 ? end : start, end);
	}

	private static int caret(SpannedText text) {
		return Math.max(0, Selection.getSelectionEnd(text));
	}

	/** The offset in the row above or below (delta -1 / 1) at the caret's x, or -1 at the edge. */
	private static int verticalTarget(SpannedText text, EditLayout layout, int delta) {
		int caret = caret(text);
		int row = layout.getLineForOffset(caret) + delta;
		if (row < 0) {
			return 0;
		}
		if (row >= layout.getLineCount()) {
			return text.length();
		}
		return layout.offsetAt(row, layout.pointAt(caret).x);
	}

	static boolean moveUp(SpannedText text, EditLayout layout) {
		int start = Selection.getSelectionStart(text);
		int end = Selection.getSelectionEnd(text);
		if (start != end) {
			setSelection(text, Math.min(start, end), Math.min(start, end));
			return true;
		}
		setSelection(text, verticalTarget(text, layout, -1), verticalTarget(text, layout, -1));
		return true;
	}

	static boolean moveDown(SpannedText text, EditLayout layout) {
		int start = Selection.getSelectionStart(text);
		int end = Selection.getSelectionEnd(text);
		if (start != end) {
			setSelection(text, Math.max(start, end), Math.max(start, end));
			return true;
		}
		int target = verticalTarget(text, layout, 1);
		setSelection(text, target, target);
		return true;
	}

	static boolean moveLeft(SpannedText text, EditLayout layout) {
		int start = Selection.getSelectionStart(text);
		int end = Selection.getSelectionEnd(text);
		int target = start != end ? Math.min(start, end) : Math.max(0, caret(text) - 1);
		setSelection(text, target, target);
		return true;
	}

	static boolean moveRight(SpannedText text, EditLayout layout) {
		int start = Selection.getSelectionStart(text);
		int end = Selection.getSelectionEnd(text);
		int target = start != end ? Math.max(start, end) : Math.min(text.length(), caret(text) + 1);
		setSelection(text, target, target);
		return true;
	}

	static boolean extendUp(SpannedText text, EditLayout layout) {
		extendSelection(text, verticalTarget(text, layout, -1));
		return true;
	}

	static boolean extendDown(SpannedText text, EditLayout layout) {
		extendSelection(text, verticalTarget(text, layout, 1));
		return true;
	}

	static boolean extendLeft(SpannedText text, EditLayout layout) {
		extendSelection(text, Math.max(0, caret(text) - 1));
		return true;
	}

	static boolean extendRight(SpannedText text, EditLayout layout) {
		extendSelection(text, Math.min(text.length(), caret(text) + 1));
		return true;
	}

	private static int rowStart(SpannedText text, EditLayout layout) {
		return layout.lineStart(layout.getLineForOffset(caret(text)));
	}

	private static int rowEnd(SpannedText text, EditLayout layout) {
		int row = layout.getLineForOffset(caret(text));
		return layout.lineStart(row) + layout.lineText(row).length();
	}

	static boolean moveToLeftEdge(SpannedText text, EditLayout layout) {
		int start = rowStart(text, layout);
		setSelection(text, start, start);
		return true;
	}

	static boolean moveToRightEdge(SpannedText text, EditLayout layout) {
		int end = rowEnd(text, layout);
		setSelection(text, end, end);
		return true;
	}

	static boolean extendToLeftEdge(SpannedText text, EditLayout layout) {
		extendSelection(text, rowStart(text, layout));
		return true;
	}

	static boolean extendToRightEdge(SpannedText text, EditLayout layout) {
		extendSelection(text, rowEnd(text, layout));
		return true;
	}

	static boolean moveToPrecedingWord(SpannedText text, WordIterator words, boolean extend) {
		int target = words.preceding(caret(text));
		if (target < 0) {
			return false;
		}
		if (extend) {
			extendSelection(text, target);
		} else {
			setSelection(text, target, target);
		}
		return true;
	}

	static boolean moveToFollowingWord(SpannedText text, WordIterator words, boolean extend) {
		int target = words.following(caret(text));
		if (target < 0) {
			return false;
		}
		if (extend) {
			extendSelection(text, target);
		} else {
			setSelection(text, target, target);
		}
		return true;
	}

	static boolean insertTab(SpannedText text) {
		text.replaceSelection("\t");
		return true;
	}

	/** The text lines (1-based) that the selection touches. */
	private static int[] selectedLines(SpannedText text) {
		int start = Selection.getSelectionStart(text);
		int end = Selection.getSelectionEnd(text);
		int first = text.getIndentLevel(Math.min(start, end));
		int last = text.getIndentLevel(Math.max(Math.min(start, end), Math.max(start, end) - (start != end ? 1 : 0)));
		return new int[] {first, Math.max(first, last)};
	}

	/** A tab in front of each selected line; the selection then covers those whole lines. */
	static boolean indentSelection(SpannedText text, EditLayout layout) {
		int[] lines = selectedLines(text);
		for (int line = lines[1]; line >= lines[0]; line--) {
			int start = text.getLineStart(line);
			text.applyEdit(start, start, "\t", 0, 1, false);
		}
		selectLines(text, lines);
		return true;
	}

	/** One tab, or up to four spaces, taken from the front of each selected line. */
	static boolean unindentSelection(SpannedText text, EditLayout layout) {
		int[] lines = selectedLines(text);
		for (int line = lines[1]; line >= lines[0]; line--) {
			int start = text.getLineStart(line);
			int end = start;
			if (end < text.length() && text.charAt(end) == '\t') {
				end++;
			} else {
				while (end < text.length() && end - start < 4 && text.charAt(end) == ' ') {
					end++;
				}
			}
			if (end > start) {
				text.applyEdit(start, end, "", 0, 0, false);
			}
		}
		selectLines(text, lines);
		return true;
	}

	private static void selectLines(SpannedText text, int[] lines) {
		int start = text.getLineStart(lines[0]);
		String last = text.getLineText(lines[1]);
		setSelection(text, start, text.getLineStart(lines[1]) + last.length());
	}
}
