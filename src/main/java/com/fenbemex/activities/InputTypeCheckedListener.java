/*
 * When the watched box becomes checked, focus moves to the activity's default-value input if it
 * exists; unchecking, or a null defaultEdit, does nothing.
 */
package com.fenbemex.activities;

import android.widget.CompoundButton;

final class InputTypeCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final SQLiteEditorActivity activity;

    InputTypeCheckedListener(SQLiteEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        SQLiteEditorActivity activity = this.activity;
        if (checked && activity.defaultEdit != null) {
            activity.defaultEdit.focusInput();
        }
    }
}
