/*
 * Handles scroll changes of one editor: it drops cached line starts on vertical moves and repaints
 * at once on horizontal moves, or otherwise schedules status and highlight updates. It then checks
 * whether the scroll reached an edge that should load the previous portion (mode 1) or the next
 * (mode 2). The new offset goes to the activity's openId. If the editor can undo, confirmSave runs
 * first; otherwise timestamp takes openId and loadPortion runs.
 */
package com.fenbemex.activities;

import com.fenbemex.widgets.MiEditor;
import com.fenbemex.widgets.MiScrollView;

// Reacts to editor scrolling: refreshes the view and loads the previous or next portion when the scroll reaches an edge.
final class EditorScrollListener implements MiScrollView.OnScrollChangedListener {

	private final TextEditorActivity activity;
	private final MiEditor editor;

	EditorScrollListener(TextEditorActivity activity, MiEditor editor) {
		this.activity = activity;
		this.editor = editor;
	}

	@Override
	public final void onScrolled(int newX, int newY, int prevX, int prevY) {
		TextEditorActivity a = this.activity;
		MiEditor e = this.editor;

		e.lastInvalidate = System.currentTimeMillis();

		if (newY != prevY) {
			e.lineStarts = null;
		}

		if (prevX == newX) {
			a.scheduleStatusUpdate(e);
			a.scheduleHighlight(e);
		} else {
			e.lastInvalidate = 0;
			e.invalidate();
		}

		// No portion switch happens while text is selected or autoSave is set.
		if (e.hasSelection() || e.autoSave) {
			return;
		}

		int mode = 0;
		if (e.getScrollView().isScrollThumbShown() && newX != prevX) {
			if (e.getScrollView().getHScrollX() != 0 || e.timestamp <= e.lastScrollX) {
				if (!e.keepScroll && e.getRight() == (e.getScrollView().getHScrollX() + e.getScrollView().getWidth())) {
					a.openId = e.timestamp;
					mode = 2;
				}
			} else {
				// Example: timestamp 5000, lastScrollX 1000 and charBuffer length 2000 give openId
				// 2000; the result never drops below zero.
				a.openId = Math.max(0, (e.timestamp - e.lastScrollX) - e.charBuffer.length);
				mode = 1;
			}
		} else if (newY != prevY) {
			if (e.getScrollView().getScrollY() != 0 || e.timestamp <= e.lastScrollX) {
				if (!e.keepScroll && e.getBottom() == (e.getScrollView().getScrollY() + e.getScrollView().getHeight())) {
					a.openId = e.timestamp;
					mode = 2;
				}
			} else {
				a.openId = Math.max(0, (e.timestamp - e.lastScrollX) - e.charBuffer.length);
				mode = 1;
			}
		}

		if (mode != 0) {
			if (e.canUndo()) {
				a.confirmSave(e, false, a.openId, mode);
			} else {
				e.timestamp = a.openId;
				a.loadPortion(e, mode, true);
			}
		}
	}
}
