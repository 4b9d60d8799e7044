/*
 * Handles a click on the search panel's close control by calling stopSearching and then exitSearch
 * on the activity for the editor given at construction; the clicked view is ignored.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.widgets.MiEditor;

final class ClosePanelClickListener implements View.OnClickListener {
private final MiEditor editor;
private final TextEditorActivity activity;

ClosePanelClickListener(final TextEditorActivity activity,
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
