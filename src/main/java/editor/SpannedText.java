/*
 * Holds an editor's text as a spannable buffer and turns each replacement made through replace,
 * replaceText or replaceSelection into an edit that may be rewritten first: overwrite typing while
 * the watcher is active, and auto-indentation on Enter and on deleting whitespace inside a line's
 * indentation. applyEdit then changes the buffer, has the LineIndex2 highlighter reparse only the
 * affected runs through highlightSource, informs the watcher and collapses the selection at the
 * new caret. Line lookups use 1-based line numbers over the lines table, and block openers are
 * recognised through the parser's blockEnd and markup settings.
 */
package editor;

import android.graphics.Point;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextUtils;

import app.util.DebugLog;
import app.util.PathUtils;
import app.util.SpannableBuffer;
import app.util.WorkerThread;

import java.util.Arrays;

public final class SpannedText extends SpannableBuffer {
    /**
     * When true, applyEdit may rewrite a lone newline or a whitespace deletion into a re-indenting
     * edit.
     */
    public boolean autoIndent;
    LineIndex2 highlighter;
    public EditorFilters.ReplaceFilter indentFilter;
    WatcherHost watcher;
    /**
     * With this null, the line lookups return 0, an empty string or null.
     */
    TextChunker lines;
    /**
     * For markup, getBounds moves start back to just after the nearest '<' and end forward to just
     * before the next '>', stopping at limit.
     */
    private final LineIndex2.LineSource highlightSource = new LineIndex2.LineSource() {
        // Returns pos when pos is at limit or on '>'; otherwise the index just before '>' or limit
        // - 1. For "a b>" from 0 it returns 2.
        private int findTagEnd(int pos, int limit) {
            int safeEnd = pos;
            int cur = pos;
            while (cur < limit && '>' != SpannedText.this.charAt(cur)) {
                safeEnd = cur;
                cur++;
            }
            return safeEnd;
        }

        // Backward mirror of findTagEnd: returns the index just after the nearest '<', or 0 when
        // none is found before the start.
        private int findTagStart(int pos, int limit) {
            int safeStart = pos;
            int cur = pos;
            while (cur >= 0 && cur < limit && '<' != SpannedText.this.charAt(cur)) {
                safeStart = cur;
                cur--;
            }
            return safeStart;
        }

        @Override
        public final Point getBounds(int start, int end, int limit) {
            return new Point(findTagStart(start, limit), findTagEnd(end, limit));
        }

        @Override
        public final String getText(int start, int end) {
            return SpannedText.this.substring(start, end);
        }
    };

    SpannedText() {
        this("");
    }

    SpannedText(CharSequence text) {
        this(text, text.length());
    }

    public SpannedText(CharSequence text, int len) {
        super(text, 0, len);
    }

    // Returns the leading whitespace of the line (plus a tab when the line opens a block)
    // and the number of whitespace characters that follow the block character.
    private Object[] computeIndent(String prevLineText, int prevLineStart, int prevPos, char nextChar) {
        // Only the line's leading tabs and spaces are kept; a line with none gives an empty
        // string, and a line of only whitespace is kept whole.
        String leadingSpace = prevLineText;
        if (leadingSpace.startsWith("\t") || leadingSpace.startsWith(" ")) {
            for (int i = 0; i < leadingSpace.length(); i++) {
                char ch = leadingSpace.charAt(i);
                if (ch != '\t' && ch != ' ') {
                    leadingSpace = leadingSpace.substring(0, i);
                    break;
                }
            }
        } else {
            leadingSpace = "";
        }

        int trailingSpaces;
        // A negative blockEnd means the parser defines no block character. The walk back from
        // prevPos counts tabs, spaces and CRs; if the first other character equals blockEnd, the
        // line opens a block.
        if (highlighter != null) {
            int blockEnd = highlighter.parser.blockEnd;
            int[] match = null;
            if (blockEnd >= 0) {
                int lastChar = -1;
                int spaces = 0;
                int pos = prevPos;
                while (pos > prevLineStart) {
                    lastChar = charAt(pos - 1);
                    if (lastChar != '\t' && lastChar != ' ' && lastChar != '\r') {
                        break;
                    }
                    spaces++;
                    pos--;
                }
                if (lastChar == blockEnd) {
                    int opensBlock = 1;
                    // The scan starts just before the block character and stops at '<', so only
                    // the current tag is checked; "<br/>" opens no block.
                    if (highlighter.parser.markup) {
                        // a tag containing '/' opens no block
                        for (int i = pos - 2; i >= prevLineStart; i--) {
                            char ch = charAt(i);
                            if (ch == '/') {
                                opensBlock = 0;
                                break;
                            }
                            if (ch == '<') {
                                break;
                            }
                        }
                    }
                    match = new int[]{spaces, opensBlock};
                }
            }
            if (match != null) {
                // A '}' right after the caret suppresses the extra tab. If blockEnd were '{', the
                // line "\tif (x) {" followed by two spaces would give ["\t\t", 2].
                if (match[1] == 1 && nextChar != '}') {
                    leadingSpace = leadingSpace + "\t";
                }
                trailingSpaces = match[0];
            } else {
                trailingSpaces = 0;
            }
        } else {
            trailingSpaces = 0;
        }

        return new Object[]{leadingSpace, trailingSpaces};
    }

    /**
     * A space counts 1 column, a tab 4, anything else 0; "\t" plus two spaces measures 6.
     */
    private static int indentWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ') {
                width++;
            } else if (c == '\t') {
                width += 4;
            }
        }
        return width;
    }

    private int countLeadingSpace(int pos, int limit) {
        int count = 0;
        for (int i = pos; i < limit; i++) {
            char ch = this.charAt(i);
            if (ch == '\t' || ch == ' ' || ch == '\r') {
                count++;
            } else break;
        }
        return count;
    }

    /**
     * Scans backwards from pos inclusive; gives -1 when pos is at or past the end or only
     * whitespace and line breaks lie down to 0.
     */
    private int lastNonSpaceBefore(int pos) {
        if (pos >= this.length()) return -1;
        for (int x = pos; x >= 0; x--) {
            char ch = this.charAt(x);
            if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') continue;
            return x;
        }
        return -1;
    }

    private void releaseHighlighter() {
        if (this.highlighter == null) return;
        this.highlighter.release();
        this.highlighter = null;
    }

    public final int getLineStart(int lineIndex) {
        if (this.lines == null) return 0;
        return this.lines.getStaticLineStart(lineIndex - 1);
    }

    @Override
    public final SpannableBuffer replaceText(int start, int end, CharSequence source, int srcStart, int srcEnd) {
        // An empty replacement of an empty range does nothing, a reversed range throws, and other
        // bounds are clamped to 0..length.
        if (end == start && srcStart == srcEnd) {
            return this;
        }
        if (start > end) {
            throw new IndexOutOfBoundsException("start:" + start + " > end:" + end);
        }
        int safeStart = Math.max(0, start);
        int safeEnd = Math.max(0, end);
        safeStart = Math.min(((SpannableBuffer) this).length(), safeStart);
        safeEnd = Math.min(((SpannableBuffer) this).length(), safeEnd);
        // While the watcher is active, a single typed character replaces the next one on the line.
        if (watcher != null && watcher.isActive() && safeStart == safeEnd
                && srcStart == 0 && srcEnd == 1 && source.length() == 1
                && !source.equals("\r") && !source.equals("\n")
                && safeEnd + 1 <= length()) {
            // A line break is never overwritten, so typing at the end of a line still inserts.
            char nextChar = charAt(safeEnd);
            if (nextChar != '\r' && nextChar != '\n') {
                safeEnd++;
            }
        }
        return applyEdit(safeStart, safeEnd, source, srcStart, srcEnd, true);
    }

    /**
     * Applies one replacement, possibly rewritten for auto-indent, then updates highlighting,
     * notifies the watcher and puts the caret at newStart plus the inserted length minus
     * deletedLen. Any exception is logged and null is returned instead of this.
     */
    final synchronized SpannedText applyEdit(int start, int end, CharSequence source, int srcStart, int srcEnd, boolean allowAutoIndent) {
        try {
            if (this.watcher != null) {
                this.watcher.onBeforeEdit();
            }
            CharSequence sourceToApply;
            int newStart = start;
            int newEnd = end;
            int deletedLen;
            if (this.autoIndent && allowAutoIndent) {
                try {
                    String sourceText = String.valueOf(source);
                    Object[] result = null;
                    // Deleting a whitespace char in a whitespace-only line prefix: outdent to the matching level.
                    if (end == newStart + 1 && sourceText != null && sourceText.equals("") && srcStart == 0 && srcEnd == 0) {
                        char lastChar = this.charAt(newStart);
                        if (lastChar == ' ' || lastChar == '\t' || lastChar == '\r') {
                            // getIndentLevel maps the offset to a 1-based line number here; the
                            // first line is never outdented.
                            int indentLine = this.getIndentLevel(newStart);
                            if (indentLine > 1) {
                                int indentStart = this.getLineStart(indentLine);
                                if (newStart >= indentStart) {
                                    String buf = "" + this.substring(indentStart, newStart + 1);
                                    boolean onlySpace = true;
                                    for (int x = buf.length() - 1; x >= 0; x--) {
                                        char ch = buf.charAt(x);
                                        if (ch != ' ' && ch != '\t' && ch != '\r') {
                                            onlySpace = false;
                                            break;
                                        }
                                    }
                                    if (onlySpace) {
                                        int prevLine = this.lastNonSpaceBefore(newStart);
                                        int prevLineIndex = prevLine != -1 ? this.getIndentLevel(prevLine) : indentLine - 1;
                                        String lineText = this.getLineText(prevLineIndex);
                                        int prevLineStart = this.getLineStart(prevLineIndex);
                                        char nextChar = end < this.length() ? this.charAt(end) : ' ';
                                        String indent = (String) this.computeIndent(lineText, prevLineStart, prevLineStart + lineText.length(), nextChar)[0];
                                        // If the whitespace up to the caret is wider than the
                                        // indent the line above would give, the whole indentation
                                        // is replaced by that indent: with "\t" expected and two
                                        // tabs present, deleting the second tab leaves one tab. If
                                        // the previous non-blank line is directly above, nothing
                                        // is inserted and newStart moves back to just after its
                                        // last visible character, joining the lines. Otherwise
                                        // everything from the start of the blank line above is
                                        // replaced by the indent.
                                        if (SpannedText.indentWidth(buf) > SpannedText.indentWidth(indent)) {
                                            result = new Object[]{indent, newStart - indentStart};
                                        } else if (prevLineIndex == indentLine - 1) {
                                            result = new Object[]{null, newStart - (prevLine == -1 ? prevLineStart + indent.length() : prevLine) - 1};
                                        } else {
                                            result = new Object[]{indent, newStart - this.getLineStart(indentLine - 1)};
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (result != null) {
                        if (result[0] != null) {
                            String replacement = (String) result[0];
                            sourceToApply = replacement;
                            srcEnd = replacement.length();
                        } else {
                            sourceToApply = source;
                        }
                        // Only newStart moves back while newEnd stays, which widens the replaced
                        // range; srcStart is 0 because the branch required it.
                        newStart -= ((Integer) result[1]);
                        deletedLen = 0;
                    } else {
                        int newlineLine = newStart == end && srcStart == 0 && srcEnd == 1 && sourceText.equals("\n")
                                ? this.getIndentLevel(newStart) : -1;
                        if (newlineLine >= 0) {
                            int prevLine = this.lastNonSpaceBefore(newStart - 1);
                            int prevLineIndex = prevLine != -1 ? this.getIndentLevel(prevLine) : newlineLine - 1;
                            String prevText = this.getLineText(prevLineIndex);
                            int prevStart = this.getLineStart(prevLineIndex);
                            String curText = this.getLineText(newlineLine);
                            int curStart = this.getLineStart(newlineLine);

                            if (this.highlighter != null) {
                                // With a highlighter, whitespace after the caret on the current
                                // line is swallowed, so the new line starts with the computed
                                // indent only.
                                newEnd += this.countLeadingSpace(newStart, curStart + curText.length());
                            }
                            char nextChar = newEnd < this.length() ? this.charAt(newEnd) : ' ';
                            Object[] indentResult = this.computeIndent(prevText, prevStart, Math.min(newStart, prevText.length() + prevStart), nextChar);
                            String indent = (String) indentResult[0];
                            boolean insertBlockBrackets = this.highlighter != null && prevLine >= 0 && (!this.highlighter.parser.markup
                                    && nextChar == '}' && this.charAt(prevLine) == '{'
                                    || this.highlighter.parser.markup && nextChar == '<' && this.charAt(prevLine) == '>');
                            if (insertBlockBrackets) {
                                deletedLen = indent.length() + 1;
                                indent = indent + "\t\n" + indent;
                            } else {
                                deletedLen = 0;
                            }
                            sourceToApply = "\n" + indent;
                            srcEnd = indent.length() + 1;
                            // Whitespace after a block character on the previous line is dropped
                            // by starting the replacement that many characters earlier.
                            newStart -= ((Integer) indentResult[1]);
                        } else {
                            deletedLen = 0;
                            sourceToApply = source;
                        }
                    }
                } catch (Throwable th) {
                    DebugLog.logErrorTag("562>>>>>>>", PathUtils.describeError(th));
                    return null;
                }
            } else {
                sourceToApply = source;
                deletedLen = 0;
            }
            // The buffer changes first, so updateSpans and highlightSource see the new text and
            // length.
            super.replaceText(newStart, newEnd, sourceToApply, srcStart, srcEnd);
            if (this.highlighter != null) {
                try {
                    // A highlighting failure turns highlighting off instead of failing the edit.
                    this.highlighter.updateSpans(newStart, newEnd, this.length(), srcEnd - srcStart - (newEnd - newStart), this.highlightSource);
                } catch (Throwable th) {
                    DebugLog.logErrorFormat("SPAN", "HL", PathUtils.describeError(th));
                    this.highlighter = null;
                }
            }
            if (this.watcher != null) {
                this.watcher.onAfterEdit();
            }
            // Example: a plain insert of "ab" at 3 leaves the caret at 5.
            int selEnd = (newStart + srcEnd) - srcStart - deletedLen;
            this.setSelectionSpans(selEnd, selEnd, false);
            return this;
        } catch (Throwable th) {
            DebugLog.logErrorFormat("SPAN", "REP", PathUtils.getErrorMessage(th));
            return null;
        } finally {
            if (this.watcher != null) {
                this.watcher.onEditFailed();
            }
        }
    }

    /**
     * Does nothing unless 0 <= selectionStart <= cursorPos <= length. 546 differs from 34 only by
     * bit 512, the bit setSpan tests, so the end span reaches the watcher as null only when
     * selectionEnd is false.
     */
    final void setSelectionSpans(int selectionStart, int cursorPos, boolean selectionEnd) {
        if (selectionStart >= 0 && cursorPos >= 0 && cursorPos >= selectionStart && cursorPos <= this.length()) {
            this.setSpan(Selection.SELECTION_START, selectionStart, selectionStart, 546);
            int selectIntermediate = selectionEnd ? 546 : 34;
            this.setSpan(Selection.SELECTION_END, cursorPos, cursorPos, selectIntermediate);
        }
    }

    public final void setInputFilter(EditorFilters.ReplaceFilter filter) {
        if (filter == null) return;
        super.setFilters(new InputFilter[]{filter});
    }

    /**
     * No highlighter is created for a size limit of exactly 104857600 or for an empty or "..."
     * type. The parser gets at most the first 500 characters of source as a sample, then the whole
     * content is highlighted from 0; any failure, including cancellation, removes the highlighter
     * again.
     */
    public final void attachHighlighter(SpannedText source, String type, long sizeLimit, WorkerThread abortChecker) {
        this.releaseHighlighter();
        if (sizeLimit == 104857600L || TextUtils.isEmpty(type) || type.equals("...")) {
            return;
        }
        this.highlighter = new LineIndex2(type, "" + source.substring(0, Math.min(500, source.length())));
        try {
            this.highlighter.highlight(this.getContent(), 0, false, abortChecker);
        } catch (Throwable th) {
            this.releaseHighlighter();
        }
    }

    /**
     * Orders the two selection ends so that a backward selection is replaced the same way;
     * replaceText applies overwrite mode and auto-indent.
     */
    final void replaceSelection(CharSequence s) {
        if (s == null) return;
        int selectionStart = this.getSpanStart(Selection.SELECTION_START);
        int selectionEnd = this.getSpanStart(Selection.SELECTION_END);
        this.replaceText(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd), s, 0, s.length());
    }

    public final synchronized void setContent(String content) {
        EditorRegistry.register(this);
        if (this.highlighter != null) {
            GrowableIntArray styles = this.highlighter.styles;
            Arrays.fill(styles.data, 0, styles.size, 0);
        }
        super.replaceRange(0, this.length(), content);
    }

    /**
     * Returns the index from lines plus one; a value at or below 0 or past the line count becomes
     * the last line, or 1 when there are no lines.
     */
    final int getIndentLevel(int lineIndex) {
        if (this.lines == null) return 0;
        int lineNumber = this.lines.findStaticLineIndex(lineIndex) + 1;
        if (lineNumber <= 0 || lineNumber > this.lines.getStaticLineCount()) {
            lineNumber = Math.max(1, this.lines.getStaticLineCount());
        }
        return lineNumber;
    }

    final String getSelectedText() {
        int selectionStart = this.getSpanStart(Selection.SELECTION_START);
        int selectionEnd = this.getSpanStart(Selection.SELECTION_END);
        if (selectionStart == selectionEnd) {
            return "";
        }
        return this.substring(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));
    }

    final int getLineCount() {
        if (this.lines == null) return 0;
        return this.lines.getStaticLineCount();
    }

    /**
     * End is the next line's start minus one, so the break character is excluded; out-of-range
     * numbers give an empty string.
     */
    final String getLineText(int lineIndex) {
        if (this.lines == null) {
            return "";
        }
        if (lineIndex <= 0 || lineIndex > this.lines.getStaticLineCount()) {
            return "";
        }
        int start = this.lines.getStaticLineStart(lineIndex - 1);
        int end = lineIndex == this.lines.getStaticLineCount() ? this.length() : this.lines.getStaticLineStart(lineIndex) - 1;
        return this.substring(start, end);
    }

    final int getLineOffset(int lineIndex) {
        if (this.lines == null) {
            return 0;
        }
        if (lineIndex <= 0 || lineIndex > this.lines.getStaticLineCount()) {
            return 0;
        }
        return this.getLineStart(lineIndex);
    }

    final int[] getLineStarts() {
        if (this.lines == null) return null;
        return this.lines.getTopLineWidths();
    }

    @Override
    public final void removeSpan(Object span) {
        super.removeSpan(span);
        if (this.watcher == null) return;
        this.watcher.onSpanChanged(span);
    }

    @Override
    public final SpannableBuffer replace(int start, int end, CharSequence tb, int tbstart, int tbend) {
        return this.replaceText(start, end, tb, tbstart, tbend);
    }

    @Override
    public final void setFilters(InputFilter[] filters) {
        InputFilter[] filterArr = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, filterArr, 0, filters.length);
        filterArr[filters.length] = this.indentFilter;
        super.setFilters(filterArr);
    }

    @Override
    public final void setSpan(Object what, int start, int end, int flags) {
        super.setSpan(what, start, end, flags);
        if (this.watcher == null) return;
        boolean isSelection = (Selection.SELECTION_START == what || Selection.SELECTION_END == what)
                && (this.getSpanFlags(what) & 512) == 0;
        Object entry = isSelection ? null : what;
        this.watcher.onSpanChanged(entry);
    }

    /**
     * applyEdit calls onBeforeEdit before the buffer changes, onAfterEdit after highlighting and
     * onEditFailed from its finally block; isActive gates overwrite typing, and onSpanChanged
     * follows setSpan and removeSpan.
     */
    interface WatcherHost {
        void onAfterEdit();

        void onBeforeEdit();

        void onCleared();

        void onEditFailed();

        void onSpanChanged(Object object);

        boolean isActive();
    }
}
