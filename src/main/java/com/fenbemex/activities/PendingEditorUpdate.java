/*
 * Before each draw, resumes the editor only if it is paused. The flag is cleared before
 * postContent is called, so later draws do nothing until paused is set again.
 */
package com.fenbemex.activities;

import com.fenbemex.widgets.MiEditor;

// Editor callback that resumes a paused editor once.
final class PendingEditorUpdate implements MiEditor.PreDrawListener {

	private final TextEditorActivity activity;
	private final MiEditor editor;

	PendingEditorUpdate(TextEditorActivity activity, MiEditor editor) {
		this.activity = activity;
		this.editor = editor;
	}

	@Override
	public final void onPreDraw() {
		TextEditorActivity a = this.activity;
		MiEditor e = this.editor;
		if (e.paused) {
			e.paused = false;
			a.postContent(e);
		}
	}
}
