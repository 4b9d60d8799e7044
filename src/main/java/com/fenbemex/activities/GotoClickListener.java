/*
 * Turns the number typed in the go-to form into a zero-based target and hands it to GotoRunnable
 * on the activity's work handler.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.widgets.MiEditor;

final class GotoClickListener implements View.OnClickListener {
  private final MiEditor editor;
  private final RadioGroup radioGroup;
  private final TextEditorActivity activity;
  
  GotoClickListener(TextEditorActivity activity, RadioGroup radioGroup,
      MiEditor editor) {
    super();
    this.activity = activity;
    this.radioGroup = radioGroup;
    this.editor = editor;
  }
  
  @Override
  public final void onClick(final View view) {
    // the entered number is 1-based
    final int text = Integer.parseInt(((TextView) FormDialog.findViewFromGrandparent(view, 1234)).getText().toString()) - 1;
    
    // Typing 10 gives 9; text that is not an integer makes parseInt throw before anything is
    // posted. The jump itself runs 50 ms later on workHandler.
    activity.workHandler.postDelayed(new GotoRunnable(activity, radioGroup, editor, text), 50L);
  }
}
