/*
 * On click, opens the editor activity's rename dialog for the captured table, the same call
 * BrowseTableListener makes.
 */
package com.fenbemex.activities;

import android.view.View;

final class ShowTableListener implements View.OnClickListener {
    private final SQLiteEditorActivity activity;
    private final String table;

    ShowTableListener(SQLiteEditorActivity activity, String table) {
        this.activity = activity;
        this.table = table;
    }

    @Override
    public final void onClick(View v) {
        activity.showRenameDialog(table);
    }
}
