/*
 * Hosts a scrollable code editor. A vertical ScrollView wraps a horizontal LayoutScrollView, which
 * holds the EditorInputView that takes input, while an EditLayout owns the SpannedText and maps
 * offsets to points and lines. setProps rebuilds the layout from an EditorProps bundle and
 * reattaches the current text, and the text-size, wrap and pinch paths all go through it. The text
 * buffer reports edits and selection moves back through textChangeCallback, which refreshes the
 * gutter, highlight and info listener. This view paints the gutter, current-line band, selection
 * highlight and line numbers under its children, then the scroll thumbs on top, and intercepts
 * touches for pinch zoom and thumb dragging.
 */
package editor;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.DebugLog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileio.ChunkedStream;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;

import android.view.InputDevice;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Selection;
import android.text.TextPaint;
import android.text.method.TextKeyListener;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.CompletionInfo;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.fenbemex.test.R;

import java.nio.charset.Charset;

@SuppressLint("ViewConstructor")
public class CodeEditView extends ScrollView {
   /**
    * Input child created once in the constructor and nested inside horizontalScroller; most key,
    * selection and caret work is delegated to it.
    */
   public final EditorInputView editorInput;
   public FileInfo decoder;
   public String lastSearch;
   public boolean spellCheckAllowed;
   public boolean touchScrollable;
   public boolean highlightEnabled;
   /**
    * Kept current by offsetListener each time a ChunkedStream reports a new position.
    */
   public long lastFileOffset;
   public boolean searchMode;
   public Intent launchIntent;
   public String fileName;
   public boolean initialized;
   public boolean hidden;
   public boolean dirty;
   public String pendingText;
   /**
    * Pixel width of the line-number gutter, zero when line numbers are hidden; recomputed by
    * updateGutter and used to shift highlight coordinates and clamp highlight bands.
    */
   int gutterWidth;
   /**
    * Length captured by resetTextState so hasTextChanged can detect edits by comparing against the
    * current length.
    */
   public int lastTextLength;
   /**
    * Index into getLineBreakLabelRes: 1 is LF, 2 is CRLF, 3 is CR and any other value is the auto
    * label.
    */
   public int lineBreakType = 1;
   private InfoListener infoListener;
   /**
    * Records each position the stream reports into lastFileOffset on the enclosing view.
    */
   public final ChunkedStream.PositionListener offsetListener = new ChunkedStream.PositionListener() {
      @Override
      public final void onPositionChanged(long position) {
         CodeEditView.this.lastFileOffset = position;
      }
   };
   private final WordIterator wordIterator = new WordIterator();
   private Paint currentLinePaint = new Paint();
   /**
    * Extra pixels added above and below highlight bands so adjacent rows overlap without gaps.
    */
   private float highlightPadding = 1.2F;
   private int paddingPx = (int) SizeUtils.dipToPx(6.0F);
   private int smallPaddingPx = (int) SizeUtils.dipToPx(3.0F);
   /**
    * Last pointer position seen in onInterceptTouchEvent, used to accumulate movement between MOVE
    * events.
    */
   private final PointF touchPoint = new PointF();
   /**
    * Total absolute X and Y movement since the last ACTION_DOWN; decides whether a drag is
    * vertical enough for the ScrollView to take over.
    */
   final PointF scrollDelta = new PointF();
   public EditLayout layout;
   /**
    * Vertical thumb state: 0 hidden, 1 shown and waiting to auto-hide, 2 being dragged by the
    * finger. dispatchDraw draws the thumb only in states 1 and 2.
    */
   int scrollBarState = 0;
   private Drawable scrollThumb;
   /**
    * Where the vertical thumb was last drawn, in content coordinates that include scrollY; emptied
    * when the thumb is hidden so touches cannot hit a stale thumb.
    */
   private final Rect thumbBounds = new Rect();
   /**
    * Compared with the input view's revision in hasTextChanged.
    */
   public int lastRevision;
   /**
    * Selection highlight in content coordinates; any negative coordinate, such as the all -1 reset
    * value, makes drawHighlight draw nothing.
    */
   private final RectF highlightRect = new RectF(-1.0F, -1.0F, -1.0F, -1.0F);
   private final Paint highlightPaint = new Paint();
   /**
    * Finger distance and text size captured at ACTION_POINTER_DOWN; every pinch MOVE scales from
    * these, not from the previous step.
    */
   private int pinchStartDistance;
   private int pinchStartTextSize;
   /**
    * Callback the text buffer invokes around edits and span changes; setText installs it as the
    * buffer's watcher.
    */
   final SpannedText.WatcherHost textChangeCallback = new SpannedText.WatcherHost() {
      private int lineStartOffset;
      private int lineIndex;
      private int startLineIndex;
      // Selection array from the input view; index 1 picks the current line, index 0 the start
      // line, and indexes 2 and 3 give the column and selected length.
      private int[] selection;

      // Width is the layout's number width plus a small padding on each side, e.g. a 30 px number
      // width with 6 px padding gives 42; the offset is pushed to the scroller and input view so
      // text starts after the gutter.
      private void updateGutter() {
         CodeEditView.this.gutterWidth = CodeEditView.this.props.showLineNumbers ? CodeEditView.this.layout.getNumberWidth() + CodeEditView.this.smallPaddingPx * 2 : 0;
         CodeEditView.this.horizontalScroller.offsetX = CodeEditView.this.gutterWidth;
         CodeEditView.this.editorInput.setGutter(CodeEditView.this.gutterWidth, CodeEditView.this.paddingPx);
      }

      @Override
      public final void onBeforeEdit() {
         CodeEditView.this.onEditorStateChanged();
      }

      @Override
      public final void onSpanChanged(Object span) {
         if (span == null) {
            if (CodeEditView.this.editorInput.popup != null) {
               CodeEditView.this.editorInput.popup.dismiss();
            }

            if (CodeEditView.this.getText() == null) {
               return;
            }

            this.selection = CodeEditView.this.editorInput.getSelectionRange();
            CodeEditView.this.needsLayoutUpdate();
            if (this.selection != null) {
               // The highlight is shown only when the selection is non-empty, i.e. index 3 is past
               // index 2.
               CodeEditView.this.setHighlightRect(this.selection[3] > this.selection[2]);
               if (CodeEditView.this.infoListener != null) {
                  this.lineIndex = CodeEditView.this.layout.lineOfOffset(this.selection[1]);
                  // Info updates go out only for line indexes above zero.
                  if (this.lineIndex > 0) {
                     this.startLineIndex = CodeEditView.this.layout.lineOfOffset(this.selection[0]);
                     this.lineStartOffset = CodeEditView.this.layout.text.getLineStart(this.lineIndex);
                     // Column is the later selection edge minus the line start plus one, e.g. a
                     // line starting at offset 100 with the edge at 104 reports column 5; the
                     // selected-line count is zero for an empty selection.
                     CodeEditView.this.infoListener.onInfoUpdate(this.lineIndex, Math.max(this.selection[3], this.selection[2]) - this.lineStartOffset + 1, Math.max(0, this.selection[3] - this.selection[2]), this.selection[3] > this.selection[2] ? this.lineIndex - this.startLineIndex + 1 : 0, CodeEditView.this.getLineCount(), Math.max(this.selection[2], this.selection[3]), CodeEditView.this.getTextLength());
                  }
               }
            }
         } else if (span instanceof UnderlineSpan) {
            // Underline span changes only need the horizontal scroller redrawn.
            CodeEditView.this.horizontalScroller.invalidate();
         }

      }

      @Override
      public final void onEditFailed() {
         CodeEditView.this.onLayoutChanged();
      }

      @Override
      public final boolean isActive() {
         // With the default props hideCursor is true, so the callback reports inactive until a
         // caller clears it.
         return !CodeEditView.this.props.hideCursor;
      }

      @Override
      public final void onAfterEdit() {
         // The gutter is recomputed after each edit, then the content is redrawn and the caret
         // turned on.
         this.updateGutter();
         CodeEditView.this.horizontalScroller.invalidate();
         CodeEditView.this.editorInput.setCaretActive(true);
      }

      @Override
      public final void onCleared() {
         CodeEditView.this.layout.resetCursor();
         CodeEditView.this.requestFocus();
         this.updateGutter();
         CodeEditView.this.setSelectionAndInvalidate(Math.max(0, CodeEditView.this.props.pendingSelection));
         CodeEditView.this.props.pendingSelection = -1;
         CodeEditView.this.editorInput.restoreSelection = true;
      }
   };
   /**
    * Hides the vertical thumb if it is waiting to auto-hide; otherwise hides an active horizontal
    * thumb. A vertical thumb being dragged (state 2) is left visible.
    */
   private final Runnable hideScrollbarTask = new Runnable() {
      @Override
      public final void run() {
         if (CodeEditView.this.scrollBarState == 1) {
            CodeEditView.this.scrollBarState = 0;
            CodeEditView.super.invalidate();
         } else if (CodeEditView.this.horizontalScroller.active) {
            CodeEditView.this.horizontalScroller.active = false;
            CodeEditView.super.invalidate();
         }
      }
   };
   final SelectionHandles selectionHandles;
   final LayoutScrollView horizontalScroller;
   private final Runnable selectionScrollTask = new Runnable() {
      private final RectF bounds = new RectF();

      @Override
      public final void run() {
         // The visible area in content coordinates, combining the horizontal scroller's X with
         // this view's Y.
         this.bounds.set(CodeEditView.this.getHScrollX(), CodeEditView.this.getScrollY(), (float)CodeEditView.this.getHScrollX() + (float)CodeEditView.this.getWidth(), (float)CodeEditView.this.getScrollY() + (float)CodeEditView.this.getHeight());
         PointF selectionPoint = CodeEditView.this.layout.pointAt(CodeEditView.this.getSelectionStart());
         // Scrolls to the selection start if it is on screen, else the end, else a point just
         // inside the top-left corner (one size10 across and four down).
         if (this.bounds.contains(selectionPoint.x, selectionPoint.y)) {
            CodeEditView.this.editorInput.scrollToPoint(selectionPoint.x, selectionPoint.y);
         } else {
            PointF secondPoint = CodeEditView.this.layout.pointAt(CodeEditView.this.getSelectionEnd());
            if (this.bounds.contains(secondPoint.x, secondPoint.y)) {
               CodeEditView.this.editorInput.scrollToPoint(secondPoint.x, secondPoint.y);
            } else {
               CodeEditView.this.editorInput.scrollToPoint(this.bounds.left + SizeUtils.size10, this.bounds.top + 4.0F * SizeUtils.size10);
            }
         }
      }
   };
   public EditorProps props;
   public Charset charset;

   /**
    * Order matters: horizontalScroller must exist before the input view is added to it, and
    * setProps runs last because it needs editorInput and is what creates the first EditLayout;
    * until then getText returns null.
    */
   public CodeEditView(final Context context, EditorProps props, final long screenDensity, KeyHandler keyHandler) {
      super(context);
      super.setFillViewport(true);
      super.setSmoothScrollingEnabled(true);
      super.setVerticalScrollBarEnabled(false);
      super.setWillNotDraw(false);
      this.scrollThumb = Theme.getDrawable(R.drawable.scroll_thumb_editor, false);
      Drawable horizontalThumb = Theme.getDrawable(R.drawable.scroll_horizontal, false);
      Drawable handleLeft = Theme.getDrawable(R.drawable.handle_left, false);
      Drawable handleCenter = Theme.getDrawable(R.drawable.handle_middle, false);
      Drawable handleRight = Theme.getDrawable(R.drawable.handle_right, false);
      this.selectionHandles = new SelectionHandles(handleCenter, handleLeft, handleRight);
      this.horizontalScroller = new LayoutScrollView(this, horizontalThumb);
      this.horizontalScroller.paddingStart = this.paddingPx;
      super.addView(this.horizontalScroller, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.FILL));
      final EditorInputView inputView = new EditorInputView(this, this.selectionHandles, keyHandler, screenDensity > 512000L, props.keepCursor);
      this.editorInput = inputView;
      this.horizontalScroller.addView(this.editorInput, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.FILL));
      this.setProps(props);
   }

   /**
    * Maps a line-break type to its label; unknown indexes, including 0, fall back to the auto
    * label.
    */
   public static int getLineBreakLabelRes(int index) {
      switch(index) {
      case 1:
         return R.string.line_break_lf;
      case 2:
         return R.string.line_break_crlf;
      case 3:
         return R.string.line_break_cr;
      default:
         return R.string.auto;
      }
   }

   /**
    * Array position matches lineBreakType, so entry 0 is auto and 1 to 3 are LF, CRLF and CR.
    */
   public static String[] getLineBreakValues() {
      return new String[]{ResourceHelper.getText(getLineBreakLabelRes(0)), ResourceHelper.getText(getLineBreakLabelRes(1)), ResourceHelper.getText(getLineBreakLabelRes(2)), ResourceHelper.getText(getLineBreakLabelRes(3))};
   }

   /**
    * Absolute screen top of this view, used to turn raw touch Y into content Y.
    */
   private float getScreenY() {
      int[] locationOnScreen = new int[2];
      this.getLocationOnScreen(locationOnScreen);
      return (float)locationOnScreen[1];
   }

   /**
    * The layout is asked about the window that starts paddingPx above the current scroll position
    * and spans the view height; onScrollChanged and onSizeChanged redraw everything when it
    * answers true.
    */
   private boolean needsLayoutUpdate() {
      return this.layout.needsRelayout((float)this.getHeight(), (float)this.getScrollY() - (float)this.paddingPx);
   }

   private void invalidateAll() {
      super.invalidate();
      this.horizontalScroller.invalidate();
      this.editorInput.invalidate();
   }

   private void resetTextState() {
      // Refreshes the input view and snapshots the length, so hasTextChanged reports false right
      // after.
      this.editorInput.refresh();
      this.lastTextLength = this.getTextLength();
   }

   public final void showCursor() {
      this.textChangeCallback.onAfterEdit();
   }

   /**
    * A negative, reversed or empty range clears the highlight, and only an empty range also places
    * a caret at that offset. A real range sets the selection spans, stores highlightRect shifted
    * by gutter plus padding, e.g. start point (10,40) with gutter 42 and padding 12 gives left 64,
    * top 52, and asks the input view to bring the range on screen with one line of margin above
    * and two below.
    */
   public final void selectRange(int startOffset, int endOffset) {
      this.editorInput.resetSelection();
      if (startOffset < 0 || endOffset < 0 || startOffset >= endOffset) {
         this.highlightRect.set(-1.0F, -1.0F, -1.0F, -1.0F);
         if (startOffset == endOffset) {
            this.getText().setSelectionSpans(startOffset, endOffset, true);
         }
      } else {
         this.getText().setSelectionSpans(startOffset, endOffset, true);
         PointF startPoint = this.layout.pointAt(startOffset);
         PointF endPoint = this.layout.pointAt(endOffset);
         this.highlightRect.set((float)(this.gutterWidth + this.paddingPx) + startPoint.x, (float)this.paddingPx + startPoint.y, (float)(this.gutterWidth + this.paddingPx) + endPoint.x, (float)this.paddingPx + endPoint.y);
         Rect rectangle = new Rect((int)startPoint.x + this.paddingPx - this.gutterWidth, (int)startPoint.y + this.paddingPx - (int)this.layout.lineHeight, (int)endPoint.x + this.paddingPx, (int)endPoint.y + this.paddingPx + (int)this.layout.lineHeight + (int)this.layout.lineHeight);
         this.editorInput.requestRectangleOnScreen(rectangle, true);
      }

      this.editorInput.invalidate();
      super.invalidate();
   }

   public final void replaceRange(int startOffset, int endOffset, CharSequence replacement) {
      // Ignored when no text is attached or the editor is read-only.
      if (this.getText() != null && this.props.editable) {
         this.getText().replaceText(startOffset, endOffset, replacement, 0, replacement.length());
      }

   }

   public void commitCompletion(CompletionInfo info) {
   }

   public void insertText(CharSequence text) {
      // Replaces the current selection; with a collapsed selection this inserts at the caret.
      if (this.getText() != null && this.props.editable) {
         this.replaceRange(this.getSelectionStart(), this.getSelectionEnd(), text);
      }

   }

   public final void runOnLayout(Runnable task) {
      this.layout.post(task);
   }

   /**
    * true shows the vertical thumb and hides the horizontal one, false does the opposite; either
    * way hiding is scheduled after 2.5 seconds and the selection is brought back into view.
    */
   final void showScrollbar(boolean activate) {
      if (activate) {
         this.scrollBarState = 1;
         this.horizontalScroller.active = false;
      } else {
         this.scrollBarState = 0;
         this.horizontalScroller.active = true;
      }

      this.scheduleHideScrollbar(2500);
      this.scheduleSelectionScroll();
      super.invalidate();
   }

   /**
    * Builds a synthetic key event with meta bits for the requested modifiers. eventType 0
    * (ACTION_DOWN) goes to onKeyDown with the full event; 1 (ACTION_UP) goes to onKeyUp with a
    * fresh event carrying no meta state; other types return false.
    */
   public final boolean sendKeyEvent(int keyCode, int eventType, boolean ctrl, boolean alt, boolean shift) {
      int metaState = 0;
      if (ctrl) {
         metaState = 65;
      }

      if (alt) {
         metaState |= 12288;
      }

      if (shift) {
         metaState |= 18;
      }

      KeyEvent.normalizeMetaState(metaState);
      long currentTime = System.currentTimeMillis();
      KeyEvent keyEvent = new KeyEvent(currentTime, currentTime, eventType, keyCode, 0, metaState);
      if (AndroidVersion.atLeastSdk9() && Build.VERSION.SDK_INT >= 9) {
         keyEvent = new KeyEvent(currentTime, currentTime, eventType, keyCode, 0, metaState, 0, 0, 6, 257);
      }

      switch(eventType) {
      case 0:
         return this.editorInput.onKeyDown(keyCode, keyEvent);
      case 1:
         return this.editorInput.onKeyUp(keyCode, new KeyEvent(eventType, keyCode));
      default:
         return false;
      }
   }

   final boolean isLayoutUnavailable() {
      return this.layout == null || this.layout.unavailable;
   }

   /**
    * Debounced: each call removes the pending run and reposts it 400 ms later, so only the last
    * call in a burst scrolls; nothing happens when the input view says the cursor should not show.
    */
   final void scheduleSelectionScroll() {
      if (this.editorInput.shouldShowCursor()) {
         this.editorInput.showCursor();
         super.removeCallbacks(this.selectionScrollTask);
         super.postDelayed(this.selectionScrollTask, 400L);
      }

   }

   public final int getTextLength() {
      return this.getText() != null ? this.getText().length() : 0;
   }

   @Override
   protected void dispatchDraw(Canvas canvas) {
      // Nothing is drawn, children included, while no text is attached or the layout is
      // unavailable.
      if (this.getText() != null) {
         if (this.layout.unavailable) {
            return;
         }
      } else {
         return;
      }

      if (this.props.showLineNumbers) {
         EditLayout currentLayout = this.layout;
         int lineNumberWidth = this.gutterWidth;
         int viewHeight = this.getHeight();
         float scrollOffset = (float)this.getScrollY();
         // numberPaint is borrowed for the gutter background here and switched to lineNumberColor
         // before the numbers are drawn.
         currentLayout.numberPaint.setColor(currentLayout.currentLineColor);
         canvas.drawRect(0.0F, scrollOffset, (float)lineNumberWidth, scrollOffset + (float)viewHeight, currentLayout.numberPaint);
      }

      // A negative cursor Y means no caret row, so the current-line band is skipped.
      if (this.layout.lineHeight > 0.0F && this.editorInput.cursor.y >= 0.0F) {
         float highlightTop = this.editorInput.cursor.y - this.highlightPadding;
         float viewWidth = (float)this.getWidth();
         float highlightBottom = this.editorInput.cursor.y + this.layout.lineHeight;
         canvas.drawRect(0.0F, highlightTop, viewWidth, highlightBottom + this.highlightPadding, this.currentLinePaint);
      }

      this.highlightPaint.setColor(this.props.highlightColor);
      // Only the first rectangle is passed, so drawHighlight works from highlightRect alone.
      this.drawHighlight(canvas, this.highlightPaint, this.layout.lineHeight, this.highlightPadding, this.highlightRect);

      try {
         if (this.props.showLineNumbers) {
            EditLayout lineLayout = this.layout;
            int x = this.gutterWidth - this.smallPaddingPx;
            // Baseline of the first visible number: half the size difference centres smaller
            // numbers on the text row, e.g. text 32 and numbers 24 shift it down 4, and
            // subtracting the negative ascent moves from the top to the baseline.
            float yPoint = (float)this.paddingPx + (lineLayout.paint.getTextSize() - lineLayout.numberPaint.getTextSize()) / 2.0F + (float)lineLayout.firstLine * lineLayout.lineHeight - lineLayout.numberPaint.ascent();
            if (lineLayout.text != null && lineLayout.lineNumbers != null && !lineLayout.unavailable) {
               lineLayout.numberPaint.setColor(lineLayout.lineNumberColor);
               int[] indices = lineLayout.lineNumbers;
               int arrayLength = indices.length;
               float y = yPoint + 1.0F;

               for(int i = 0; i < arrayLength; ++i) {
                  int lineNumber = indices[i];
                  // An entry of zero or below leaves its row blank but y still advances one line
                  // height, keeping later numbers aligned with their rows.
                  if (lineNumber > 0) {
                     String lineNumberText = String.valueOf(lineNumber);
                     // Numbers are right-aligned to the gutter edge minus the small padding and
                     // never start left of 0.
                     int lineX = Math.max(0, x - Math.round(lineLayout.numberPaint.measureText(lineNumberText)));
                     canvas.drawText(lineNumberText, (float)lineX, y, lineLayout.numberPaint);
                  }

                  y += lineLayout.lineHeight;
               }
            }
         }
      } catch (Throwable exception) {
      }

      // Children draw over the gutter and highlights, and the thumbs are drawn after them so they
      // sit on top.
      super.dispatchDraw(canvas);
      this.horizontalScroller.drawScrollThumb(canvas, this.editorInput.getWidth());
      if (this.scrollBarState == 1 || this.scrollBarState == 2) {
         // Progress is scrollY over the scrollable range; e.g. child 2000, view 1000, scrollY 500
         // gives 0.5, and with a 100 px thumb its top is 500 + 900 × 0.5 = 950. The clamp below
         // keeps the thumb inside the view's bottom edge.
         float scrollProgress = this.editorInput.getHeight() > this.getHeight() ? (float)this.getScrollY() / (float)(this.editorInput.getHeight() - this.getHeight()) : 0.0F;
         int thumbTop = (int)((float)this.getScrollY() + (float)(this.getHeight() - this.scrollThumb.getIntrinsicHeight()) * scrollProgress);
         if (this.scrollThumb.getIntrinsicHeight() + thumbTop > this.getScrollY() + this.getHeight()) {
            thumbTop = this.getScrollY() + this.getHeight() - this.scrollThumb.getIntrinsicHeight();
         }

         this.thumbBounds.set(this.getWidth() - this.scrollThumb.getIntrinsicWidth(), thumbTop, this.getWidth(), thumbTop + this.scrollThumb.getIntrinsicHeight());
         this.scrollThumb.setBounds(this.thumbBounds);
         this.scrollThumb.draw(canvas);
      } else {
         this.thumbBounds.set(0, 0, 0, 0);
      }

   }

   // Paints the selection highlight as up to three rectangles: first line, middle block and last line.
   private void drawHighlight(Canvas canvas, Paint paint, float lineHeight, float padding, RectF...rects) {
      // X coordinates are shifted by the horizontal scroll and clamped to the gutter edge so the
      // highlight never paints over line numbers.
      if (!this.isLayoutUnavailable() && !(rects[0].left < 0.0F) && !(rects[0].top < 0.0F) && !(rects[0].right < 0.0F) && !(rects[0].bottom < 0.0F)) {
         float startX = (float)this.gutterWidth;
         float endX = (float)this.getWidth();
         float leftX = Math.max(startX, rects[0].left - (float)this.horizontalScroller.getScrollX());
         float topY = rects[0].top;
         float rightX = Math.max(startX, rects[0].right - (float)this.horizontalScroller.getScrollX());
         float bottomY = rects[0].bottom;
         float separatorTop;
         float separatorBottom;
         float lastBottom;
         // A selection on one row: bottomY is moved up by padding so the single final rectangle
         // spans topY − padding to topY + lineHeight + padding, from start X to end X.
         if (topY == bottomY) {
            bottomY = topY - padding;
            lastBottom = topY + lineHeight + padding;
         } else if (bottomY - topY < lineHeight * 2.0F) {
            separatorTop = topY - padding;
            separatorBottom = topY + lineHeight;
            canvas.drawRect(leftX, separatorTop, endX, separatorBottom, paint);
            leftX = startX;
            canvas.drawRect(leftX, separatorBottom, rightX, bottomY, paint);
            lastBottom = lineHeight + bottomY + padding;
         } else {
            // Three or more rows: first row to the right edge, full-width middle block, then the
            // last row from the gutter to end X.
            separatorTop = topY - padding;
            separatorBottom = topY + lineHeight;
            canvas.drawRect(leftX, separatorTop, endX, separatorBottom, paint);
            leftX = startX;
            canvas.drawRect(leftX, separatorBottom, endX, bottomY, paint);
            lastBottom = lineHeight + bottomY + padding;
         }

         canvas.drawRect(leftX, bottomY, rightX, lastBottom, paint);
      }
   }

   int getHScrollX() {
      return this.horizontalScroller.getScrollX();
   }

   public final boolean hasTextChanged() {
      // True after an edit changes either the input view's revision or the text length since the
      // last snapshot.
      return this.editorInput.getRevision() != this.lastRevision || this.getTextLength() != this.lastTextLength;
   }

   public final void refreshLayout() {
      this.resetTextState();
      this.layout.invalidateLayout();
   }

   protected void onEditorStateChanged() {
   }

   @Override
   public CharSequence getAccessibilityClassName() {
      return CodeEditView.class.getName();
   }

   public int getCurrentLine() {
      // A missing selection (-1) is treated as offset 0 and the offset is clamped to the text
      // before the line lookup.
      int offset = this.layout.clampOffset(Math.max(0, this.getSelectionStart()));
      return this.layout.lineOfOffset(offset);
   }

   public String getHighlightAs() {
      return this.props.highlightAs;
   }

   EditLayout getLayout() {
      return this.layout;
   }

   public int getLineCount() {
      return this.getText() != null ? this.getText().getLineCount() : 0;
   }

   public EditorProps getProps() {
      return this.props;
   }

   public int getSelectionEnd() {
      // -1 when no text is attached; same for getSelectionStart.
      return this.getText() != null ? this.getText().getSpanStart(Selection.SELECTION_END) : -1;
   }

   public int getSelectionStart() {
      return this.getText() != null ? this.getText().getSpanStart(Selection.SELECTION_START) : -1;
   }

   public SpannedText getText() {
      // Null until setProps has created a layout and text has been attached to it.
      return this.layout != null ? this.layout.text : null;
   }

   public int getTextSize() {
      return this.props.textSize;
   }

   int getVisibleLineEnd() {
      return this.layout.lastLine;
   }

   int getVisibleLineStart() {
      return this.layout.firstLine;
   }

   public WordIterator getWordIterator() {
      return this.wordIterator;
   }

   protected void onLayoutChanged() {
   }

   @Override
   public boolean onGenericMotionEvent(MotionEvent event) {
      // Mouse wheel handling runs only while the input view has a motion listener; an
      // AbstractMethodError from the handling is swallowed and falls back to the default handling.
      if (this.editorInput.motionListener != null) {
         try {
            this.getText();
            int pointerSource = event.getSource() & InputDevice.SOURCE_CLASS_POINTER;
            boolean hasHorizontalScroll = false;
            // mouse wheel scrolling; with shift held the vertical wheel scrolls sideways
            if (pointerSource != 0 && event.getAction() == MotionEvent.ACTION_SCROLL) {
               float scrollX;
               float scrollY;
               if ((event.getMetaState() & KeyEvent.META_SHIFT_ON) != 0) {
                  scrollX = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                  scrollY = 0.0F;
               } else {
                  // AXIS_VSCROLL is positive when the wheel turns up, so negating it makes
                  // positive values page down.
                  scrollY = -event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                  scrollX = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
               }

               boolean scrolled;
               if (scrollX < 0.0F) {
                  // Each wheel notch moves one line height sideways, and leftward scrolling stops
                  // at minStartX.
                  int horizontalSteps = (int)Math.ceil(-scrollX);
                  this.getLayout();
                  int startLine = SelectionKeyHelper.getTopLine(this);
                  int endLine = SelectionKeyHelper.getBottomLine(this);
                  int minStartX;
                  if (startLine > endLine) {
                     minStartX = 0;
                  } else {
                     minStartX = Integer.MAX_VALUE;

                     for(int lineIndex = startLine; lineIndex <= endLine; ++lineIndex) {
                        int lineStartX = (int)Math.floor(0.0D);
                        if (lineStartX < minStartX) {
                           minStartX = lineStartX;
                        }
                     }
                  }

                  int horizontalScroll = this.getScrollX();
                  if (horizontalScroll <= minStartX) {
                     scrolled = false;
                  } else {
                     // E.g. scrollX 300, line height 40 and 2 notches move to 220, but never below
                     // minStartX.
                     this.scrollTo(Math.max(horizontalScroll - SelectionKeyHelper.getLineHeight(this) * horizontalSteps, minStartX), this.getScrollY());
                     scrolled = true;
                  }

                  hasHorizontalScroll = false | scrolled;
               } else if (scrollX > 0.0F) {
                  int horizontalSteps = (int)Math.ceil(scrollX);
                  EditLayout currentLayout = this.getLayout();
                  int visibleStartLine = SelectionKeyHelper.getTopLine(this);
                  int visibleEndLine = SelectionKeyHelper.getBottomLine(this);
                  int maxEndX;
                  if (visibleStartLine > visibleEndLine) {
                     maxEndX = 0;
                  } else {
                     maxEndX = Integer.MIN_VALUE;

                     for(int lineIndex = visibleStartLine; lineIndex <= visibleEndLine; ++lineIndex) {
                        int lineEndX = (int)Math.ceil(currentLayout.maxLineWidth());
                        if (lineEndX > maxEndX) {
                           maxEndX = lineEndX;
                        }
                     }
                  }

                  // The rightmost scroll leaves the widest line's end at the right edge, e.g.
                  // width 1500 with 1000 px of content width gives 500.
                  int maxHorizontalScroll = maxEndX - (this.getWidth() - this.getPaddingLeft() - this.getPaddingRight());
                  int horizontalScroll = this.getScrollX();
                  if (horizontalScroll >= maxHorizontalScroll) {
                     scrolled = false;
                  } else {
                     this.scrollTo(Math.min(horizontalScroll + SelectionKeyHelper.getLineHeight(this) * horizontalSteps, maxHorizontalScroll), this.getScrollY());
                     scrolled = true;
                  }

                  hasHorizontalScroll = false | scrolled;
               }

               boolean hasVerticalScroll;
               if (scrollY < 0.0F) {
                  // Vertical wheel motion pages through SelectionKeyHelper, one step per
                  // rounded-up notch; the event is consumed if any direction scrolled.
                  hasVerticalScroll = SelectionKeyHelper.pageUp(this, (int)Math.ceil(-scrollY));
                  hasHorizontalScroll = hasVerticalScroll | hasHorizontalScroll;
               } else if (scrollY > 0.0F) {
                  hasVerticalScroll = SelectionKeyHelper.pageDown(this, (int)Math.ceil(scrollY));
                  hasHorizontalScroll = hasVerticalScroll | hasHorizontalScroll;
               }
            }

            if (hasHorizontalScroll) {
               return true;
            }
         } catch (AbstractMethodError methodError) {
         }
      }

      return super.onGenericMotionEvent(event);
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent event) {
      float yPoint;
      try {
         // two-finger pinch changes the text size when wrapping is off
         if (!this.props.wrap && event.getPointerCount() == 2) {
            switch(event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
               int distanceDelta = AppUtils.touchDistance(event) - this.pinchStartDistance;
               if (distanceDelta != 0) {
                  yPoint = (float)distanceDelta / 100.0F;
                  // Size doubles for every 100 px the fingers spread, e.g. start 20 and +100 px
                  // gives 40, +200 px gives 80; results outside 10 to 160 or equal to the current
                  // size are ignored, and each accepted size rebuilds the layout via setProps.
                  int newSize = (int)((double)this.pinchStartTextSize * Math.pow(2.0D, yPoint));
                  if (newSize <= 160 && newSize >= 10 && newSize != this.props.textSize) {
                     this.props.textSize = newSize;
                     this.setProps(this.props);
                  }

                  return false;
               }
               break;
            // A secondary pointer going down records the pinch baseline.
            case MotionEvent.ACTION_POINTER_DOWN:
               this.pinchStartTextSize = this.props.textSize;
               this.pinchStartDistance = AppUtils.touchDistance(event);
               break;
            }
         }
      } catch (Throwable exception) {
      }

      boolean shouldIntercept = true;
      switch(event.getAction()) {
      case MotionEvent.ACTION_DOWN:
         this.touchPoint.x = event.getX();
         this.touchPoint.y = event.getY();
         this.scrollDelta.x = 0.0F;
         this.scrollDelta.y = 0.0F;
         // Raw screen coordinates become content coordinates of the scroller and this view so the
         // selection handles can be hit-tested.
         float selectionX = (float)((int)event.getRawX() + this.horizontalScroller.getScrollX() - (int)this.horizontalScroller.getScreenX());
         yPoint = (float)((int)event.getRawY() + this.getScrollY() - (int)this.getScreenY());
         SelectionHandles handles = this.selectionHandles;
         handles.active = handles.getHandleAt((int)selectionX, (int)yPoint) != 0;
         // thumbBounds is in content coordinates, so the touch Y is offset by scrollY before the
         // hit test; a hit starts a thumb drag.
         if (this.thumbBounds.contains((int)this.touchPoint.x, (int)this.touchPoint.y + this.getScrollY())) {
            this.scrollBarState = 2;
            super.invalidate();
            return false;
         }
         break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
         // Releasing a thumb drag returns to the auto-hiding state and consumes the event.
         if (this.scrollBarState == 2) {
            this.showScrollbar(true);
            return true;
         }
         break;
      case MotionEvent.ACTION_MOVE:
         float pointerX = event.getX();
         yPoint = event.getY();
         this.scrollDelta.x += Math.abs(pointerX - this.touchPoint.x);
         this.scrollDelta.y += Math.abs(yPoint - this.touchPoint.y);
         this.touchPoint.x = pointerX;
         this.touchPoint.y = yPoint;
         if (this.scrollBarState == 2) {
            // The finger's Y maps proportionally onto the scroll range, capped at the end, e.g.
            // height 1000, thumb 100 and Y 450 give 0.5, which in a 3000 px child scrolls to 1000.
            float scrollY = Math.min(this.touchPoint.y / (float)(this.getHeight() - this.scrollThumb.getIntrinsicHeight()), 1.0F);
            this.scrollTo(this.getScrollX(), (int)(scrollY * (float)(this.editorInput.getHeight() - this.getHeight())));
            return false;
         }

         // The ScrollView only gets to consider the move when no selection handle is held and the
         // movement so far is at least as vertical as horizontal.
         if (!this.selectionHandles.active && this.scrollDelta.y != 0.0F && (!(this.scrollDelta.x > this.scrollDelta.y) || this.scrollDelta.y == 0.0F)) {
            shouldIntercept = false;
         }

         if (shouldIntercept) {
            return false;
         }
      }

      return super.onInterceptTouchEvent(event);
   }

   @Override
   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
   }

   @Override
   protected void onScrollChanged(int l, int t, int oldl, int oldt) {
      super.onScrollChanged(l, t, oldl, oldt);
      // A scroll that moves the visible window past what the layout holds triggers a full redraw.
      if (!this.isLayoutUnavailable()) {
         if (this.needsLayoutUpdate()) {
            this.invalidateAll();
         }

         // The scrollbar is only shown while it is not being dragged and the height is less than
         // the child's height.
         if (this.scrollBarState != 2 && super.getHeight() < super.getChildAt(0).getHeight()) {
            this.showScrollbar(true);
         }

      }
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      // Resizing can widen the visible window, so the same relayout check as scrolling runs when
      // text is attached.
      if (this.getText() != null && this.needsLayoutUpdate()) {
         this.invalidateAll();
      }

   }

   @Override
   public void requestLayout() {
      super.requestLayout();
   }

   public void setAllowSpellCheck(boolean enabled) {
      this.props.allowSpellCheck = enabled;
   }

   public void setAutoComplete(boolean enabled) {
      this.props.autoComplete = enabled;
   }

   public void setAutoIndent(boolean enabled) {
      this.props.autoIndent = enabled;
      if (this.getText() != null) {
         // The flag is also pushed into the attached buffer so it takes effect without a rebuild.
         this.getText().autoIndent = enabled;
      }

   }

   public void setEditable(boolean editableState) {
      this.props.editable = editableState;
      EditorInputView inputView = this.editorInput;
      // Beyond storing the prop, nothing changes when the state is the same. Editable installs
      // TextKeyListener; read-only drops the key listener, releases the text from EditorRegistry
      // and clears the selection. Either way the input configuration is reapplied.
      if (editableState != inputView.editable) {
         inputView.editable = editableState;
         if (inputView.editable) {
            inputView.keyListener = TextKeyListener.getInstance();
         } else {
            inputView.keyListener = null;
            if (inputView.view.getText() != null) {
               EditorRegistry.release(inputView.view.getText());
            }

            inputView.resetSelection();
            inputView.invalidate();
         }

         inputView.inputUpdater.apply();
      }

   }

   void setHighlightRect(boolean show) {
      if (show) {
         // The highlight spans from the cursor handle to the right handle in content coordinates.
         this.highlightRect.set(this.selectionHandles.cursorPos.x, this.selectionHandles.cursorPos.y, this.selectionHandles.rightPos.x, this.selectionHandles.rightPos.y);
      } else {
         this.highlightRect.set(-1.0F, -1.0F, -1.0F, -1.0F);
      }

      super.invalidate();
   }

   public void setHistorySize(int size) {
      UndoHistory historyManager = this.editorInput.history;
      historyManager.maxSize = size;
      // A negative size disables trimming; otherwise the oldest excess is removed, e.g. max 50
      // with 60 entries removes 10.
      if (historyManager.maxSize >= 0 && historyManager.countEntries(null) > historyManager.maxSize) {
         historyManager.removeEntries(null, historyManager.countEntries(null) - historyManager.maxSize);
      }

   }

   public void setInfoUpdateListener(InfoListener listener) {
      this.infoListener = listener;
   }

   public void setLayout(SpannedText textBuffer) {
      // Gives the buffer a new TextChunker built from the current layout's wrap, paint and
      // spacing, so it must run after the layout is replaced; a null buffer is ignored.
      if (textBuffer != null) {
         DebugLog.logDebugTag("CE", "Set dynamic layout...");
         boolean wrap = this.layout.wrap;
         TextPaint paint = this.layout.paint;
         float lineSpacing = this.layout.lineSpacing;
         textBuffer.lines = new TextChunker(textBuffer, wrap, paint, lineSpacing);
         DebugLog.logDebugTag("CE", AndroidVersion.getAvailableMemoryText());
      }

   }

   public void setNoSoftKey(boolean noSoftKey) {
      this.editorInput.noSoftKey = noSoftKey;
      // The input configuration is reapplied so the soft-keyboard setting takes effect at once.
      this.editorInput.inputUpdater.apply();
   }

   public final void setProps(EditorProps currentProps) {
      // Each call discards the old EditLayout and builds a new one, keeping the attached text.
      // setEditable runs first, while getText still reads the old layout. The info listener is
      // reset to zeros, the scrollbar hidden immediately and the highlight cleared; without
      // wrapping the layout is marked available right away.
      this.props = currentProps;
      this.setEditable(this.props.editable);
      this.setBackgroundColor(this.props.backgroundColor);
      this.editorInput.setColorAccent(this.props.accentColor);
      this.currentLinePaint.setColor(this.props.selectionHighlightColor);
      SpannedText textBuffer = this.getText();
      this.layout = new EditLayout(this.getContext(), this.props.wrap, this.props.textSize, this.props.tabSize, this.props.typeface);
      this.setLayout(textBuffer);
      this.layout.textColor = this.props.textColor;
      this.layout.lineNumberColor = this.props.lineNumberColor;
      this.layout.currentLineColor = this.props.currentLineColor;
      this.layout.errorColor = this.props.errorColor;
      if (this.infoListener != null) {
         this.infoListener.onInfoUpdate(0, 0, 0, 0, 0, 0, 0);
      }

      this.scheduleHideScrollbar(0);
      this.layout.attachText(textBuffer);
      this.editorInput.resetSelection();
      this.setHighlightRect(false);
      if (!this.props.wrap) {
         this.layout.unavailable = false;
         this.needsLayoutUpdate();
      }

      this.showCursor();
   }

   private void scheduleHideScrollbar(int delayMillis) {
      // Zero or negative runs the hide task immediately on the calling thread instead of posting
      // it.
      if (delayMillis > 0) {
         super.removeCallbacks(this.hideScrollbarTask);
         super.postDelayed(this.hideScrollbarTask, (long)delayMillis);
      } else {
         this.hideScrollbarTask.run();
      }
   }

   public void setSelectionAndInvalidate(int selectionOffset) {
      if (this.getText() != null) {
         // Collapses the selection to a caret at the offset and refreshes gutter and caret.
         this.getText().setSelectionSpans(selectionOffset, selectionOffset, false);
         this.showCursor();
      }

   }

   public void setText(SpannedText textBuffer) {
      // The buffer must not be null, since its watcher is set below. Without wrapping, onCleared
      // applies any pending selection; with wrapping only the caret is refreshed.
      this.layout.attachText(textBuffer);
      this.editorInput.resetSelection();
      this.resetTextState();
      this.setHighlightRect(false);
      this.scheduleHideScrollbar(0);
      if (!this.props.wrap) {
         this.layout.unavailable = false;
      }

      textBuffer.watcher = this.textChangeCallback;
      if (!this.props.wrap) {
         this.textChangeCallback.onCleared();
      } else {
         this.showCursor();
      }

   }

   public void setTextSize(float size) {
      // The fractional part is dropped, and the whole layout is rebuilt through setProps.
      this.props.textSize = (int)size;
      this.setProps(this.props);
   }

   public void setWrap(boolean wrapEnabled) {
      this.props.wrap = wrapEnabled;
      this.setProps(this.props);
   }

   public interface InfoListener {
      /**
       * Arguments come from onSpanChanged, in this order: line index, 1-based column, selected
       * character count, selected line count, total lines, caret offset and text length; setProps
       * sends all zeros.
       */
      void onInfoUpdate(int line, int column, int selectionLength, int selectedLines, int lineCount, int offset, int textLength);
   }

   public interface KeyHandler {
      boolean onKey(int keyCode, KeyEvent event);
   }

   /**
    * Mutable settings bundle shared by reference with the view; changing a field takes full effect
    * only after setProps, as setTextSize and setWrap do.
    */
   public static final class EditorProps {
      public boolean autoComplete = false;
      public boolean allowSpellCheck = false;
      public boolean showLineNumbers = true;
      public boolean wrap = false;
      public boolean editable = true;
      public boolean autoIndent = true;
      public boolean hideCursor;
      public String highlightAs;
      public int textSize;
      public Typeface typeface;
      public int tabSize;
      public int textColor;
      public int lineNumberColor;
      public int currentLineColor;
      public int errorColor;
      public int backgroundColor;
      public int accentColor;
      public int highlightColor;
      /**
       * Offset applied once by onCleared and then reset to -1; a negative value is applied as
       * offset 0.
       */
      public int pendingSelection;
      public int selectionHighlightColor;
      public boolean keepCursor;

      public EditorProps() {
         // hideCursor starts true, so the text callback reports inactive until a caller clears it.
         this.hideCursor = true;
         this.highlightAs = "";
         this.textSize = SizeUtils.mediumTextSize;
         this.typeface = Theme.resolveTypeface(Typeface.MONOSPACE);
         this.tabSize = 2;
         this.textColor = Color.BLACK;
         this.lineNumberColor = Color.GRAY;
         this.currentLineColor = Color.parseColor("#e6e6e6");
         this.errorColor = Color.RED;
         this.backgroundColor = Color.WHITE;
         this.accentColor = Color.BLUE;
         this.highlightColor = Color.CYAN;
         this.selectionHighlightColor = Color.parseColor("#70c0c0c0");
      }
   }
}
