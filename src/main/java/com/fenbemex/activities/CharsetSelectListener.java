package com.fenbemex.activities;

import android.view.View;

import app.charset.CharsetInfo;

import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.widgets.MiEditor;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Reads the page again in the charset picked from the list; the entry without a charset turns
 * detection back on.
 */
final class CharsetSelectListener extends ListDialog.ItemListener {
	private final TextEditorActivity activity;
	private final List<ListItem> items;
	private final MiEditor editor;

	CharsetSelectListener(TextEditorActivity activity, List<ListItem> items, MiEditor editor) {
		this.activity = activity;
		this.items = items;
		this.editor = editor;
	}

	@Override
	public final void onItemClicked(View view, int index) {
		Charset charset = ((CharsetInfo) items.get(index).getData(0)).getCharset();
		// The saved "encoding" is what initEditor reads; an empty one means detect.
		activity.saveSettings(editor, charset != null ? charset.name() : "");
		activity.initEditor(editor);
		activity.reload(editor);
	}
}
