package com.fenbemex.activities;

import com.fenbemex.widgets.MiEditor;

// Posts the movement reset, moves the reader back by the delta and reloads the editor.
final class SeekProgressTask implements Runnable {

	private final TextEditorActivity$4 listener;
	private final MiEditor editor;
	private final long delta;

	SeekProgressTask(TextEditorActivity$4 listener, MiEditor editor, long delta) {
		this.listener = listener;
		this.editor = editor;
		this.delta = delta;
	}

	@Override
	public final void run() {
		TextEditorActivity$4 o = this.listener;
		MiEditor e = this.editor;
		long d = this.delta;
		// The reset is posted, so it runs after this task finishes the reload.
		o.owner.updateHandler.post(new SeekFinishTask(o, e));
		// The reader moves back by the delta; the flag tells whether the delta fits within the
		// current position.
		TextEditorActivity.updateReader(e, -d, d <= e.position);
		o.owner.loadPortion(e, 2, true);
	}
}
