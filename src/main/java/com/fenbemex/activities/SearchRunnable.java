/*
 * Carries out the search described by the editor's current search state, then posts
 * SearchDoneRunnable to the editor together with this thread. Replace-all without highlighting is
 * handled entirely here: the file is rewritten, the reading offsets are recomputed, the editor is
 * reloaded, and nothing is posted. Any failure is logged and reported with a failed toast.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.AppImpl;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiEditor;

import app.util.AppUtils;
import app.util.DebugLog;

import java.util.regex.Pattern;

final class SearchRunnable implements Runnable {
  private final MiEditor editor;
  private final View anchor;
  private final TextEditorActivity activity;
  
  SearchRunnable(TextEditorActivity activity, MiEditor editor, View anchor) {
    super();
    this.activity = activity;
    this.editor = editor;
    this.anchor = anchor;
  }
  
  @Override
  public final void run() {
    TextEditorActivity act = activity;
    MiEditor editor = this.editor;
    View anchor = this.anchor;
    
    Thread current = Thread.currentThread();
    
    try {
      // editor.search must be set whenever highlighting is off, because replaceAll is read from it
      // here.
      if (!editor.highlighting && editor.search.replaceAll) {
        Pattern key = editor.search.pattern;
        String text = editor.search.replacement;
        
        // The pattern and replacement are copied out before the search state is cleared and
        // dropped.
        editor.search.clear();
        editor.search = null;
        
        // Appending nanoTime to the document path gives a separate path for the rewritten content.
        String path = editor.document.path + System.nanoTime();
        
        long position = TextEditorActivity.replaceInFile(editor, path, key, text);
        
        TextEditorActivity.finishSave(editor, path, editor.keepScroll && AppImpl.storage.isOutsideStorages(editor.document.path,
            false), false);
        
        long offset = editor.timestamp - editor.lastScrollX + editor.getSelectionStart();
        
        offset = Math.max(offset, 0);
        
        // Example: replaceInFile returns 800 and offset is 3100, so lastEventTime is 800. With a
        // charBuffer of length 1000, buffer is 1300 and timestamp clamps to 0.
        editor.lastEventTime = Math.min(position, offset);
        
        int buffer = (int) (editor.charBuffer.length * 1.3);
        
        editor.timestamp = Math.max(editor.lastEventTime - buffer, 0);
        
        act.reload(editor);
        
        AppUtils.showToast(act, Integer.valueOf(R.string.done));
        
        return;
      } else if (!editor.highlighting) act.findInPortions(editor, true);
      else TextEditorActivity.findMatches(editor, editor.getText(), editor.getSelectionStart());
      
      // Both non-replace paths reach this point. The done runnable gets this thread so its replace
      // loop can check for interruption.
      editor.post(new SearchDoneRunnable(act, editor, current, anchor));
    } catch (Throwable ex) {
      DebugLog.logErrorException("TextEditorActivity", ex);
      AppUtils.showToast(act, Integer.valueOf(R.string.failed));
    }
  }
}
