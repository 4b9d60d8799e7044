package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.widgets.MiEditor;

/**
 * "No" in the save prompt: the changes are dropped; a closing page is closed, an open one goes
 * back to its saved text and loads the portion that was asked for.
 */
final class DiscardChangesListener implements View.OnClickListener {
	private final TextEditorActivity activity;
	private final boolean close;
	private final MiEditor editor;
	private final long offset;
	private final int mode;

	DiscardChangesListener(TextEditorActivity activity, boolean close, MiEditor editor, long offset, int mode) {
		this.activity = activity;
		this.close = close;
		this.editor = editor;
		this.offset = offset;
		this.mode = mode;
	}

	@Override
	public final void onClick(View v) {
		activity.closeOrRevert(close, editor, offset, mode);
	}
}
