package com.fenbemex.activities;

import editor.CodeEditView;

/**
 * Copies cursor and selection state into a shared task and runs it once the reports have been
 * quiet for 300 ms.
 */
final class CursorStateListener implements CodeEditView.InfoListener {
    private final CodeEditorActivity.CursorUpdateTask state;

    CursorStateListener(CodeEditorActivity.CursorUpdateTask state) {
        this.state = state;
    }

    @Override
    public final void onCursorInfo(int ln, int col, int offset, int selStart, int selEnd, int scrBeg, int scrEnd) {
        final CodeEditorActivity.CursorUpdateTask task = state;
        task.cursorLine = ln;
        task.cursorColumn = col;
        task.cursorOffset = offset;
        task.selectionStart = selStart;
        task.selectionEnd = selEnd;
        task.visibleStart = scrBeg;
        task.visibleEnd = scrEnd;
        // Removing the pending run first means a burst of cursor moves triggers a single update
        // after the last one.
        task.activity.handler.removeCallbacks(task);
        task.activity.handler.postDelayed(task, 300);
    }
}
