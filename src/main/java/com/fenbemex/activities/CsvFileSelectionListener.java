/*
 * Validates the CSV options before a picked file is used: when FormDialog.requireNonEmpty returns
 * true for the enclosed-by field or the separator field, the method returns at once, so the browse
 * dialog stays open and nothing starts. Otherwise it closes the dialog and runs a CsvImportTask
 * under a progress dialog, passing the file and the option widgets themselves rather than their
 * text.
 */
package com.fenbemex.activities;

import android.widget.CheckBox;

import com.fenbemex.ProgressDialogHelper;
import com.fenbemex.dialog.BrowseDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiEditText;

import java.util.Set;

final class CsvFileSelectionListener
        implements BrowseDialog.SelectionListener {
    final SQLiteEditorActivity activity;
    final MiEditText enclosedByInput;
    final MiEditText separatorInput;
    final BrowseDialog dialog;
    final CheckBox headerCheckBox;

    CsvFileSelectionListener(SQLiteEditorActivity activity, MiEditText enclosedByInput, MiEditText separatorInput, BrowseDialog dialog, CheckBox headerCheckBox) {
        this.activity = activity;
        this.enclosedByInput = enclosedByInput;
        this.separatorInput = separatorInput;
        this.dialog = dialog;
        this.headerCheckBox = headerCheckBox;
    }

    @Override
    public final void onItemSelected(FileInfo file) {
        // The enclosed-by field is checked before the separator, so at most one field is reported
        // per selection.
        if (FormDialog.requireNonEmpty(this.activity, this.enclosedByInput, R.string.enclosed_by)) {
            return;
        }
        if (FormDialog.requireNonEmpty(this.activity, this.separatorInput, R.string.separator)) {
            return;
        }
        // The browse dialog is dismissed before the progress dialog is shown.
        this.dialog.dismiss();
        ProgressDialogHelper.showProgressDialog(this.activity, true, true, new CsvImportTask(this, file, this.headerCheckBox, this.enclosedByInput, this.separatorInput));
    }

    /**
     * Confirming a multi-file selection does nothing; only a single item selection starts a task.
     */
    @Override
    public final void onSelectionConfirmed(Set<FileInfo> files) {
    }
}
