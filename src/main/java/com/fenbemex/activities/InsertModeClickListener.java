/*
 * Toggles the editor's hideCursor property and shows the matching mode label in the status view.
 */
package com.fenbemex.activities;

import android.view.View;

final class InsertModeClickListener implements View.OnClickListener {
    private final CodeEditorActivity activity;

    InsertModeClickListener(CodeEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.editor.getProps().hideCursor = !this.activity.editor.getProps().hideCursor;
        // The label is read after the toggle: true shows "▲INS" and false shows "▲OVR", so the
        // label follows the new value.
        this.activity.insertModeView.setText(this.activity.editor.getProps().hideCursor ? "▲INS" : "▲OVR");
    }
}
