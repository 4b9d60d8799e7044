package com.fenbemex.activities;

import com.fenbemex.widgets.MiEditor;

// Runs one of two scroll actions on the editor's scroll view depending on the flag.
final class ScrollToEdgeTask implements Runnable {

	private final TextEditorActivity$3 owner;
	private final boolean exit;
	private final MiEditor editor;

	ScrollToEdgeTask(TextEditorActivity$3 owner, boolean exit, MiEditor editor) {
		this.owner = owner;
		this.exit = exit;
		this.editor = editor;
	}

	@Override
	public final void run() {
		// The flag picks between two scroll helpers on the activity; the editor only supplies the
		// scroll view.
		if (exit) {
			owner.activity.closePage(editor.getScrollView());
		} else {
			owner.activity.reload(editor);
		}
	}
}
