/*
 * Packages a findInPortions call with the flag set to false for one editor as a Runnable; both
 * references are fixed at construction, not looked up when it runs.
 */
package com.fenbemex.activities;

import com.fenbemex.widgets.MiEditor;

final class ClearEditorRunnable implements Runnable {
  private final MiEditor editor;
  private final TextEditorActivity activity;
  
  ClearEditorRunnable(final TextEditorActivity activity,
      final MiEditor editor) {
    super();
    this.activity = activity;
    this.editor = editor;
  }
  
  @Override
  public final void run() {
    activity.findInPortions(editor, false);
  }
}
