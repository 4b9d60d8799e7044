/*
 * Handles a click on the text editor's cancel control by first stopping the running search and
 * then leaving search mode for the editor given at construction.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.widgets.MiEditor;

final class CancelClickListener implements View.OnClickListener {
private final MiEditor editor;
private final TextEditorActivity activity;

CancelClickListener(final TextEditorActivity activity,
    final MiEditor editor) {
  super();
  this.activity = activity;
  this.editor = editor;
}

@Override
public final void onClick(View v) {
  final TextEditorActivity act = activity;
  final MiEditor editor = this.editor;

  act.stopSearching();
  act.exitSearch(editor);
}
}
