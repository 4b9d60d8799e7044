/*
 * Imports a CSV file into the activity's current table as a progress action. The stream opened
 * from the source FileInfo goes to SQLiteEditorActivity.importCsv, together with the checkbox
 * state and the first character of each of the separator and quote fields. The transaction is
 * marked successful only when the import returns, and endTransaction is called in every case, so a
 * transaction must already be open on the activity database before execute runs.
 */
package com.fenbemex.activities;

import android.widget.CheckBox;

import app.util.CommonUtils;
import com.fenbemex.ProgressDialogHelper;
import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.widgets.MiEditText;

import java.io.InputStream;

final class CsvImportTask implements ProgressDialogHelper.ProgressAction {
  private final CsvFileSelectionListener importer;
  private final FileInfo source;
  private final CheckBox checkBox;
  private final MiEditText separatorField;
  private final MiEditText quoteField;

  CsvImportTask(
      CsvFileSelectionListener importer,
      FileInfo source,
      CheckBox checkBox,
      MiEditText separatorField,
      MiEditText quoteField) {
    this.importer = importer;
    this.source = source;
    this.checkBox = checkBox;
    this.separatorField = separatorField;
    this.quoteField = quoteField;
  }

  @Override
  public final void execute(ProgressListener listener) {
    CsvFileSelectionListener importer = this.importer;
    FileInfo source = this.source;
    CheckBox checkBox = this.checkBox;
    MiEditText separatorField = this.separatorField;
    MiEditText quoteField = this.quoteField;
    InputStream in = null;
    try {
      in = source.openStream(0L);
      SQLiteEditorActivity.importCsv(
          importer.activity,
          in,
          importer.activity.state.tableName,
          checkBox.isChecked(),
          separatorField.getText().charAt(0),
          quoteField.getText().charAt(0));
      importer.activity.database.setTransactionSuccessful();
    } catch (Throwable th) {
      CommonUtils.closeQuietly(in);
    } finally {
      importer.activity.database.endTransaction();
    }
  }
}
