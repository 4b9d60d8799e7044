/*
 * Switches the activity to the editor picked from a popup list, then closes that popup.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.AdapterView;

import com.fenbemex.dialog.ListItem;

import editor.EventListener;

final class EditorItemClickListener implements AdapterView.OnItemClickListener {
    private final CodeEditorActivity activity;

    EditorItemClickListener(CodeEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // Each list item carries its editor in data slot 0. selectEditor gets false, and the popup
        // is dismissed only after the switch.
        this.activity.selectEditor((EventListener) ((ListItem) adapterView.getAdapter().getItem(i)).getData(0), false);
        this.activity.helper.popup.dismiss();
    }
}
