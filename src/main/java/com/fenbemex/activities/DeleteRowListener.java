package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import java.util.List;

/**
 * Shows a Yes/No confirmation for removing the column picked from a list dialog; on Yes,
 * RemoveColumnListener gets the editor, the key, the chosen column and both dialogs.
 */
final class DeleteRowListener implements View.OnClickListener {
    private final SQLiteEditorActivity activity;
    private final String key;
    private final List items;
    private final ListDialog dialog;

    DeleteRowListener(SQLiteEditorActivity activity,
                      String key,
                      List items,
                      ListDialog dialog) {
        this.activity = activity;
        this.key = key;
        this.items = items;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        final SQLiteEditorActivity activity = this.activity;
        final String key = this.key;
        final List items = this.items;
        final ListDialog dialog = this.dialog;
        // The view tag must be an Integer index into items, so a tag of 1 picks the second
        // ColumnInfo; any other tag type fails the cast, and an index outside the list throws.
        SQLiteEditorActivity.ColumnInfo item = (SQLiteEditorActivity.ColumnInfo) items.get((int) v.getTag());
        // The title appends the item's string form to the delete text.
        AlertDialog alertDialog = new AlertDialog(activity,
                ResourceHelper.getText(R.string.delete)
                        + " " + item,
                ResourceHelper.getText(R.string.are_you_sure));
        alertDialog.okListener = new RemoveColumnListener(activity, key, item, alertDialog, dialog);
        // Cancel uses the shared RemoveColumnDialogListener.INSTANCE rather than creating a
        // listener on every click.
        alertDialog.cancelListener = RemoveColumnDialogListener.INSTANCE;
        // With dismissOnOk off, the confirmation stays open after Yes; RemoveColumnListener holds
        // a reference to it.
        alertDialog.dismissOnOk = false;
        alertDialog
                .setOkTextRes(R.string.yes)
                .setCancelTextRes(R.string.no)
                .showForced();
    }
}
