/*
 * Handles the confirm button of the column form by building one column definition and running it,
 * either as ALTER TABLE ... ADD COLUMN on an existing table or as CREATE TABLE IF NOT EXISTS for a
 * new one. The definition is the quoted name, the chosen type, the option and checkbox labels when
 * ticked, and an optional DEFAULT literal, each followed by a space. On success a done toast
 * appears, this dialog and any parent form close, and the table list or the shown table is
 * reloaded. On failure the returned error is toasted and the dialogs stay open.
 */
package com.fenbemex.activities;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiCombo;
import com.fenbemex.widgets.MiEditText;

import app.util.AppUtils;
import app.util.CommonUtils;

final class CreateOrAlterColumnListener implements View.OnClickListener {
    private final SQLiteEditorActivity activity;
    /**
     * When true, every click is ignored and nothing is checked or run.
     */
    private final boolean ignoreClick;
    private final MiEditText nameInput;
    private final CheckBox checkBox;
    private final MiCombo typeCombo;
    private final CheckBox optionCheckBox;
    /**
     * Chooses CREATE TABLE for a new table instead of ALTER TABLE on tableName.
     */
    private final boolean createTable;
    private final String tableName;
    private final AlertDialog dialog;
    /**
     * May be null; it is dismissed only when present.
     */
    private final FormDialog parentDialog;

    CreateOrAlterColumnListener(SQLiteEditorActivity activity, boolean ignoreClick, MiEditText nameInput, CheckBox checkBox,
            MiCombo typeCombo, CheckBox optionCheckBox, boolean createTable, String tableName,
            AlertDialog dialog, FormDialog parentDialog) {
        this.activity = activity;
        this.ignoreClick = ignoreClick;
        this.nameInput = nameInput;
        this.checkBox = checkBox;
        this.typeCombo = typeCombo;
        this.optionCheckBox = optionCheckBox;
        this.createTable = createTable;
        this.tableName = tableName;
        this.dialog = dialog;
        this.parentDialog = parentDialog;
    }

    @Override
    public final void onClick(View view) {
        SQLiteEditorActivity activity = this.activity;
        boolean ignoreClick = this.ignoreClick;
        MiEditText nameInput = this.nameInput;
        CheckBox checkBox = this.checkBox;
        MiCombo typeCombo = this.typeCombo;
        CheckBox optionCheckBox = this.optionCheckBox;
        boolean createTable = this.createTable;
        String tableName = this.tableName;
        AlertDialog dialog = this.dialog;
        FormDialog parentDialog = this.parentDialog;
        // The checks stop at the first failure, and activity.defaultEdit has to be non-empty only
        // while checkBox is ticked.
        if (!ignoreClick && !FormDialog.isInputEmpty(activity, nameInput, R.string.enter_name)
                && (!checkBox.isChecked() || !FormDialog.isInputEmpty(activity, activity.defaultEdit, R.string.def))) {
            // The default is read from the view found under the def key in the clicked view; when
            // it is empty, no DEFAULT clause is added. For example, ALTER mode on table people,
            // name age, type INTEGER, no boxes ticked and default 0 gives ALTER TABLE 'people' ADD
            // COLUMN 'age' INTEGER DEFAULT '0' .
            EditText defaultInput = (EditText) FormDialog.findView(view, R.string.def);
            // Quotes are doubled so the default value stays a single SQL string literal
            // Run as a statement: a schema change made that way also drops the cached "SELECT *" of the table.
            String error = activity.executeStatements(new String[]{String.format(!createTable ? "ALTER TABLE '%s' ADD COLUMN %s"
                    : "CREATE TABLE IF NOT EXISTS '%s' ( %s )", tableName,
                    new StringBuilder("'").append((Object) nameInput.getText()).append("' ").append(typeCombo.getSelectedItem())
                    .append(" ").append(optionCheckBox.isChecked() ? optionCheckBox.getText() + " " : "")
                    .append(checkBox.isChecked() ? checkBox.getText() + " " : "")
                    .append(!TextUtils.isEmpty(defaultInput.getText())
                            ? "DEFAULT '" + defaultInput.getText().toString().replace("'", "''") + "' " : "").toString())});
            // A null result means success; any other value is the message shown to the user.
            if (error == null) {
                AppUtils.cancelToast();
                AppUtils.showToast(activity, Integer.valueOf(R.string.done));
                dialog.dismiss();
                if (parentDialog != null) {
                    parentDialog.dismiss();
                }
                // A new table needs the table list read again, given its name.
                if (createTable) {
                    activity.loadTables(tableName);
                    return;
                }
                // After an ALTER, the rows are reloaded only when the altered table is the one in
                // the activity state; otherwise nothing more happens.
                if (tableName.equals(activity.state.tableName)) {
                    activity.reloadCurrentTable();
                    return;
                }
            } else {
                AppUtils.cancelToast();
                AppUtils.showToast(activity, error);
            }
        }
    }
}
