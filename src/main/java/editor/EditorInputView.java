package editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.InputType;
import android.text.Selection;
import android.text.method.KeyListener;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * The part of the code editor that takes input: keys (the activity's handler first, then caret
 * moves, then the key listener), the soft keyboard through an input connection on the text, and
 * touches (a tap places the caret, a long press or double tap selects a word and opens the
 * selection bar, the handles drag the selection's ends). It is as large as the rows of text and
 * draws the caret and the handles over the text its parent paints.
 */
@SuppressLint("ViewConstructor")
final class EditorInputView extends View {
	private static final long BLINK_MILLIS = 500L;

	final CodeEditView view;
	final SelectionHandles handles;
	/** Caret point (left, row top) in this view; -1 when there is none. */
	final PointF cursor = new PointF(-1.0F, -1.0F);
	final UndoHistory history = new UndoHistory();
	final InputUpdater inputUpdater = new InputUpdater();
	final EditFilters selectionMode;
	/** Mouse wheel scrolling goes through the editor while this is set. */
	View.OnGenericMotionListener motionListener;
	TextSelectionPopup popup;
	KeyListener keyListener;
	boolean editable;
	boolean noSoftKey;
	boolean restoreSelection;
	/** Left edge of the text: gutter plus padding. */
	int offsetX;
	private int padding;
	private final CodeEditView.KeyHandler keyHandler;
	private final boolean keepCursor;
	private final Paint caretPaint = new Paint();
	private final float caretWidth;
	private final GestureDetector gestures;
	private final Runnable blink = this::blink;
	private boolean caretOn;
	private int dragging;
	private SpannedText attached;

	/** Restarts the soft keyboard's connection after the editable state or keyboard use changed. */
	final class InputUpdater {
		void apply() {
			setFocusable(true);
			setFocusableInTouchMode(true);
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.restartInput(EditorInputView.this);
			}
		}
	}

	private final class TextConnection extends BaseInputConnection {
		TextConnection() {
			super(EditorInputView.this, true);
		}

		@Override
		public android.text.Editable getEditable() {
			return view.getText();
		}
	}

	EditorInputView(CodeEditView view, SelectionHandles handles, CodeEditView.KeyHandler keyHandler, boolean highDensity,
			boolean keepCursor) {
		super(view.getContext());
		this.view = view;
		this.handles = handles;
		this.keyHandler = keyHandler;
		this.keepCursor = keepCursor;
		this.selectionMode = new EditFilters(view);
		this.caretWidth = highDensity ? 4.0F : 2.0F;
		this.motionListener = (v, event) -> false;
		caretPaint.setColor(Color.BLUE);
		setFocusable(true);
		setFocusableInTouchMode(true);
		gestures = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				placeCaret(e);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				selectWord(e);
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				selectWord(e);
			}
		});
	}

	private SpannedText text() {
		return view.getText();
	}

	int getRevision() {
		return history.revision;
	}

	/**
	 * Selection start, end, and the lower and upper of the two; the handles and the caret point
	 * follow them. Null without text or selection.
	 */
	int[] getSelectionRange() {
		SpannedText text = text();
		EditLayout layout = view.getLayout();
		if (text == null || layout == null || layout.unavailable) {
			return null;
		}
		int start = Selection.getSelectionStart(text);
		int end = Selection.getSelectionEnd(text);
		if (start < 0 || end < 0) {
			return null;
		}
		int low = Math.min(start, end);
		int high = Math.max(start, end);
		PointF lowPoint = layout.pointAt(low);
		PointF highPoint = low == high ? lowPoint : layout.pointAt(high);
		PointF caret = end == low ? lowPoint : highPoint;
		handles.setHandlePos(1, offsetX + lowPoint.x, padding + lowPoint.y);
		handles.setHandlePos(3, offsetX + highPoint.x, padding + highPoint.y);
		cursor.set(offsetX + caret.x, padding + caret.y);
		return new int[] {start, end, low, high};
	}

	/** A new or reloaded text: its changes are recorded from here and the size is measured again. */
	void refresh() {
		SpannedText text = text();
		if (text != attached) {
			attached = text;
			history.attach(text);
		}
		requestLayout();
		invalidate();
	}

	void resetSelection() {
		if (view.getLayout() != null && view.getLayout().unavailable) {
			requestLayout(); // its rows are broken to the width when measured
		}
		handles.resetHandles();
		cursor.set(-1.0F, -1.0F);
		dragging = 0;
		if (popup != null && popup.isShowing()) {
			selectionMode.setActive(false);
		}
		invalidate();
	}

	void scrollToPoint(float x, float y) {
		EditLayout layout = view.getLayout();
		int left = (int) (offsetX + x);
		int top = (int) (padding + y);
		requestRectangleOnScreen(new Rect(left, top, left + 1, top + (int) layout.lineHeight), true);
	}

	void setCaretActive(boolean active) {
		caretOn = active;
		if (active) {
			showCursor();
		}
	}

	void setColorAccent(int color) {
		caretPaint.setColor(color);
		invalidate();
	}

	void setGutter(int gutter, int padding) {
		int left = gutter + padding;
		if (left != offsetX || padding != this.padding) {
			offsetX = left;
			this.padding = padding;
			requestLayout();
		}
	}

	boolean shouldShowCursor() {
		return text() != null && (editable || keepCursor);
	}

	void showCursor() {
		caretOn = true;
		removeCallbacks(blink);
		postDelayed(blink, BLINK_MILLIS);
		invalidate();
	}

	private void blink() {
		caretOn = !caretOn;
		invalidate();
		if (hasFocus()) {
			postDelayed(blink, BLINK_MILLIS);
		}
	}

	private int offsetAt(float x, float y) {
		EditLayout layout = view.getLayout();
		return layout.offsetAt(layout.getLineForVertical((int) (y - padding)), x - offsetX);
	}

	private void placeCaret(MotionEvent e) {
		SpannedText text = text();
		if (text == null || view.isLayoutUnavailable()) {
			return;
		}
		requestFocus();
		if (popup != null && popup.isShowing()) {
			selectionMode.setActive(false);
		}
		int offset = offsetAt(e.getX(), e.getY());
		EditorRegistry.setSelection(text, offset, offset);
		if (editable && !noSoftKey) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(this, 0);
			}
		}
		showCursor();
	}

	private void selectWord(MotionEvent e) {
		SpannedText text = text();
		if (text == null || view.isLayoutUnavailable()) {
			return;
		}
		int offset = offsetAt(e.getX(), e.getY());
		WordIterator words = view.getWordIterator();
		words.setCharSequence(text, offset, offset);
		int start = offset;
		while (start > 0 && Character.isLetterOrDigit(text.charAt(start - 1))) {
			start--;
		}
		int end = offset;
		while (end < text.length() && Character.isLetterOrDigit(text.charAt(end))) {
			end++;
		}
		if (start == end) {
			int following = words.following(offset);
			end = following < 0 ? Math.min(text.length(), offset + 1) : following;
		}
		EditorRegistry.setSelection(text, start, end);
		getSelectionRange();
		selectionMode.setActive(true);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		SpannedText text = text();
		if (text == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			handles.updateTouchedHandle(event.getX(), event.getY());
			dragging = handles.isNoneTouched() ? 0 : handles.touchedHandle;
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging != 0) {
				int offset = offsetAt(event.getX(), event.getY() - handles.handleSize);
				int start = Selection.getSelectionStart(text);
				int end = Selection.getSelectionEnd(text);
				if (dragging == 2) {
					EditorRegistry.setSelection(text, Math.min(offset, Math.max(start, end)), Math.max(start, end));
				} else if (dragging == 3) {
					EditorRegistry.setSelection(text, Math.min(start, end), Math.max(offset, Math.min(start, end)));
				} else {
					EditorRegistry.setSelection(text, offset, offset);
				}
				invalidate();
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging != 0) {
				dragging = 0;
				handles.touchedHandle = 0;
				return true;
			}
			break;
		default:
			break;
		}
		return gestures.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyHandler != null && keyHandler.onKey(keyCode, event)) {
			return true;
		}
		SpannedText text = text();
		if (text == null || view.isLayoutUnavailable()) {
			return super.onKeyDown(keyCode, event);
		}
		if (event.isCtrlPressed() && editable && (keyCode == KeyEvent.KEYCODE_Z || keyCode == KeyEvent.KEYCODE_Y)) {
			boolean redo = keyCode == KeyEvent.KEYCODE_Y || event.isShiftPressed();
			return redo ? history.redo(text) : history.undo(text);
		}
		if (SelectionKeyHelper.onKeyDown(view, text, keyCode, event)) {
			view.scheduleSelectionScroll();
			return true;
		}
		if (editable && keyListener != null && keyListener.onKeyDown(this, text, keyCode, event)) {
			view.scheduleSelectionScroll();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		SpannedText text = text();
		if (text != null && editable && keyListener != null && keyListener.onKeyUp(this, text, keyCode, event)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return editable && !noSoftKey;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		SpannedText text = text();
		if (!editable || text == null) {
			return null;
		}
		outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
				| (view.props.allowSpellCheck ? 0 : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
		outAttrs.initialSelStart = Selection.getSelectionStart(text);
		outAttrs.initialSelEnd = Selection.getSelectionEnd(text);
		return new TextConnection();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		EditLayout layout = view.getLayout();
		int parentWidth = Math.max(MeasureSpec.getSize(widthMeasureSpec), view.getWidth());
		int parentHeight = Math.max(MeasureSpec.getSize(heightMeasureSpec), view.getHeight());
		if (layout != null && layout.unavailable && getWidth() > 0) {
			wrapRows(getWidth()); // a new layout (the options changed) at the same size
		}
		if (layout == null || text() == null) {
			setMeasuredDimension(parentWidth, parentHeight);
			return;
		}
		int width = layout.wrap ? parentWidth : Math.max(parentWidth, offsetX + (int) Math.ceil(layout.maxLineWidth()) + 2 * padding);
		int height = Math.max(parentHeight, (int) (layout.getLineCount() * layout.lineHeight) + 2 * padding);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		wrapRows(w);
	}

	/** With wrapping, breaks the rows to this width, then shows the rows on screen. */
	private void wrapRows(int w) {
		EditLayout layout = view.getLayout();
		if (layout != null && layout.wrap && text() != null) {
			boolean wasUnavailable = layout.unavailable;
			layout.wrapTo(w - offsetX - 2 * padding);
			if (wasUnavailable) {
				post(() -> {
					requestLayout();
					view.textChangeCallback.onSpanChanged(null); // the rows on screen, from the new ones
					view.showCursor();
					view.invalidate();
				});
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		EditLayout layout = view.getLayout();
		int[] range = getSelectionRange();
		if (range == null) {
			return;
		}
		if (range[2] == range[3]) {
			if ((hasFocus() || keepCursor) && caretOn) {
				canvas.drawRect(cursor.x, cursor.y, cursor.x + caretWidth, cursor.y + layout.lineHeight, caretPaint);
			}
			if (dragging == 1) {
				handles.drawHandle(canvas, 1, layout.lineHeight);
			}
		} else {
			handles.drawLeftHandle(canvas, handles.cursorPos.x, handles.cursorPos.y, layout.lineHeight);
			handles.drawHandle(canvas, 3, layout.lineHeight);
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			showCursor();
		} else {
			removeCallbacks(blink);
			invalidate();
		}
	}
}
