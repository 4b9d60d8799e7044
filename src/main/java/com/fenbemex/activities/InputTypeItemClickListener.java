/*
 * When an item is picked from the type list, this changes the input type of the activity's
 * default-value input and focuses it; nothing happens while defaultEdit is null.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.AdapterView;

final class InputTypeItemClickListener implements AdapterView.OnItemClickListener {
    private final SQLiteEditorActivity activity;

    InputTypeItemClickListener(SQLiteEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        SQLiteEditorActivity activity = this.activity;
        if (activity.defaultEdit != null) {
            // Position 1 maps to input type 2; every other position maps to 1.
            activity.defaultEdit.setInputType(position == 1 ? 2 : 1);
            activity.defaultEdit.focusInput();
        }
    }
}
