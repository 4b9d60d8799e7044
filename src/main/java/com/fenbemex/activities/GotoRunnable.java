/*
 * Moves an editor to a character offset or to the start of a line, depending on which radio button
 * is checked when it runs.
 */
package com.fenbemex.activities;

import android.widget.RadioGroup;

import com.fenbemex.test.R;
import com.fenbemex.widgets.MiEditor;

final class GotoRunnable implements Runnable {
  private final MiEditor editor;
  private final int position;
  private final RadioGroup radioGroup;
  private final TextEditorActivity activity;
  
  GotoRunnable(TextEditorActivity activity, RadioGroup radioGroup,
      MiEditor editor, final int position) {
    super();
    this.activity = activity;
    this.radioGroup = radioGroup;
    this.editor = editor;
    this.position = position;
  }
  
  @Override
  public final void run() {
    TextEditorActivity act = activity;
    RadioGroup radioGroup = this.radioGroup;
    MiEditor editor = this.editor;
    final int position = this.position;
    
    int selected = radioGroup.getCheckedRadioButtonId();
    
    // With highlighting on, the editor's own selection is moved and redrawn; otherwise the target
    // is stored in editor fields and loadPortion(editor, 3, true) reloads.
    if (selected == R.string.chars) {
      if (editor.highlighting) {
        editor.focusInput();
        editor.setSelection(position);
        editor.invalidate();
      } else {
        editor.lastEventTime = position;
        // Example: position 5000 with a charBuffer of length 1000 gives buffer 1300, so timestamp
        // becomes 3700; any position under 1300 clamps to 0.
        int buffer = (int) (editor.charBuffer.length * 1.3);
        editor.timestamp = Math.max(editor.lastEventTime - buffer, 0);
        act.loadPortion(editor, 3, true);
      }
    } else {
      if (editor.highlighting) {
        editor.focusInput();
        editor.setSelection(editor.getLineStartOffset(position));
        editor.invalidate();
      } else {
        // Without highlighting the line is not turned into an offset here; the number is stored in
        // cachedLine before loadPortion runs.
        editor.cachedLine = position;
        act.loadPortion(editor, 3, true);
      }
    }
  }
}
