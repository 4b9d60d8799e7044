/*
 * On click, saves the editor: unsaved changes open the save-as dialog, and otherwise startSave
 * runs at once with the stored index.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.widgets.MiEditor;

final class ModeSwitchClickListener implements View.OnClickListener {
  private final MiEditor editor;
  private final boolean force;
  private final int index;
  private final TextEditorActivity activity;
  
  ModeSwitchClickListener(TextEditorActivity activity, MiEditor editor,
      final boolean force, final int index) {
    super();
    this.activity = activity;
    this.editor = editor;
    this.force = force;
    this.index = index;
  }
  
  @Override
  public final void onClick(View v) {
    TextEditorActivity act = activity;
    MiEditor editor = this.editor;
    boolean force = this.force;
    int index = this.index;
    
    // force reaches both paths, while index is used only by startSave and is dropped when the
    // dialog is shown.
    if (editor.changed) {
      act.showSaveAsDialog(editor, force);
    } else {
      act.startSave(editor, force, index);
    }
  }
}
