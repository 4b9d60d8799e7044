package com.fenbemex.activities;

import android.content.Intent;

import com.fenbemex.widgets.MiEditor;

// Runnable that either scrolls the editor's scroll view or hands the intent to the activity, based on the flag.
final class ScrollOrOpenTask implements Runnable {

	private final TextEditorActivity$3 owner;
	private final boolean exit;
	private final MiEditor editor;
	private final Intent intent;

	ScrollOrOpenTask(TextEditorActivity$3 owner, boolean exit, MiEditor editor, Intent intent) {
		this.owner = owner;
		this.exit = exit;
		this.editor = editor;
		this.intent = intent;
	}

	@Override
	public final void run() {
		// When the flag is false the scroll view is not used and only the intent is passed on.
		if (exit) {
			owner.activity.closePage(editor.getScrollView());
		} else {
			owner.activity.loadIntent(intent);
		}
	}
}
