package com.fenbemex.activities;

import android.view.View;

import app.charset.CharsetInfo;

import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;

import editor.EventListener;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Reads the document again in the charset picked; the entry without one turns detection on.
 */
final class CodeEditorActivity$5 extends ListDialog.ItemListener {
	final CodeEditorActivity activity;
	private final List<ListItem> items;
	private final EventListener editor;

	CodeEditorActivity$5(CodeEditorActivity activity, List<ListItem> items, EventListener editor) {
		this.activity = activity;
		this.items = items;
		this.editor = editor;
	}

	@Override
	public void onItemClicked(View view, int position) {
		Charset charset = ((CharsetInfo) items.get(position).getData(0)).getCharset();
		editor.autoCharset = charset == null;
		if (charset != null) {
			editor.charset = charset;
		}
		activity.reload(editor);
	}
}
