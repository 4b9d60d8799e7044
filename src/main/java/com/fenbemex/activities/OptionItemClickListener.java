/*
 * Applies the input mode picked from a popup list to every open editor page, then closes the
 * popup.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.AdapterView;

import com.fenbemex.dialog.ListItem;
import com.fenbemex.widgets.MiEditor;
import com.fenbemex.widgets.MiScrollView;

import app.util.AppUtils;

final class OptionItemClickListener implements AdapterView.OnItemClickListener {
  private final TextEditorActivity activity;
  
  OptionItemClickListener(TextEditorActivity activity) {
    super();
    this.activity = activity;
  }
  
  @Override
  public final void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
    TextEditorActivity act = activity;
    // The mode is read from data slot 0 of the clicked ListItem and unboxed, so that slot must
    // hold a non-null Integer.
    int inputMode = ((Integer) ((ListItem) adapter.getAdapter().getItem(position)).getData(0));
    
    for (MiScrollView scroll : act.getPageAdapter().pages) {
      // Each page's tag is cast to MiEditor, so every page must carry its editor there.
      MiEditor editor = (MiEditor) scroll.tag;
      editor.inputMode = inputMode;
      act.saveSettings(editor, null);
      
      // Any mode other than 0 drops focus; below, mode 0 also gets its layout reset and mode 2
      // gets its highlighting reapplied.
      if (editor.inputMode != 0) {
        editor.clearFocus();
      }
      
      AppUtils.hideKeyboard(act);
      act.setEditorEnabled(editor, true);
      
      if (editor.inputMode == 0) {
        TextEditorActivity.resetLayout(editor, false);
      }
      
      if (editor.inputMode == 2) {
        TextEditorActivity.reapplyHighlight(editor);
      }
      
      act.scheduleHighlight(editor);
    }
    
    act.helper.popup.dismiss();
  }
  
}
