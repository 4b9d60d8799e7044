/*
 * Confirms the CSV export options dialog. The enclosing-character input and the separator input
 * must both be non-empty. Then the dialog is closed and a CsvExportTask is started through the
 * activity's progress dialog helper. The task gets the target path, the export source, the header
 * checkbox and both input widgets, plus the options dialog itself. The widgets themselves, not
 * their text, are handed over. Nothing is exported if either field is empty.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.CheckBox;

import com.fenbemex.ProgressDialogHelper;
import com.fenbemex.dialog.BrowseDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiEditText;

final class CsvExportOptionsListener implements View.OnClickListener {
    private final SQLiteEditorActivity activity;
    private final MiEditText enclosedByInput;
    private final MiEditText separatorInput;
    private final BrowseDialog optionsDialog;
    private final String path;
    private final SQLiteEditorActivity.ExportSource tableInfo;
    private final CheckBox headerCheckBox;

    CsvExportOptionsListener(SQLiteEditorActivity activity, MiEditText enclosedByInput, MiEditText separatorInput,
            BrowseDialog optionsDialog, String path, SQLiteEditorActivity.ExportSource tableInfo, CheckBox headerCheckBox) {
        this.activity = activity;
        this.enclosedByInput = enclosedByInput;
        this.separatorInput = separatorInput;
        this.optionsDialog = optionsDialog;
        this.path = path;
        this.tableInfo = tableInfo;
        this.headerCheckBox = headerCheckBox;
    }

    @Override
    public final void onClick(View view) {
        SQLiteEditorActivity activity = this.activity;
        MiEditText enclosedByInput = this.enclosedByInput;
        MiEditText separatorInput = this.separatorInput;
        BrowseDialog optionsDialog = this.optionsDialog;
        String path = this.path;
        SQLiteEditorActivity.ExportSource tableInfo = this.tableInfo;
        CheckBox headerCheckBox = this.headerCheckBox;
        // The separator is checked only once the enclosing input has passed.
        if (!FormDialog.isInputEmpty(activity, enclosedByInput, R.string.enclosed_by)
                && !FormDialog.isInputEmpty(activity, separatorInput, R.string.separator)) {
            // The options dialog is dismissed before the task starts, yet it is still passed to
            // the task.
            optionsDialog.dismiss();
            ProgressDialogHelper.showProgressDialog(activity, true, true,
                    new CsvExportTask(activity, path, tableInfo, headerCheckBox, enclosedByInput, separatorInput, optionsDialog));
        }
    }
}
