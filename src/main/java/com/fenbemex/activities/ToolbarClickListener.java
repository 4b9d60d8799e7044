/*
 * Routes toolbar button clicks in the SQLite editor by view id: back, table navigation popup,
 * filter, overflow menu and insert row. The navigation branch builds a popup listing every table
 * plus a final new-table entry, then shows it anchored to the tapped button.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

import java.util.ArrayList;
import java.util.List;

final class ToolbarClickListener implements View.OnClickListener {
    private final SQLiteEditorActivity activity;

    ToolbarClickListener(SQLiteEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        final SQLiteEditorActivity editorActivity = this.activity;
        switch (view.getId()) {
            case R.id.toggle:
                editorActivity.onBackPressed();
                return;
            case R.id.navigation:
                List<ListItem> tables = new ArrayList<>();
                // Each table gets its list position as both id and tag, so with tables a, b and c
                // the ids are 0, 1 and 2, and the new-table entry gets 3.
                int i = 0;
                for (String table : editorActivity.tableNames) {
                    tables.add(new ListItem(i, null, table, new Object[]{i}));
                    ++i;
                }
                final ListItem newTableItem =
                        new ListItem(i, Theme.getDrawable(R.drawable.button_add,
                                Theme.getFlag("TINT_POPUP_ICONS")),
                                ResourceHelper.getText(R.string.new_table),
                                new Object[]{i});
                // The new-table entry is the only item added with enabled set to false.
                newTableItem.enabled = false;
                tables.add(newTableItem);
                MenuItemAdapter adapter = new MenuItemAdapter<>(editorActivity, tables, 0, 0);
                // The edit icon goes to TagClickListener and row taps go to
                // NewTableItemClickListener; both are built with the editor.
                adapter.setIconDrawable(new TagClickListener(editorActivity),
                        Theme.loadDrawable(R.drawable.icon_edit, false, true), R.string.edit);
                // Listener and adapter are set before showAt, so the popup opens with both in
                // place.
                editorActivity.helper.setOnItemClickListener(new NewTableItemClickListener(editorActivity));
                editorActivity.helper.setAdapter(adapter, 0);
                editorActivity.helper.showAt(view);
                return;
            case R.id.filter:
                editorActivity.showFilterDialog();
                return;
            case R.id.overflow:
                editorActivity.showOverflowMenu();
                return;
            case R.id.insert:
                // Insert opens the row dialog with null and three zeros; ids that match no case do
                // nothing.
                editorActivity.showRowDialog(null, 0, 0, 0);
        }
    }
}
