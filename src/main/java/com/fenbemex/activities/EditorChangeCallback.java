package com.fenbemex.activities;

import com.fenbemex.widgets.MiEditor;

/**
 * Keeps the bars in step with a page: a text or layout change updates the buttons, the open
 * search, the highlighting and the status line; reading the file moves the progress.
 */
final class EditorChangeCallback implements MiEditor.LayoutListener {
	private final TextEditorActivity activity;
	private final MiEditor editor;

	EditorChangeCallback(TextEditorActivity activity, MiEditor editor) {
		this.activity = activity;
		this.editor = editor;
	}

	@Override
	public final void onLayoutChanged() {
		activity.updateButtons(editor);
		TextEditorActivity.scheduleFind(activity, editor);
		activity.scheduleHighlight(editor);
		activity.scheduleStatusUpdate(editor);
	}

	@Override
	public final void onCursorMoved() {
		// The reader reports its position from the loading thread.
		activity.runOnUiThread(() -> activity.updateProgress(editor));
	}
}
