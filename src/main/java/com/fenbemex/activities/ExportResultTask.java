/*
 * Reports the end of a CSV export. A null result shows a failed toast; a result deletes the temp
 * file, announces the new file through MediaNotifier and shows a done toast.
 */
package com.fenbemex.activities;

import app.util.AppUtils;
import com.fenbemex.MediaNotifier;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.test.R;

import java.io.File;

final class ExportResultTask implements Runnable {
  private final SQLiteEditorActivity activity;
  private final FileInfo result;
  private final File file;

  ExportResultTask(SQLiteEditorActivity activity, FileInfo resultInfo, File file) {
    this.activity = activity;
    result = resultInfo;
    this.file = file;
  }

  @Override
  public final void run() {
    SQLiteEditorActivity activity = this.activity;
    FileInfo result = this.result;
    File file = this.file;
    int toastMsg;
    // The temp file is kept when the upload returned no result.
    if (result == null) {
      toastMsg = R.string.failed;
    } else {
      FileSystemProvider.deleteRecursive(file);
      MediaNotifier.notifyAdded(result);
      toastMsg = R.string.done;
    }
    AppUtils.showToast(activity, toastMsg);
  }
}
