/*
 * When the dialog it is attached to closes, asks the activity to update progress for the editor
 * given at construction; the dialog argument is not used.
 */
package com.fenbemex.activities;

import android.content.DialogInterface;

import com.fenbemex.widgets.MiEditor;

final class PanelDismissListener implements DialogInterface.OnDismissListener {
  private final MiEditor editor;
  private final TextEditorActivity activity;
  
  PanelDismissListener(TextEditorActivity activity, MiEditor editor) {
    super();
    this.activity = activity;
    this.editor = editor;
  }
  
  @Override
  public final void onDismiss(DialogInterface dialog) {
    activity.updateProgress(editor);
  }
  
}
