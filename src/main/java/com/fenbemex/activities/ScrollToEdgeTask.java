package com.fenbemex.activities;

import com.fenbemex.widgets.MiEditor;

// Runs one of two scroll actions on the editor's scroll view depending on the flag.
final class ScrollToEdgeTask implements Runnable {

	private final TextEditorActivity$3 owner;
	private final boolean toBottom;
	private final MiEditor editor;

	ScrollToEdgeTask(TextEditorActivity$3 owner, boolean toBottom, MiEditor editor) {
		this.owner = owner;
		this.toBottom = toBottom;
		this.editor = editor;
	}

	@Override
	public final void run() {
		TextEditorActivity$3 o = this.owner;
		boolean doScroll = this.toBottom;
		MiEditor e = this.editor;
		// The flag picks between two scroll helpers on the activity; the editor only supplies the
		// scroll view.
		if (doScroll) {
			o.val$i.closePage(e.getScrollView());
		} else {
			o.val$i.reload(e);
		}
	}
}
