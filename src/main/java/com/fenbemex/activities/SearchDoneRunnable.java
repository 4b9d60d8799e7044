/*
 * Finishes a search on the UI thread, where SearchRunnable posts it. It reports no match, replaces
 * every match, or selects the current one, and then closes the activity's dialog. The search
 * thread is kept so that a replace-all loop can stop once that thread is interrupted.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.test.R;
import com.fenbemex.widgets.MiEditor;

import app.util.AppUtils;

final class SearchDoneRunnable implements Runnable {
  private final MiEditor editor;
  private final View anchor;
  private final Thread current;
  private final TextEditorActivity activity;
  
  SearchDoneRunnable(TextEditorActivity activity, MiEditor editor, Thread current,
      final View anchor) {
    super();
    this.activity = activity;
    this.editor = editor;
    this.current = current;
    this.anchor = anchor;
  }
  
  @Override
  public final void run() {
    final TextEditorActivity act = activity;
    final MiEditor editor = this.editor;
    final Thread current = this.current;
    final View anchor = this.anchor;
    // A null search skips straight to re-enabling the anchor and closing the dialog.
    if (editor.search != null) {
      // No matches left: the mode is cleared and the anchor is enabled again, so the dialog that
      // stays up can search again.
      if (editor.search.count() <= 0) {
        editor.search = null;
        
        AppUtils.showToast(act, Integer.valueOf(R.string.not_found));
        
        if (anchor != null) {
          anchor.setEnabled(true);
        }
        return;
      }
      
      if (editor.search.replaceAll) {
        // remaining holds the count at the start and is passed unchanged to every replaceCurrent
        // call.
        int remaining = editor.search != null ? editor.search.count() : 0;
        
        // The loop ends only when replaceCurrent lowers the count or clears search. An interrupt
        // returns without touching the anchor or the dialog.
        while (editor.search != null && editor.search.count() > 0) {
          if (current.isInterrupted()) return;
          
          act.replaceCurrent(editor, remaining);
        }
      } else {
        act.updateSearchMode(editor);
        act.selectCurrentMatch(editor);
      }
    }
    
    // The anchor is re-enabled only while the dialog is still up, just before that dialog is
    // dismissed.
    if (anchor != null && act.dialog != null && act.dialog.isShowing()) {
      anchor.setEnabled(true);
    }
    
    if (act.dialog != null && act.dialog.isShowing()) act.dialog.dismiss();
  }
}
