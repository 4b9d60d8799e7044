package com.fenbemex.activities;

import android.content.Intent;

import com.fenbemex.widgets.MiEditor;

// Runnable that either scrolls the editor's scroll view or hands the intent to the activity, based on the flag.
final class ScrollOrOpenTask implements Runnable {

	private final TextEditorActivity$3 owner;
	private final boolean toBottom;
	private final MiEditor editor;
	private final Intent intent;

	ScrollOrOpenTask(TextEditorActivity$3 owner, boolean toBottom, MiEditor editor, Intent intent) {
		this.owner = owner;
		this.toBottom = toBottom;
		this.editor = editor;
		this.intent = intent;
	}

	@Override
	public final void run() {
		TextEditorActivity$3 o = this.owner;
		boolean doScroll = this.toBottom;
		MiEditor e = this.editor;
		Intent i = this.intent;
		// When the flag is false the scroll view is not used and only the intent is passed on.
		if (doScroll) {
			o.val$i.closePage(e.getScrollView());
		} else {
			o.val$i.loadIntent(i);
		}
	}
}
