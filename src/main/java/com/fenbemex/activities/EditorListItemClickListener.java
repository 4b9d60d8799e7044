/*
 * Forwards list item clicks to the activity's onListItemClick with the adapter view and position,
 * dropping the clicked view and row id.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.AdapterView;

final class EditorListItemClickListener implements AdapterView.OnItemClickListener {
    private final CodeEditorActivity activity;

    EditorListItemClickListener(CodeEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        this.activity.onListItemClick(adapterView, i);
    }
}
