/*
 * Handles a tap in the table options popup by the id of the tapped ListItem: export opens a format
 * chooser, custom query opens a multi-line query box, and import opens a CSV file browser with
 * quote, separator and header options. Each branch wires its own listener: ExportTypeListener,
 * ExecuteSqlListener or CsvFileSelectionListener. The popup on the activity's helper is dismissed
 * after every tap, including ids that match no case.
 */
package com.fenbemex.activities;

import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.BrowseDialog;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Storages;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class TableOptionsItemListener implements AdapterView.OnItemClickListener {
    private final SQLiteEditorActivity activity;

    TableOptionsItemListener(SQLiteEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final SQLiteEditorActivity activity = this.activity;
        // The id is read from the adapter's ListItem, not from the position or row id arguments,
        // so reordering the menu entries does not change which branch runs.
        final int itemId = ((ListItem) parent.getAdapter().getItem(position)).id;
        switch (itemId) {
            case R.id.menu_export:
                final List<ListItem> listItems = new ArrayList<>();
                // Only one format is offered, CSV with id 0; ExportTypeListener is built with the
                // list dialog.
                listItems.add(new ListItem(0, null, "CSV"));
                final ListDialog listDialog = new ListDialog(activity,
                        ResourceHelper.getText(R.string.export), null);
                ListDialog exportDialog = listDialog
                        .setList(listItems,
                                new ExportTypeListener(activity, listDialog),
                                false);
                // With dismissOnItemClick off, the format list stays open after a choice.
                exportDialog.dismissOnItemClick = false;
                exportDialog
                        .setOkVisible(false)
                        .show();
                break;
            case R.id.menu_custom_query:
                AlertDialog alertDialog = new AlertDialog(activity,
                        ResourceHelper.getText(R.string.custom_query),
                        null);
                // Text class with the multi-line and IME multi-line flags lets the query span
                // several lines; the field itself is handed to ExecuteSqlListener.
                MiEditText customQueryText = alertDialog
                        .createAndAddEditText(R.string.enter_command,
                                ResourceHelper.getText(R.string.enter_command),
                                true,
                                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                                        InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE, null, null, null, -1, -1,
                                true, -1, null, false, false);
                // Five minimum lines give the box room for longer statements.
                customQueryText.setMinLines(5);
                alertDialog.okListener = new ExecuteSqlListener(activity, customQueryText);
                // Cancel uses the shared ExecuteSqlDialogListener.INSTANCE rather than a new
                // object per tap.
                alertDialog.cancelListener = ExecuteSqlDialogListener.INSTANCE;
                alertDialog
                        .setOkTextRes(R.string.execute)
                        .setCancelVisible(true)
                        .show();
                break;
            case R.id.menu_import:
                // The browser starts at the external storage path and is given the single
                // extension csv.
                BrowseDialog browseDialog = new BrowseDialog(activity,
                        ResourceHelper.getText(R.string.import1), Storages
                        .getExternalStoragePath(), false, false,
                        Arrays.asList("csv"));
                browseDialog.addRow(0);
                // Ids 101 and 102 tell the two fields apart; the enclosing character defaults to a
                // single quote and the separator to a comma, and LengthFilter(1) keeps each to one
                // character, so a semicolon can replace the comma but two characters cannot be
                // typed.
                MiEditText numberToMillion1 = browseDialog
                        .createAndAddEditText(101,
                                ResourceHelper.getText(R.string.enclosed_by), true,
                                InputType.TYPE_CLASS_TEXT, "\'", new InputFilter[]{
                                        new InputFilter.LengthFilter(1)}, null, -1, -1,
                                false, -1, null,
                                false, false);
                MiEditText numberToMillion2 = browseDialog
                        .createAndAddEditText(102,
                                ResourceHelper.getText(R.string.separator), true,
                                InputType.TYPE_CLASS_TEXT, ",", new InputFilter[]{
                                        new InputFilter.LengthFilter(1)}, null, -1, -1,
                                false, -1, null, false, false);
                browseDialog.rowContainer = null;
                // The header checkbox is added after rowContainer is cleared, so it is not created
                // inside that row.
                CheckBox header = browseDialog
                        .addCheckBoxFromRes(R.string.ignore_col_headers);
                // Both fields, the browser and the header checkbox are handed to
                // CsvFileSelectionListener, which is set as the browser's selection listener.
                browseDialog.selectionListener = new CsvFileSelectionListener(activity, numberToMillion1,
                        numberToMillion2, browseDialog, header);
                // OK is hidden, so selecting a file is the only step forward offered by the
                // dialog.
                browseDialog.setOkVisible(false).showForced();
        }
        // This call sits after the switch, so the popup closes for every option while the chosen
        // dialog opens.
        activity.helper.popup.dismiss();
    }
}
