/*
 * Calls setEditorEnabled with false for this editor on the listener's owner, as one queued step
 * that keeps no state of its own.
 */
package com.fenbemex.activities;

import com.fenbemex.widgets.MiEditor;

// Runnable posted by SeekProgressTask to end the movement state.
final class SeekFinishTask implements Runnable {

	private final TextEditorActivity$4 listener;
	private final MiEditor editor;

	SeekFinishTask(TextEditorActivity$4 listener, MiEditor editor) {
		this.listener = listener;
		this.editor = editor;
	}

	@Override
	public final void run() {
		TextEditorActivity$4 o = this.listener;
		MiEditor e = this.editor;
		o.owner.setEditorEnabled(e, false);
	}
}
