/*
 * Calls updateProgress for its editor whenever the dialog it listens to is dismissed, whatever the
 * cause; the dialog argument is not used.
 */
package com.fenbemex.activities;

import android.content.DialogInterface;

import com.fenbemex.widgets.MiEditor;

final class SearchDismissListener implements DialogInterface.OnDismissListener {
  private final MiEditor editor;
  private final TextEditorActivity activity;
  
  SearchDismissListener(TextEditorActivity activity, MiEditor editor) {
    super();
    this.activity = activity;
    this.editor = editor;
  }
  
  @Override
  public final void onDismiss(DialogInterface dialog) {
    activity.updateProgress(editor);
  }
  
}
