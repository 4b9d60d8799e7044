package com.fenbemex.activities;

import android.view.View;

import app.util.Annotations;

import com.fenbemex.dialog.ListDialog;

import com.fenbemex.widgets.MiEditor;

import java.util.List;

/**
 * Sets the syntax the page is highlighted as, in the order the list was built from
 * Annotations.all(), saves it and highlights again.
 */
final class HighlightSelectListener extends ListDialog.ItemListener {
	private final TextEditorActivity activity;
	private final MiEditor editor;

	HighlightSelectListener(TextEditorActivity activity, MiEditor editor) {
		this.activity = activity;
		this.editor = editor;
	}

	@Override
	public final void onItemClicked(View view, int index) {
		List<List<String>> all = Annotations.all();
		editor.messages = all.get(index);
		activity.saveSettings(editor, null);
		TextEditorActivity.reapplyHighlight(editor);
		activity.scheduleHighlight(editor);
	}
}
