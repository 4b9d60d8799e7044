/*
 * Starts loading files into the text editor. It collects FileInfo entries from the intent with
 * resolveIntentFiles and logs the returned index. Unless the current thread was interrupted, it
 * then posts LoadInstancesRunnable on the work handler with the index, the intent, the list and
 * the thread.
 */
package com.fenbemex.activities;

import android.content.Intent;

import app.util.DebugLog;
import com.fenbemex.fileinfo.FileInfo;

import java.util.ArrayList;

final class TextIndexTask implements Runnable {
  private final TextEditorActivity activity;
  private final Intent intent;

  TextIndexTask(TextEditorActivity activity, Intent intent) {
    this.activity = activity;
    this.intent = intent;
  }

  @Override
  public final void run() {
    TextEditorActivity activity = this.activity;
    Intent intent = this.intent;
    Thread thread = Thread.currentThread();
    ArrayList<FileInfo> uris = new ArrayList<>();
    int index = TextEditorActivity.resolveIntentFiles(intent, uris, thread);
    DebugLog.logErrorFormat("TextEditorActivity", "INDEX", index);
    if (!thread.isInterrupted()) {
      activity.workHandler.post(new LoadInstancesRunnable(activity, index, intent, uris, thread));
    }
  }
}
