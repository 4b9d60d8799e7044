/*
 * Copies each cursor and selection update from the editor into a shared CursorUpdateTask, then
 * reschedules that task on the activity handler 300 ms later. A burst of updates therefore runs
 * the task once, after the updates stop.
 */
package com.fenbemex.activities;

import editor.CodeEditView;

final class CursorStateListener implements CodeEditView.InfoListener {
    private final CodeEditorActivity.CursorUpdateTask state;

    CursorStateListener(CodeEditorActivity.CursorUpdateTask state) {
        this.state = state;
    }

    @Override
    public final void onInfoUpdate(int line, int column, int selectionLength, int selectedLines, int lineCount, int offset, int textLength) {
        final CodeEditorActivity.CursorUpdateTask task = state;
        task.line = line;
        task.column = column;
        task.selectionLength = selectionLength;
        task.selectedLines = selectedLines;
        task.lineCount = lineCount;
        task.offset = offset;
        task.textLength = textLength;
        // Removing the pending post first keeps only one run queued, and each new update pushes
        // that run back by another 300 ms.
        task.activity.handler.removeCallbacks(task);
        task.activity.handler.postDelayed(task, 300);
    }
}
