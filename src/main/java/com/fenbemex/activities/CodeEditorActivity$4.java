package com.fenbemex.activities;

import android.view.View;

import app.util.WorkerThread;

import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;

import editor.EventListener;

import java.util.List;

/**
 * "Highlight as": colours the document again, off the UI thread, as the syntax picked.
 */
final class CodeEditorActivity$4 extends ListDialog.ItemListener {
	final CodeEditorActivity activity;
	private final List<ListItem> items;
	private final EventListener editor;

	CodeEditorActivity$4(CodeEditorActivity activity, List<ListItem> items, EventListener editor) {
		this.activity = activity;
		this.items = items;
		this.editor = editor;
	}

	@Override
	public void onItemClicked(View view, int position) {
		editor.progress.start();
		new WorkerThread(new SyntaxCheckTask(this, items.get(position), editor)).start();
	}
}
