/*
 * Implements a text editor view that keeps its own undo and redo history and draws a line-number
 * gutter and a current-line highlight beside its text. Drawing runs through onDraw. It fetches the
 * cursor line's bounds and lets drawLineNumbers place the numbers and adjust those bounds. It then
 * paints the gutter and highlight and draws the text clipped to the right of the gutter. A
 * TextWatcher attached as a span records each unsuppressed edit into UndoStack, and undo and redo
 * replay those edits with recording switched off. The invalidate overrides skip repaint requests
 * while updatingSpans is set, and an attached MiScrollView must be set before any draw or edit
 * because both read its geometry.
 */
package com.fenbemex.widgets;

import app.util.AndroidVersion;
import app.util.Annotations;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.ViewTinter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.SuggestionSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.EditText;

import com.fenbemex.AppImpl;
import com.fenbemex.activities.TextEditorActivity;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileio.ChunkedStream;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Vector;

public class MiEditor extends MiEditText implements Comparable<Object> {
    public long lastEventTime = -1;
    public int cachedLine = -1;
    public boolean keepScroll;
    /**
     * Added to each drawn line number and to the largest number measured for the gutter width, so
     * numbering can start past 1.
     */
    public int lineOffset;
    /**
     * Last position reported through positionListener.
     */
    public long position;
    public long timestamp;
    public boolean readOnly;
    public boolean changed;
    public boolean newFile;
    public boolean autoSave;
    public boolean rightPadding;
    public String fileName;
    public String filePath;
    public com.fenbemex.fileio.TextReader fileEntry;
    public Charset charset;
    public int encodingId;
    public Intent intent;
    public int zoomLevel = 1;
    public int defaultMode = 2;
    public char[] charBuffer;
    public int lastScrollX;
    public TextEditorActivity.SearchState search;
    public int inputMode;
    public boolean showLineNumbers;
    public boolean wrapLines;
    public boolean highlighting;
    public boolean paused;
    public LayoutListener changeListener;
    public FileInfo document;
    public int tabSize;
    public String hint;
    public SelectionListener selectionListener;
    public Point cursorPoint;
    @Annotations.Nullable
    public List<String> messages;
    public long lastInvalidate;
    /**
     * Cached break offsets for the visible text, with 0 put first; drawLineNumbers rebuilds it
     * only while it is null, so it stays as it is until set back to null.
     */
    public List<Integer> lineStarts;
    public StringBuilder builder = new StringBuilder();
    public SelectionInfo selectionInfo = new SelectionInfo();
    /**
     * Receives position updates from a ChunkedStream, storing each in position and telling
     * changeListener that the cursor moved.
     */
    public final ChunkedStream.PositionListener positionListener = new ChunkedStream.PositionListener() {
        @Override
        public final void onPositionChanged(final long newPosition) {
            MiEditor.this.position = newPosition;
            if (MiEditor.this.changeListener != null) {
                MiEditor.this.changeListener.onCursorMoved();
            }
        }
    };
    private PreDrawListener preDrawListener;
    /**
     * Bottom and right edges seen at the last draw; applyTheme sets them to -1 so the next onDraw
     * calls preDrawListener.
     */
    private int lastBottom;
    private int lastRight;
    private int gutterPadding;
    /**
     * Bounds of the cursor line, filled by getLineBounds in onDraw and then adjusted by
     * drawLineNumbers before being painted as the highlight.
     */
    private Rect lineBounds;
    /**
     * Height of one layout row, 0 until drawLineNumbers takes it from lineBounds; setTextSize
     * resets it to 0 so it is taken again.
     */
    private int lineHeight;
    /**
     * Text offset of the first visible row's start; entries of lineStarts before it are counted
     * but not drawn.
     */
    private int visibleStart;
    private int numberBaseline;
    /**
     * Left padding of the text: gutterPadding plus the width of the largest line number when
     * numbers are shown.
     */
    public int gutterWidth;
    private Paint gutterPaint;
    private ZoomListener zoomListener;
    private EditorTextWatcher textWatcher;
    /**
     * Edit history; onTextChanged uses it without a null check, so updateToggleIcon(true) must
     * create it before any edit is recorded.
     */
    public UndoStack undoStack;
    private MiScrollView scrollView;
    /**
     * While true, the text watcher records no undo entry; undo and redo set it around their own
     * replacements.
     */
    public boolean suppressChanges;
    public MiEditor(final Context context) {
        this(context, null);
    }

    public MiEditor(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MiEditor(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        showPasswordToggle = false;
    }

    /**
     * Returns AppUtils.indexesOf for the whole text, the same call the other methods treat as
     * giving line-break offsets.
     */
    public static List<Integer> computeLineStarts(final String text) {
        return AppUtils.indexesOf(text, new char[]{});
    }

    /**
     * Draws the line numbers for the visible part of the text and, when focused, sets the top and
     * bottom of lineBounds to cover the cursor's logical line. It relies on onDraw having filled
     * lineBounds first, since the row height is taken from it.
     */
    private void drawLineNumbers(final Canvas canvas) {
        if (MiEditor.this.paused) return;
        final Layout layout = MiEditor.this.getLayout();
        if (layout == null) return;
        final String s = MiEditor.this.getText().toString();
        if (s.length() <= 0) return;
        // Builds the cache only from text up to the end of the last visible row, so the work grows
        // with the scroll position rather than the file size; updatePadding then fits the gutter.
        if (MiEditor.this.lineStarts == null) {
            int startLine = layout.getLineForVertical(MiEditor.this.scrollView.getScrollY());
            int endLine = layout.getLineForVertical(MiEditor.this.scrollView.getScrollY() + MiEditor.this.scrollView.getHeight());
            int endPos = Math.min(s.length(), layout.getLineStart(endLine));
            MiEditor.this.visibleStart = Math.max(0, Math.min(endPos, layout.getLineStart(startLine)));
            MiEditor.this.lineStarts = AppUtils.indexesOf(s.substring(0, endPos), new char[]{});
            // Offset 0 is put first so the first line gets a number even though no break comes
            // before it.
            MiEditor.this.lineStarts.add(0, 0);
            MiEditor.this.updatePadding();
        }
        // len is the running y of the current entry; numberRight is the right edge the numbers
        // align to, inset from the gutter's edge.
        int len = MiEditor.this.getPaddingTop(), numberRight = MiEditor.this.gutterWidth - SizeUtils.size5 - SizeUtils.size5 / 2, lastLine = 0, index = 0, nLast = 0;
        float width = 0;
        boolean nodraw = true;
        for (int offset : MiEditor.this.lineStarts) {
            // Entries above the view are skipped but still counted, so index keeps the true line
            // number.
            if (offset < MiEditor.this.visibleStart - 1) {
                index++;
                continue;
            }
            final int line = layout.getLineForOffset(offset);
            if (MiEditor.this.lineHeight == 0) {
                MiEditor.this.lineHeight = MiEditor.this.lineBounds.bottom - MiEditor.this.lineBounds.top;
                MiEditor.this.numberBaseline = (int) (MiEditor.this.lineHeight * 0.7F);
            }
            // Rows between this entry and the previous one, times the row height; a wrapped line
            // spans several rows, so the next number moves down by all of them. Example: a line
            // wrapped over 3 rows with lineHeight 40 gives delta 120.
            final int delta = (line - lastLine) * MiEditor.this.lineHeight;
            len += delta;
            // cursor line
            if (MiEditor.this.isFocused()) {
                // The entry with index lineIndex + 1 is the break that ends the cursor's line, so
                // the highlight ends one row below that break's y and reaches up by delta, the
                // rows of that line, or by at least one row.
                if (MiEditor.this.selectionInfo.lineIndex + 1 == index) {
                    MiEditor.this.lineBounds.bottom = MiEditor.this.lineHeight + len;
                    MiEditor.this.lineBounds.top = index == 1 ? MiEditor.this.getPaddingTop() : MiEditor.this.lineBounds.bottom - Math.max(delta, MiEditor.this.lineHeight);
                } else if (index == MiEditor.this.lineStarts.size() - 1 && MiEditor.this.selectionInfo.lineIndex + 1 > index) {
                    MiEditor.this.lineBounds.top = index == 0 ? MiEditor.this.getPaddingTop() : MiEditor.this.lineHeight + len;
                    MiEditor.this.lineBounds.bottom = MiEditor.this.lineBounds.top + MiEditor.this.scrollView.getHeight();
                }
            }
            if (MiEditor.this.showLineNumbers) {
                final String lineNumber = "" + (MiEditor.this.lineOffset + index + 1);
                // Text is measured only when the digit count changes, which is enough for right
                // alignment because the gutter uses a monospace typeface; for example, going from
                // label 9 to 10 triggers a new measurement.
                if (nLast != lineNumber.length()) {
                    nLast = lineNumber.length();
                    width = MiEditor.this.gutterPaint.measureText(lineNumber);
                }
                // Right-aligned at numberRight and shifted by the horizontal scroll so the gutter
                // stays in place; entries past the first sit one row lower because their break
                // offset lies on the row above the line they number.
                canvas.drawText(lineNumber, MiEditor.this.scrollView.getHScrollX() + numberRight - width, MiEditor.this.numberBaseline + len + (index == 0 ? 0 : MiEditor.this.lineHeight), MiEditor.this.gutterPaint);
            }
            lastLine = line;
            index++;
            nodraw = false;
        }

        // No entry was reached, so the highlight covers the whole viewport.
        if (nodraw) {
            if (MiEditor.this.isFocused()) {
                MiEditor.this.lineBounds.top = MiEditor.this.scrollView.getScrollY();
                MiEditor.this.lineBounds.bottom = MiEditor.this.lineBounds.top + MiEditor.this.scrollView.getHeight();
            }
        }
    }

    /**
     * Clears the removable spans from the whole text (see clearSpans) with updatingSpans set, so
     * the removals trigger no invalidation.
     */
    public final void restyle(final Editable editable) {
        MiEditor.this.updatingSpans = true;
        clearSpans(editable, 0, editable.length());
        MiEditor.this.updatingSpans = false;
    }

    /**
     * Sets the left padding to gutterPadding plus the width of the highest line number, lineOffset
     * + getLineCount(); for example, 120 lines with lineOffset 0 measures "120". setPadding runs
     * only when the width changes, so an unchanged gutter requests no new layout.
     */
    public final void updatePadding() {
        int width = gutterPadding;
        if (showLineNumbers)
            width += (int) gutterPaint.measureText("" + (lineOffset + getLineCount()));

        if (gutterWidth != width) {
            setPadding(gutterWidth = width, gutterPadding, rightPadding ? gutterPadding : 0, gutterPadding);

        }
    }

    // Returns the character offset just after the newline that ends the given number of lines.
    public final int getLineStartOffset(final int line) {
        if (line <= 0) {
            return 0;
        }
        final char[] chars = getText().toString().toCharArray();
        int newlines = 0;
        int lastBreak = 0;
        int index = 0;
        for (final char c : chars) {
            if (c == '\n') {
                if (line == newlines) {
                    break;
                }
                newlines++;
                lastBreak = index;
            }
            index++;
        }
        lastBreak++;
        return lastBreak;
    }

    /**
     * Resets drawing state and applies theme colors, font and focus settings. gutterPaint is
     * created before updatePadding and setTextSize because both use it.
     */
    @Override
    protected final void applyTheme() {
        MiEditor.this.lastBottom = -1;
        MiEditor.this.lastRight = -1;
        MiEditor.this.gutterPadding = SizeUtils.size10;
        MiEditor.this.lineBounds = new Rect();
        MiEditor.this.gutterPaint = new Paint();
        int gutterColor = Theme.getColorOrBlack("TEXT_GRID_SECONDARY");
        // Line numbers are shown when the line_numbers setting is absent.
        MiEditor.this.showLineNumbers = Boolean.valueOf(AppImpl.settings.getTextEditorProps().getProperty("line_numbers", "true"));
        updatePadding();
        MiEditor.this.gutterPaint.setColor(gutterColor);
        MiEditor.this.gutterPaint.setTypeface(Typeface.MONOSPACE);
        MiEditor.this.gutterPaint.setAntiAlias(true);
        setTypeface(Theme.resolveTypeface(Typeface.DEFAULT));
        setIncludeFontPadding(false);
        setHorizontallyScrolling(false);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        ViewTinter.apply(this, null);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.mediumTextSize);
        setClickable(false);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setSelectAllOnFocus(false);
        setTextColor(Theme.getColorOrBlack("TEXT_EDITOR_FOREGROUND"));
        setHintTextColor2(gutterColor);
        setHighlightColor(Theme.getColorOrBlack("TEXT_EDIT_SELECTION_BACKGROUND"));
        setCursorColor(Theme.getColorOrBlack("BG_BAR_MAIN"));
    }

    /**
     * Inserts the text for the given mode before and after the selection; returns false when there
     * is no editable, or when the selection start is negative or lies after its end.
     */
    public final boolean wrapSelection(final int mode) {
        final Editable e = this.getEditable();
        if (e != null) {
            final int start = this.getSelectionStart();
            final int end = this.getSelectionEnd();
            if (start >= 0 && end >= start) {
                e.insert(start, getPrefix(mode));
                e.insert(end + 1, getSuffix(mode));
                return true;
            }
        }
        return false;
    }

    /**
     * Orders editors by hashCode, which is the view id, so editors sharing an id compare equal;
     * any other object also compares equal.
     */
    @Override
    public int compareTo(final Object obj) {
        if (obj instanceof MiEditor) return this.hashCode() - obj.hashCode();
        return 0;
    }

    /**
     * Two editors are equal when their view ids match.
     */
    @Override
    public boolean equals(final Object obj) {
        return obj != null && obj instanceof MiEditor && obj.hashCode() == this.hashCode();
    }

    /**
     * Steps the history back and puts oldText back over the range newText took, with recording off
     * so the undo is not itself recorded. Example: a change at 4 with oldText "a" and newText
     * "bcd" replaces 4..7 with "a" and leaves the cursor at 5.
     */
    public final void undo() {
        final TextChange c = this.undoStack.undo();
        if (c == null) return;

        final int start = c.start;
        // A null newText means the change inserted nothing, so the range is empty.
        final int end = start + (c.newText != null ? c.newText.length() : 0);
        this.suppressChanges = true;
        this.getText().replace(start, end, c.oldText);
        this.suppressChanges = false;
        this.restyle(this.getText());
        this.focusInput();
        this.setSelection(c.oldText != null ? start + c.oldText.length() : start);
        this.invalidate();
    }

    /**
     * Mirror of undo: replaces the range oldText took with newText and puts the cursor after it.
     */
    public final void redo() {
        final TextChange c = this.undoStack.redo();
        if (c == null) return;

        int start = c.start;
        int end = start + (c.oldText != null ? c.oldText.length() : 0);
        this.suppressChanges = true;
        this.getText().replace(start, end, c.newText);
        this.suppressChanges = false;
        this.restyle(this.getText());
        this.focusInput();
        this.setSelection(c.newText != null ? start + c.newText.length() : start);
        this.invalidate();
    }

    /**
     * Zero-based logical line of the cursor, taken as the number of break offsets before the
     * selection start.
     */
    public int getCurrentLine() {
        final String text = this.getText().toString().substring(0, this.getSelectionStart());
        final List<Integer> starts = AppUtils.indexesOf(text, new char[]{});
        return starts.size();
    }

    public MiScrollView getScrollView() {
        return this.scrollView;
    }

    /**
     * True when the history position differs from the saved one, in either direction.
     */
    public final boolean canUndo() {
        return this.undoStack != null && this.undoStack.hasChanges();
    }

    @Override
    public int hashCode() {
        return this.getId();
    }

    /**
     * Skips repainting while updatingSpans is set or within 10 ms of lastInvalidate;
     * postInvalidate and postInvalidateOnAnimation follow the same rule.
     */
    @Override
    public void invalidate() {
        if (!MiEditor.this.updatingSpans && (System.currentTimeMillis() - MiEditor.this.lastInvalidate > 10L)) super.invalidate();
    }

    /**
     * Holds updatingSpans for the whole draw so repaint requests made while drawing are ignored;
     * the finally block clears it even when drawing throws.
     */
    @Override
    public void onDraw(final Canvas canvas) {
        try {
            MiEditor.this.updatingSpans = true;
            // preDrawListener fires only when the bottom or right edge has changed since the last
            // draw.
            if (MiEditor.this.lastBottom != MiEditor.this.getBottom() || MiEditor.this.lastRight != MiEditor.this.getRight()) {
                MiEditor.this.lastBottom = MiEditor.this.getBottom();
                MiEditor.this.lastRight = MiEditor.this.getRight();
                if (MiEditor.this.preDrawListener != null) MiEditor.this.preDrawListener.onPreDraw();
            }

            // Full alpha for the numbers; the gutter and highlight rectangles below use alpha 30
            // with the same paint.
            MiEditor.this.gutterPaint.setAlpha(255);

            // A stale selectionInfo.line can be out of range for the current layout; the line is
            // then taken again from the selection start.
            try {
                MiEditor.this.getLineBounds(MiEditor.this.selectionInfo.line, MiEditor.this.lineBounds);
            } catch (Exception e) {
                DebugLog.logDebug("ERROR >> Line: " + MiEditor.this.selectionInfo.line);
                // refetch line!
                try {
                    MiEditor.this.selectionInfo.line = MiEditor.this.getLayout().getLineForOffset(MiEditor.this.getSelectionStart());
                    MiEditor.this.getLineBounds(MiEditor.this.selectionInfo.line, MiEditor.this.lineBounds);
                } catch (Exception e1) {
                }
            }
            // Must come after getLineBounds, since it reads the row height from lineBounds and
            // rewrites its top and bottom.
            this.drawLineNumbers(canvas);
            MiEditor.this.gutterPaint.setAlpha(30);
            // draw number gutter
            if (MiEditor.this.showLineNumbers) canvas.drawRect(MiEditor.this.scrollView.getHScrollX(), this.getTop(), MiEditor.this.scrollView.getHScrollX() + MiEditor.this.gutterWidth - SizeUtils.size5, this.getBottom(), MiEditor.this.gutterPaint);
            // draw highlighter
            if (MiEditor.this.inputMode != 2 && MiEditor.this.isFocused()) {
                // draw cursor line
                try {
                    // Confines the highlight to the gutter width, following the horizontal scroll.
                    MiEditor.this.lineBounds.left = MiEditor.this.scrollView.getHScrollX();
                    MiEditor.this.lineBounds.right = MiEditor.this.scrollView.getHScrollX() + MiEditor.this.gutterWidth - SizeUtils.size5;
                    canvas.drawRect(MiEditor.this.lineBounds, MiEditor.this.gutterPaint);
                } catch (Exception e) {
                }
            }
            // draw editor text
            canvas.save();
            // Clips the text to the right of the gutter so scrolled text is not drawn under the
            // numbers.
            canvas.clipRect(MiEditor.this.scrollView.getHScrollX() + MiEditor.this.gutterWidth - SizeUtils.size5, this.getTop(), MiEditor.this.scrollView.getHScrollX() + MiEditor.this.getWidth(), MiEditor.this.getBottom());
            super.onDraw(canvas);
            canvas.restore();
        } catch (Throwable e) {
            DebugLog.logErrorThrowable("Editor", "DRAW", e);
        } finally {
            MiEditor.this.updatingSpans = false;
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // Passes changed as true to the superclass every time, then tells changeListener the
        // layout changed.
        super.onLayout(true, left, top, right, bottom);
        if (MiEditor.this.changeListener != null) MiEditor.this.changeListener.onLayoutChanged();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSelectionChanged(final int selStart, final int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (MiEditor.this.selectionListener != null) {
            MiEditor.this.selectionListener.onSelectionChanged2();
        }
    }

    /**
     * Any throwable from touch handling is logged and the event is reported as consumed.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        } catch (Throwable e) {
            DebugLog.logErrorFormat("Editor", "TOUCH_EVENT", PathUtils.describeError(e));
            return true;
        }
    }

    @Override
    public void postInvalidate() {
        if (!MiEditor.this.updatingSpans && (System.currentTimeMillis() - MiEditor.this.lastInvalidate > 10L)) super.postInvalidate();
    }

    @Override
    public void postInvalidateOnAnimation() {
        if (!MiEditor.this.updatingSpans && (System.currentTimeMillis() - MiEditor.this.lastInvalidate > 10L)) super.postInvalidateOnAnimation();
    }

    /**
     * On API 8 and below, a caret with no selection does not scroll the view to a rectangle.
     */
    @Override
    public boolean requestRectangleOnScreen(final Rect rectangle) {
        if (AndroidVersion.getSdkInt() <= 8 && this.getSelectionStart() == this.getSelectionEnd()) {
            return false;
        }
        return super.requestRectangleOnScreen(rectangle);
    }

    @Override
    public boolean requestRectangleOnScreen(final Rect rectangle, final boolean immediate) {
        return super.requestRectangleOnScreen(rectangle, immediate);
    }

    /**
     * Applies inputMode: 2 keeps the view from being edited or clicked, only 0 shows the keyboard
     * on focus, and only 1 makes the text selectable. The keyboard setting uses the public method
     * from API 21 and looks the method up by name on older releases, ignoring any failure.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setEnabled(final boolean enabled) {
        boolean shouldEnable = enabled && this.inputMode != 2;
        boolean shouldShowKeyboard = this.inputMode == 0;
        if (AndroidVersion.atLeastSdk21()) {
            this.setShowSoftInputOnFocus(shouldShowKeyboard);
        } else if (AndroidVersion.atLeastSdk16()) {
            try {
                final Method m = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
                m.setAccessible(true);
                m.invoke(MiEditor.this, shouldShowKeyboard);

            } catch (final Throwable e) {
            }
        } else if (AndroidVersion.atLeastSdk15()) {
            try {
                final Method m = EditText.class.getMethod("setSoftInputShownOnFocus", boolean.class);
                m.setAccessible(true);
                m.invoke(MiEditor.this, shouldShowKeyboard);

            } catch (final Throwable e) {
            }
        }

        if (AndroidVersion.atLeastSdk11()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.setTextIsSelectable(this.inputMode == 1);
            }
        }
        // Mode 1 leaves the clickable and focus settings alone and sets TYPE_NULL; other modes
        // follow shouldEnable, while focusability follows enabled.
        if (this.inputMode != 1) {
            this.setClickable(shouldEnable);
            this.setLongClickable(shouldEnable);
            this.setFocusableInTouchMode(shouldEnable);
            this.setFocusable(enabled);
            this.setRawInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            this.setRawInputType(InputType.TYPE_NULL);
        }
        // Without a key listener, key input cannot edit the text.
        this.setKeyListener(shouldEnable ? defaultKeyListener : null);
        if (AndroidVersion.atLeastSdk14()) {
            this.setCursorVisible(enabled);
        }
        // Re-attaches the text watcher span without clearing the history.
        if (shouldEnable) updateToggleIcon(false);
    }

    public void setOnPreDrawListener(final PreDrawListener preDrawListener) {
        this.preDrawListener = preDrawListener;
    }

    public void setOnZoomListener(final ZoomListener zoomListener2) {
        this.zoomListener = zoomListener2;
    }

    public void setScrollView(final MiScrollView scrollView) {
        this.scrollView = scrollView;
    }

    @Override
    public void setTextSize(final int unit, final float size) {
        super.setTextSize(unit, size);
        // Line numbers are drawn at 70% of the text size; lineHeight is reset so drawLineNumbers
        // measures the row again.
        this.gutterPaint.setTextSize(size * 0.7f);
        this.lineHeight = 0;
    }

    /**
     * Removes the CharacterStyle spans in the range, except SuggestionSpans on API 14 and up and
     * underline spans other than PlainUnderlineSpan.
     */
    private static void clearSpans(final Editable e, final int start, final int end) {
        for (final CharacterStyle span : e.getSpans(start, end, CharacterStyle.class)) if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH
                || (!AndroidVersion.atLeastSdk14() || !(span instanceof SuggestionSpan))) && (!(span instanceof UnderlineSpan) || span instanceof PlainUnderlineSpan)) e.removeSpan(span);
    }

    private static String getPrefix(final int mode) {
        switch (mode) {
            case 1:
                return "";
            case 2:
                return "";
            default:
                return "";
        }
    }

    /**
     * Soft input on focus can be set from API 15, the oldest branch setEnabled handles.
     */
    public static boolean isSoftInputSupported() {
        return AndroidVersion.atLeastSdk15();
    }

    private static String getSuffix(final int mode) {
        switch (mode) {
            case 1:
                return "";
            case 2:
                return "";
            default:
                return "";
        }
    }

    /**
     * Invalidates without the 10 ms check, but still not while updatingSpans is set.
     */
    public final void invalidateSafely() {
        if (this.updatingSpans) return;
        else super.invalidate();
    }

    /**
     * Fills selectionInfo for a selection: layout row, zero-based logical line, column, and number
     * of lines spanned. Fields are zeroed first, so bad input leaves them at 0, and a later
     * failure leaves them partly filled. updatingSpans is held while this runs.
     */
    public final void updateSelectionStyle(final int start, final int end) {
        updatingSpans = true;
        // reset
        selectionInfo.line = 0;
        selectionInfo.lineIndex = 0;
        selectionInfo.column = 0;
        selectionInfo.selectedLines = 0;

        if (getLayout() == null || start < 0 || end < 0) {
            updatingSpans = false;
            return;
        }
        final Editable text = this.getText();
        if (text == null) {
            updatingSpans = false;
            return;
        }
        try {
            final String textString = text.toString();
            if (start <= textString.length()) {
                selectionInfo.line = getLayout().getLineForOffset(start);
                final List<Integer> sublist = AppUtils.indexesOf(textString.substring(0, start), new char[]{});
                selectionInfo.lineIndex = sublist.size();
                final int lastLine = sublist.size() > 0 ? sublist.get(sublist.size() - 1) : -1;
                // Column counts from the character after the last break, or from 0 when there is
                // none. Example: "ab\ncd" with start 4 has its break at 2, giving lineIndex 1 and
                // column 1.
                selectionInfo.column = start - (lastLine + 1);
                if (start != end && end <= textString.length()) {
                    // A selection spans one line more than it contains breaks; an empty selection
                    // keeps 0.
                    final List<Integer> selectedLines = AppUtils.indexesOf(textString.substring(start, end), new char[]{});
                    selectionInfo.selectedLines = selectedLines.size() + 1;
                }
            }
        } catch (final Throwable t) {
            DebugLog.logErrorException("DETAILS", t);
        }
        updatingSpans = false;
    }

    /**
     * Attaches the text watcher as a span over the whole text; force also starts a fresh
     * UndoStack, dropping any history. Setting the same span again moves it to the current text
     * length.
     */
    public final void updateToggleIcon(final boolean force) {
        if (force) {
            undoStack = new UndoStack();
        }
        if (textWatcher == null) textWatcher = new EditorTextWatcher();
        try {
            final Editable text = this.getText();
            // inclusive-inclusive span with priority 100 over the whole text
            text.setSpan(textWatcher, 0, text.length(), 6553618);
        } catch (final Throwable t) {
            DebugLog.logError(t);
        }
    }

    /**
     * Called from onDraw when the view's bottom or right edge has changed.
     */
    public interface PreDrawListener {
        void onPreDraw();
    }

    public interface ZoomListener {
    }

    public interface SelectionListener {
        void onSelectionChanged2();
    }

    /**
     * onLayoutChanged comes after each layout and each text change; onCursorMoved comes with each
     * position update.
     */
    public interface LayoutListener {
        void onLayoutChanged();

        void onCursorMoved();
    }

    /**
     * Records edits for undo and clears spans after each change; it takes effect only while
     * attached as a span through updateToggleIcon.
     */
    final class EditorTextWatcher implements TextWatcher {
        private int changeStart;
        private int changeEnd;
        /**
         * Text about to be replaced, captured in beforeTextChanged for the next TextChange.
         */
        private CharSequence beforeText;

        @Override
        public final void afterTextChanged(final Editable s) {
            // Clears spans only over the inserted range; changeStart and changeEnd are set even
            // for suppressed edits.
            clearSpans(s, this.changeStart, this.changeEnd);
            // Below API 19 the selection callback is raised by hand after each edit.
            if (!AndroidVersion.atLeastSdk19()) {
                MiEditor.this.onSelectionChanged(MiEditor.this.getSelectionStart(), MiEditor.this.getSelectionEnd());
            }
            // When the view is no taller than the scroll view but its rows now exceed it, a layout
            // is requested so the view can grow.
            if (MiEditor.this.getLineHeight() > 0 && MiEditor.this.getHeight() <= MiEditor.this.scrollView.getHeight() && MiEditor.this.getLineHeight() * MiEditor.this.getLineCount() > MiEditor.this.scrollView.getHeight()) {
                MiEditor.this.requestLayout();

            }
            if (MiEditor.this.changeListener != null) MiEditor.this.changeListener.onLayoutChanged();

        }

        @Override
        public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            // Skipped during undo and redo; onTextChanged records nothing in that case, so the
            // older value is never used.
            if (!MiEditor.this.suppressChanges) this.beforeText = s.subSequence(start, start + count);
        }

        @Override
        public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            this.changeStart = start;
            this.changeEnd = start + count;
            if (!MiEditor.this.suppressChanges) {
                final UndoStack stack = MiEditor.this.undoStack;
                final TextChange change = new TextChange(start, this.beforeText, s.subSequence(start, start + count));
                // drop any redo history past the current position
                stack.changes.setSize(stack.position);
                stack.changes.add(change);
                stack.position++;
            }
        }
    }

    /**
     * Cursor details filled by updateSelectionStyle.
     */
    public final class SelectionInfo {
        /**
         * Zero-based logical line, counted by the breaks before the cursor.
         */
        public int lineIndex;
        public int column;
        /**
         * Layout row, which differs from lineIndex when lines wrap.
         */
        public int line;
        /**
         * Lines spanned by a non-empty selection, else 0.
         */
        public int selectedLines;
    }

    /**
     * Underline that clearSpans removes, unlike other UnderlineSpans.
     */
    @SuppressLint("ParcelCreator")
    public static final class PlainUnderlineSpan extends UnderlineSpan {
    }

    /**
     * One edit: oldText at start was replaced by newText; either may be empty.
     */
    final class TextChange {
        final int start;
        final CharSequence oldText;
        final CharSequence newText;

        public TextChange(final int start, final CharSequence oldText, final CharSequence newText) {
            this.start = start;
            this.oldText = oldText;
            this.newText = newText;
        }
    }

    /**
     * Linear history: position is how many changes are applied, and entries at or past it can be
     * redone. Example: three changes and two undos leave position 1, and redo then returns
     * changes[1].
     */
    public final class UndoStack {
        public int position;
        /**
         * Position at the last save; hasChanges compares against it.
         */
        public int savedPosition;
        public final Vector<TextChange> changes = new Vector<TextChange>();

        public final boolean hasChanges() {
            return this.savedPosition != this.position;
        }

        /**
         * Returns null when nothing is left to redo, leaving position unchanged.
         */
        public final TextChange redo() {
            if (this.position == this.changes.size()) return null;
            final TextChange change = this.changes.get(this.position);
            this.position++;
            return change;
        }

        /**
         * Returns null when nothing is left to undo, leaving position unchanged.
         */
        public final TextChange undo() {
            if (this.position == 0) return null;
            this.position--;
            return this.changes.get(this.position);
        }
    }
}
