/*
 * Opens editors for a batch of files, or for a new temporary text file, then refreshes the pager
 * and lets the window take touches again. A non-negative position selects the batch, and a
 * negative one creates the temp file through the storage resolved for its path. When the current
 * editor ends up in input mode 0, it is given focus and the keyboard 300 ms later.
 */
package com.fenbemex.activities;

import android.content.Intent;
import android.view.WindowManager;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import app.util.AppUtils;
import app.util.DebugLog;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

final class LoadInstancesRunnable implements Runnable {
  private final int position;
  private final Intent intent;
  private final TextEditorActivity activity;
  private final List instances;
  private final Thread thread;
  
  LoadInstancesRunnable(TextEditorActivity activity, final int position,
      final Intent intent, final List instances, final Thread thread) {
    super();
    this.activity = activity;
    this.position = position;
    this.intent = intent;
    this.instances = instances;
    this.thread = thread;
  }
  
  @Override
  public final void run() {
    final TextEditorActivity act = activity;
    final int position = this.position;
    final Intent intent = this.intent;
    final List instances = this.instances;
    final Thread thread = this.thread;
    
    // Files open in list order, and a failing one is logged while the rest still open. The given
    // thread is checked before each file; an interrupt returns at once, skipping the refresh and
    // touch restore below.
    if (position >= 0) {
      for (Object instance : instances) {
        if (!thread.isInterrupted()) {
          try {
            act.openEditor((FileInfo) instance, intent);
          } catch (Throwable th) {
            DebugLog.logErrorThrowable("TextEditorActivity", "LOAD_INSTANCE", th);
          }
        } else return;
      }
    } else {
      DebugLog.logErrorTag("TextEditorActivity", "New temp text");
      
      FileInfo file;
      
      try {
        // The new name is the new1 string plus ".txt" inside the temp directory.
        String path = AppUtils.joinPath(AppUtils.getTempPath(),
            ResourceHelper.getText(R.string.new1) + ".txt");
        
        final CloudService cloud = ArchiveResolver.resolveNoCreate(path);
        
        // The item is resolved from the path uploadBlock returns, not from the one requested.
        String tempPath = cloud.uploadBlock(path, null, new AtomicInteger(1), false);
        
        DebugLog.logErrorTag("TextEditorActivity", "Temp path > " + tempPath);
        
        file = cloud.resolveItem(tempPath, 0);
      } catch (Throwable th) {
        // Failing to create the file is logged and touch is allowed again.
        DebugLog.logErrorThrowable("TextEditorActivity", "LOAD_INSTANCE", th);
        act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        return;
      }
      
      // A null item is logged and the method returns, skipping the refresh and touch restore
      // below.
      if (file == null) {
        DebugLog.logWtfTag("TextEditorActivity", "File NULL!!");
        return;
      }
      
      // The new document is flagged changed as soon as its editor opens.
      act.openEditor(file, intent).changed = true;
    }
    
    // The refresh and the touch restore share one try, so if d() throws, the window flag stays
    // set.
    try {
      act.getPageAdapter().d();
      act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    } catch (Throwable th) {
      DebugLog.logErrorThrowable("TextEditorActivity", "U", th);
    }
    
    if (act.editor.inputMode == 0) {
      act.editor.postDelayed(new FocusEditorRunnable(act), 300L);
    }
  }
}
