package com.fenbemex.activities;

import app.util.AppUtils;

final class FocusEditorRunnable implements Runnable {
  private final TextEditorActivity activity;
  
  FocusEditorRunnable(TextEditorActivity activity) {
    super();
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    TextEditorActivity act = activity;
    
    // Attaches the editor before the focus request so the keyboard targets an editable view.
    TextEditorActivity.resetLayout(act.editor, false);
    act.editor.requestFocus();
    AppUtils.updateKeyboard(act, act.editor, true);
  }
}
