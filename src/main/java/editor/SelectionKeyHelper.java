/*
 * Turns hardware key events in the code editor into cursor moves, selection changes, scrolling and
 * indentation. onKeyDown and onKeyMultiple work out the meta state once per event and pass it to
 * handleKey. handleKey opens the context menu on a centre press over a selection; otherwise
 * handleDpad picks a helper by key code and exact modifier set. Most move helpers choose between
 * extending and moving through isShiftPressed. Scrolling works in whole lines of
 * EditLayout.lineHeight and goes through ScrollHelper. When a key is handled, the sticky meta
 * state kept in the text is advanced. The cached reflective method and its support flag are static
 * and shared by all callers.
 */
package editor;

import app.util.AndroidVersion;
import app.util.SpannableBuffer;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;

import java.lang.reflect.Method;

final class SelectionKeyHelper {
	private static SelectionKeyHelper instance;
	private static final Object lock = new Object();
	private static Method resetMetaMethod;
	private static boolean resetMetaSupported;

	/**
	 * For example, an 800 px view with 16 px top and bottom padding gives 768.
	 */
	private static int getContentHeight(CodeEditView v) {
		return v.getHeight() - v.getPaddingTop() - v.getPaddingBottom();
	}

	static int getTopLine(CodeEditView v) {
		return v.getLayout().getLineForVertical(v.getScrollY());
	}

	/**
	 * Takes the line under the lower edge of the content area, so it can be a line that is only
	 * partly visible.
	 */
	static int getBottomLine(CodeEditView v) {
		return v.getLayout().getLineForVertical(v.getScrollY() + getContentHeight(v));
	}

	/**
	 * On API 19 and later the event-aware overload is used; earlier versions OR the text's sticky
	 * meta state with the event's own. Bits 0x200 and 0x400 are cleared, then normalizeMetaState
	 * adds the generic flag for any left or right modifier.
	 */
	@TargetApi(19)
	private static int getMetaState(SpannedText content, KeyEvent event) {
		int state = AndroidVersion.atLeastSdk19() ? MetaKeyKeyListener.getMetaState(content, event) : (MetaKeyKeyListener
				.getMetaState(content) | event.getMetaState());
		return KeyEvent.normalizeMetaState(state & ~0x600);
	}

	/**
	 * Rounds font spacing up, so 17.2 becomes 18.
	 */
	static int getLineHeight(CodeEditView v) {
		return (int) Math.ceil(v.getLayout().paint.getFontSpacing());
	}

	/**
	 * Created lazily on first call; there is no state per instance.
	 */
	static SelectionKeyHelper getInstance() {
		if (instance == null) {
			instance = new SelectionKeyHelper();
		}
		return instance;
	}

	/**
	 * Runs only while resetMetaSupported is true. resetLockedMeta is looked up once and cached,
	 * and any failure in the lookup or the call turns the flag off, so later calls skip
	 * reflection.
	 */
	private static void resetMeta(SpannableBuffer text) {
		if (resetMetaSupported) {
			try {
				if (resetMetaMethod == null) {
					resetMetaMethod = MetaKeyKeyListener.class.getDeclaredMethod("resetLockedMeta", Spannable.class);
					resetMetaMethod.setAccessible(true);
				}
				resetMetaMethod.invoke(null, text);
				resetMetaSupported = true;
			} catch (Throwable th) {
				resetMetaSupported = false;
			}
		}
	}

	/**
	 * With lineHeight 20 and scrollY 100, the top line is 5 and sits exactly at the edge, so top
	 * becomes 4 and count 1 scrolls to 80. At scrollY 0, top drops to -1 and false is returned.
	 */
	static boolean pageUp(CodeEditView v, int count) {
		EditLayout layout = v.getLayout();
		int scroll = v.getScrollY();
		int top = layout.getLineForVertical(scroll);
		if (top * layout.lineHeight == scroll) {
			top--;
		}
		if (top >= 0) {
			top = Math.max(top - count + 1, 0);
			ScrollHelper.scrollTo(v, v.getScrollX(), (int) (top * layout.lineHeight));
			return true;
		}
		return false;
	}

	/**
	 * Tab with shift or an existing selection indents the selection; otherwise a tab is inserted.
	 */
	private static boolean moveToStart(CodeEditView v, SpannedText content) {
		EditLayout layout = v.getLayout();
		return isShiftPressed(content) ? EditorRegistry.indentSelection(content, layout) : EditorRegistry.insertTab(content);
	}

	/**
	 * Shift+Tab: unindents the selection against the current layout.
	 */
	private static boolean moveToEnd(CodeEditView v, SpannedText content) {
		EditLayout layout = v.getLayout();
		return isShiftPressed(content) ? EditorRegistry.unindentSelection(content, layout) : EditorRegistry.unindentSelection(content, layout);
	}

	/**
	 * metaStateHasModifiers requires exactly the given modifier, so a combination such as
	 * Shift+Alt+Up matches no branch and falls through to false.
	 */
	private static boolean handleDpad(CodeEditView v, SpannedText content, int keyCode, int metaState) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			if (KeyEvent.metaStateHasNoModifiers(metaState)) {
				return moveUp(v, content);
			}
			else if (KeyEvent.metaStateHasModifiers(metaState, KeyEvent.META_ALT_ON)) {
				return moveToDocStart(content);
			}
			else if (KeyEvent.metaStateHasModifiers(metaState, KeyEvent.META_SHIFT_ON)) {
				return moveUp(v, content);
			}
			else if (KeyEvent.metaStateHasModifiers(metaState, KeyEvent.META_CTRL_ON)) {
				return pageUp(v, 1);
			}
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (KeyEvent.metaStateHasNoModifiers(metaState)) {
				return moveDown(v, content);
			}
			else if (KeyEvent.metaStateHasModifiers(metaState, KeyEvent.META_ALT_ON)) {
				return moveToDocEnd(content);
			}
			else if (KeyEvent.metaStateHasModifiers(metaState, KeyEvent.META_SHIFT_ON)) {
				return moveDown(v, content);
			}
			else if (KeyEvent.metaStateHasModifiers(metaState, KeyEvent.META_CTRL_ON)) {
				return pageDown(v, 1);
			}
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (KeyEvent.metaStateHasNoModifiers(metaState)) {
				return moveLeft(v, content);
			}
			else if (KeyEvent.metaStateHasModifiers(metaState, KeyEvent.META_CTRL_ON)) {
				return deleteWordLeft(v, content);
			}
			else if (KeyEvent.metaStateHasModifiers(metaState, KeyEvent.META_SHIFT_ON)) {
				return moveLeft(v, content);
			}
			else if (KeyEvent.metaStateHasModifiers(metaState, KeyEvent.META_ALT_ON)) {
				return moveLeftWord(v, content);
			}
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (KeyEvent.metaStateHasNoModifiers(metaState)) {
				return moveRight(v, content);
			}
			else if (KeyEvent.metaStateHasModifiers(metaState, KeyEvent.META_CTRL_ON)) {
				return deleteWordRight(v, content);
			}
			else if (KeyEvent.metaStateHasModifiers(metaState, KeyEvent.META_SHIFT_ON)) {
				return moveRight(v, content);
			}
			else if (KeyEvent.metaStateHasModifiers(metaState, KeyEvent.META_ALT_ON)) {
				return moveRightWord(v, content);
			}
			break;
		// Plain Page Down moves the cursor about one visible height; Alt jumps to the document
		// end.
		case KeyEvent.KEYCODE_PAGE_DOWN:
			if (KeyEvent.metaStateHasNoModifiers(metaState)) {
				return pageDownSelect(v, content);
			}
			else if (KeyEvent.metaStateHasModifiers(metaState, KeyEvent.META_ALT_ON)) {
				return moveToDocEnd(content);
			}
			break;
		case KeyEvent.KEYCODE_PAGE_UP:
			if (KeyEvent.metaStateHasNoModifiers(metaState)) {
				return pageUpSelect(v, content);
			}
			else if (KeyEvent.metaStateHasModifiers(metaState, KeyEvent.META_ALT_ON)) {
				return moveToDocStart(content);
			}
			break;
		// Plain Home goes to the line's left edge through moveLeftWord; Ctrl goes to the document
		// start.
		case KeyEvent.KEYCODE_MOVE_HOME:
			if (KeyEvent.metaStateHasNoModifiers(metaState)) {
				return moveLeftWord(v, content);
			}
			else if (KeyEvent.metaStateHasModifiers(metaState, KeyEvent.META_CTRL_ON)) {
				return moveToDocStart(content);
			}
			break;
		case KeyEvent.KEYCODE_MOVE_END:
			if (KeyEvent.metaStateHasNoModifiers(metaState)) {
				return moveRightWord(v, content);
			}
			else if (KeyEvent.metaStateHasModifiers(metaState, KeyEvent.META_CTRL_ON)) {
				return moveToDocEnd(content);
			}
			break;
		case KeyEvent.KEYCODE_TAB:
			if (KeyEvent.metaStateHasNoModifiers(metaState)) {
				return moveToStart(v, content);
			}
			else if (KeyEvent.metaStateHasModifiers(metaState, KeyEvent.META_SHIFT_ON)) {
				return moveToEnd(v, content);
			}
			break;
		}
		return false;
	}

	/**
	 * The context menu opens only on the first ACTION_DOWN of the centre key, with no modifiers
	 * and a non-empty selection; repeats fall through to normal dispatch.
	 */
	private static boolean handleKey(CodeEditView v, SpannedText content, int keyCode, int metaState, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && KeyEvent.metaStateHasNoModifiers(metaState) && event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0 && hasSelection(content)) {
			return v.showContextMenu();
		}
		return handleDpad(v, content, keyCode, metaState);
	}

	/**
	 * content must be a SpannableBuffer, or the cast throws; the meta adjustment runs only for
	 * handled keys.
	 */
	static boolean onKeyDown(CodeEditView view, SpannedText content, int keyCode, KeyEvent event) {
		int metaState = getMetaState(content, event);
		boolean ret = handleKey(view, content, keyCode, metaState, event);
		if (ret) {
			MetaKeyKeyListener.adjustMetaAfterKeypress(content);
			resetMeta((SpannableBuffer) content);
		}
		return ret;
	}

	/**
	 * Repeats handleKey for the repeat count and stops at the first unhandled repeat; one success
	 * is enough to return true. A count of 0 returns false.
	 */
	static boolean onKeyMultiple(CodeEditView view, SpannedText content, KeyEvent event) {
		int metaState = getMetaState(content, event);
		int keyCode = event.getKeyCode();
		if (keyCode != KeyEvent.KEYCODE_UNKNOWN && event.getAction() == KeyEvent.ACTION_MULTIPLE) {
			int count = event.getRepeatCount();
			boolean ret = false;
			for (int i = 0; i < count; i++) {
				if (handleKey(view, content, keyCode, metaState, event)) {
					ret = true;
				} else {
					break;
				}
			}
			if (ret) {
				MetaKeyKeyListener.adjustMetaAfterKeypress(content);
				resetMeta((SpannableBuffer) content);
			}
			return ret;
		}
		return false;
	}

	/**
	 * Only an active shift (state 1) counts here, not a locked one (state 2). An existing
	 * selection also counts, so plain arrows extend a selection instead of collapsing it.
	 */
	private static boolean isShiftPressed(SpannedText content) {
		if (MetaKeyKeyListener.getMetaState(content, KeyEvent.META_SHIFT_ON) == 1) {
			return true;
		}
		return hasSelection(content);
	}

	/**
	 * A selection whose end lies before its start, such as start 5 and end 3, counts as no
	 * selection.
	 */
	private static boolean hasSelection(SpannedText content) {
		int selectionStart = content.getSpanStart(Selection.SELECTION_START);
		int selectionEnd = content.getSpanStart(Selection.SELECTION_END);
		return selectionStart >= 0 && selectionEnd <= content.length() && selectionEnd > selectionStart;
	}

	/**
	 * With lineHeight 20, contentHeight 400, scrollY 0 and 100 lines, the bottom line is 20, and
	 * the view scrolls to 21*20-400 = 20 so that line ends at the bottom edge. The increment skips
	 * a line whose lower edge is already inside the view.
	 */
	static boolean pageDown(CodeEditView v, int count) {
		EditLayout layout = v.getLayout();
		int contentHeight = getContentHeight(v);
		int pageBottom = layout.getLineForVertical(v.getScrollY() + contentHeight);
		if ((pageBottom + 1) * layout.lineHeight < v.getScrollY() + contentHeight + 1) {
			pageBottom++;
		}
		int maxLine = layout.getLineCount() - 1;
		// Returns false once the bottom line lies past the last line, which leaves nothing to
		// scroll to.
		if (pageBottom <= maxLine) {
			pageBottom = Math.min(pageBottom + count - 1, maxLine);
			ScrollHelper.scrollTo(v, v.getScrollX(), (int) ((pageBottom + 1) * layout.lineHeight) - contentHeight);
			return true;
		}
		return false;
	}

	private static boolean moveLeft(CodeEditView v, SpannedText content) {
		EditLayout layout = v.getLayout();
		return isShiftPressed(content) ? EditorRegistry.extendLeft(content, layout) : EditorRegistry.moveLeft(content, layout);
	}

	private static boolean moveDown(CodeEditView v, SpannedText content) {
		EditLayout layout = v.getLayout();
		return isShiftPressed(content) ? EditorRegistry.extendDown(content, layout) : EditorRegistry.moveDown(content, layout);
	}

	private static boolean moveRight(CodeEditView v, SpannedText content) {
		EditLayout layout = v.getLayout();
		return isShiftPressed(content) ? EditorRegistry.extendRight(content, layout) : EditorRegistry.moveRight(content, layout);
	}

	private static boolean moveUp(CodeEditView v, SpannedText content) {
		EditLayout layout = v.getLayout();
		return isShiftPressed(content) ? EditorRegistry.extendUp(content, layout) : EditorRegistry.moveUp(content, layout);
	}

	/**
	 * Moves or extends to the layout's left edge, not to a word boundary.
	 */
	private static boolean moveLeftWord(CodeEditView v, SpannedText content) {
		EditLayout layout = v.getLayout();
		return isShiftPressed(content) ? EditorRegistry.extendToLeftEdge(content, layout) : EditorRegistry.moveToLeftEdge(content, layout);
	}

	private static boolean moveRightWord(CodeEditView v, SpannedText content) {
		EditLayout layout = v.getLayout();
		return isShiftPressed(content) ? EditorRegistry.extendToRightEdge(content, layout) : EditorRegistry.moveToRightEdge(content, layout);
	}

	/**
	 * Returns true in both branches, so the key is consumed even when the cursor is already at
	 * offset 0.
	 */
	private static boolean moveToDocStart(SpannedText content) {
		if (isShiftPressed(content)) {
			EditorRegistry.extendSelection(content, 0);
		} else {
			EditorRegistry.setSelection(content, 0, 0);
		}
		return true;
	}

	private static boolean moveToDocEnd(SpannedText content) {
		if (isShiftPressed(content)) {
			EditorRegistry.extendSelection(content, content.length());
		} else {
			int len = content.length();
			EditorRegistry.setSelection(content, len, len);
		}
		return true;
	}

	private static float cursorY(SpannedText view, EditLayout layout) {
		int cursor = view.getSpanStart(Selection.SELECTION_END);
		int line = layout.getLineForOffset(cursor);
		return line * layout.lineHeight;
	}

	/**
	 * Returns 0 when no part of the view is on screen; the paging loops then move exactly one
	 * line.
	 */
	private static int getVisibleHeight(CodeEditView v) {
		Rect visibleRegion = new Rect();
		if (v.getGlobalVisibleRect(visibleRegion)) {
			return visibleRegion.height();
		}
		return 0;
	}

	private static boolean pageUpSelect(CodeEditView v, SpannedText content) {
		EditLayout layout = v.getLayout();
		boolean shiftPressed = isShiftPressed(content);
		boolean moved = false;
		float extentY = cursorY(content, layout) - getVisibleHeight(v);

		do {
			int old = content.getSpanStart(Selection.SELECTION_END);
			if (shiftPressed) {
				EditorRegistry.extendUp(content, layout);
			} else {
				EditorRegistry.moveUp(content, layout);
			}
			if (content.getSpanStart(Selection.SELECTION_END) == old) {
				break;
			}
			moved = true;
		} while (cursorY(content, layout) > extentY);
		return moved;
	}

	private static boolean pageDownSelect(CodeEditView v, SpannedText content) {
		EditLayout layout = v.getLayout();
		boolean shiftPressed = isShiftPressed(content);
		boolean moved = false;
		// Mirror of pageUpSelect: the target lies one visible height below the cursor.
		float extentY = cursorY(content, layout) + getVisibleHeight(v);

		do {
			int old = content.getSpanStart(Selection.SELECTION_END);
			if (shiftPressed) {
				EditorRegistry.extendDown(content, layout);
			} else {
				EditorRegistry.moveDown(content, layout);
			}
			if (content.getSpanStart(Selection.SELECTION_END) == old) {
				break;
			}
			moved = true;
		} while (cursorY(content, layout) < extentY);
		return moved;
	}

	private static boolean deleteWordLeft(CodeEditView v, SpannedText content) {
		int selectionEnd = v.getSelectionEnd();
		// Points the view's word iterator at the selection end before asking for the preceding
		// word, extending when isShiftPressed holds.
		v.getWordIterator().setCharSequence(content, selectionEnd, selectionEnd);
		return EditorRegistry.moveToPrecedingWord(content, v.getWordIterator(), isShiftPressed(content));
	}

	private static boolean deleteWordRight(CodeEditView v, SpannedText content) {
		int selectionEnd = v.getSelectionEnd();
		v.getWordIterator().setCharSequence(content, selectionEnd, selectionEnd);
		return EditorRegistry.moveToFollowingWord(content, v.getWordIterator(), isShiftPressed(content));
	}
}
