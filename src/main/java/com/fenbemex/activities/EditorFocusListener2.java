/*
 * When an editor other than the activity's current one gains focus, the current editor drops focus
 * and the focused editor's scroll view becomes the selected page.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.widgets.MiEditor;

// OnFocusChangeListener that switches selected page when another editor gains focus.
final class EditorFocusListener2 implements View.OnFocusChangeListener {

	private final TextEditorActivity activity;

	EditorFocusListener2(TextEditorActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onFocusChange(View view, boolean hasFocus) {
		TextEditorActivity a = this.activity;
		// Focus loss, and focus coming back to the current editor, change nothing.
		if (hasFocus && view != a.editor) {
			a.editor.clearFocus();
			MiEditor next = (MiEditor) view;
			a.selectPage(next.getScrollView(), false);
		}
	}
}
