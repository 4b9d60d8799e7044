/*
 * Opens the SQLite database named by an intent and loads its tables. It closes any open database
 * first, then takes the uri from the intent, or from the "mix.intent.uris" list when that list
 * holds exactly one entry. With no uri it shows a failed toast and goes back through
 * onBackPressed. Only files backed by FileSystemProvider are opened; any other file finishes the
 * activity. A failure to open is only logged, and loadTables still runs.
 */
package com.fenbemex.activities;

import android.content.Intent;
import android.net.Uri;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.IntentUtils;
import app.util.PathUtils;
import app.util.UriUtils;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.test.R;

import java.util.ArrayList;

final class DbOpenTask implements Runnable {
  private final SQLiteEditorActivity activity;
  private final Intent intent;

  DbOpenTask(SQLiteEditorActivity activity, Intent intent) {
    this.activity = activity;
    this.intent = intent;
  }

  @Override
  public final void run() {
    SQLiteEditorActivity activity = this.activity;
    Intent intent = this.intent;
    Thread thread = Thread.currentThread();

    activity.closeDatabase();

    Uri uri = IntentUtils.getUri(intent);

    ArrayList<String> uris = intent.getStringArrayListExtra("mix.intent.uris");
    if (uris != null && uris.size() > 0) {
      // A list with two or more uris is ignored, and the intent's own uri is kept.
      if (uris.size() == 1) {
        uri = UriUtils.toUri(uris.get(0));
      }
    }
    if (uri == null) {
      AppUtils.cancelToast();
      AppUtils.showToast(activity, R.string.failed);
      DebugLog.logErrorTag("SQLiteEditorActivity", "No file!");
      activity.handler.post(() -> activity.onBackPressed());
      return;
    }

    FileInfo item = BaseActivity.createFileInfo(intent, uri, false);
    // If the running thread was interrupted while the file info was being created, opening and
    // loading are both skipped.
    if (!thread.isInterrupted()) {
      if (!(item.provider instanceof FileSystemProvider)) {
        DebugLog.logErrorTag("SQLiteEditorActivity", "This uri is not supported!");
        AppUtils.cancelToast();
        AppUtils.showToast(activity, R.string.not_supported);
        activity.finish();
        return;
      }

      String path = item.getParentPath();
      String name = item.fileName;
      try {
        activity.dbHelper = new SQLiteEditorActivity.DatabaseHelper(path, name);

        activity.database = activity.dbHelper.getWritableDatabase();
      } catch (Throwable err) {
        DebugLog.logErrorFormat("SQLiteEditorActivity", "DbUri", PathUtils.getErrorMessage(err));
      }

      activity.loadTables(null);
    }
  }
}
