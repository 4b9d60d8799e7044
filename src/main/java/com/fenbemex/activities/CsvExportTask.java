/*
 * Exports table rows to CSV as a progress action and uploads the result into the folder chosen in
 * a browse dialog. Rows are first written to a temp file under the app temp path by
 * SQLiteEditorActivity.writeRows, using the checkbox state and the separator and quote texts. The
 * folder's file source then opens an upload block, and the temp file is streamed into it through
 * StreamChunker and ItemSourceProvider. The result is passed to ExportResultTask on the activity
 * handler, which reports it and removes the temp file.
 */
package com.fenbemex.activities;

import android.widget.CheckBox;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import com.fenbemex.ProgressDialogHelper;
import com.fenbemex.ProgressListener;
import com.fenbemex.dialog.BrowseDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiEditText;

import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicInteger;

final class CsvExportTask implements ProgressDialogHelper.ProgressAction {
  private final SQLiteEditorActivity activity;
  private final String path;
  private final SQLiteEditorActivity.ExportSource options;
  private final CheckBox checkBox;
  private final MiEditText separatorField;
  private final MiEditText quoteField;
  private final BrowseDialog folder;

  CsvExportTask(
      SQLiteEditorActivity activity,
      String path,
      SQLiteEditorActivity.ExportSource options,
      CheckBox checkBox,
      MiEditText separatorField,
      MiEditText quoteField,
      BrowseDialog folder) {
    this.activity = activity;
    this.path = path;
    this.options = options;
    this.checkBox = checkBox;
    this.separatorField = separatorField;
    this.quoteField = quoteField;
    this.folder = folder;
  }

  @Override
  public final void execute(ProgressListener listener) {
    SQLiteEditorActivity activity = this.activity;
    String path = this.path;
    SQLiteEditorActivity.ExportSource options = this.options;
    CheckBox checkBox = this.checkBox;
    MiEditText separatorField = this.separatorField;
    MiEditText quoteField = this.quoteField;
    BrowseDialog folder = this.folder;
    OutputStream stream = null;
    OutputStreamWriter writer = null;
    String dateStamp;
    File tempFile;
    try {
      // The stamp is formatted in the system locale and becomes part of the target name, so a path
      // "notes" gives a name like notes-<stamp>.csv.
      dateStamp =
          new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", ResourceHelper.systemLocale)
              .format(System.currentTimeMillis());
      // The current time in milliseconds makes the temp file name differ between exports started
      // at different moments.
      tempFile = new File(AppUtils.getTempPath(), "tmp" + System.currentTimeMillis() + ".csv");
      // Write csv to temp file local
      stream = FileSystemProvider.openOutputStream(tempFile, false);
      writer = new OutputStreamWriter(stream);
      // Concatenating with "" turns each field's contents into the String that writeRows expects.
      SQLiteEditorActivity.writeRows(
          writer,
          options,
          checkBox.isChecked(),
          "" + separatorField.getText(),
          "" + quoteField.getText());
      // The rows are in the temp file only once the writer is closed.
      writer.close();
      String dest = AppUtils.joinPath(folder.currentPath, path + "-" + dateStamp + ".csv");
      // uploadChunk below is called once, starting at offset 0L, with the block id returned here.
      String blockId = folder.fileSource.uploadBlock(dest, null, new AtomicInteger(1), false);
      FileInfo source = FileSystemProvider.toFileInfo(tempFile);
      FileInfo out = folder.fileSource.uploadChunk(StreamChunker.of(new ItemSourceProvider(source)), 0L, blockId, null, null, true);
      // ExportResultTask runs on the activity handler, and a null out is reported there as a
      // failure.
      activity.handler.post(new ExportResultTask(activity, out, tempFile));
    } catch (Throwable ex) {
      CommonUtils.closeQuietly(writer);
      CommonUtils.closeQuietly(stream);
      DebugLog.logErrorTag("SQLiteEditorActivity", PathUtils.getErrorMessage(ex));
      AppUtils.showToast(activity, R.string.failed);
    }
  }
}
