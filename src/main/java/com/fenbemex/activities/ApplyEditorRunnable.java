/*
 * Packages a findInPortions call with the flag set to true for one editor as a Runnable; the
 * activity and editor are fixed when it is built.
 */
package com.fenbemex.activities;

import com.fenbemex.widgets.MiEditor;

final class ApplyEditorRunnable implements Runnable {
  private final MiEditor editor;
  private final TextEditorActivity activity;
  
  ApplyEditorRunnable(final TextEditorActivity activity,
      final MiEditor editor) {
    super();
    this.activity = activity;
    this.editor = editor;
  }
  
  @Override
  public final void run() {
    activity.findInPortions(editor, true);
  }
}
