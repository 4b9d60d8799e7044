/*
 * Confirm handler that removes the auto task at the captured position, saves the task list and
 * closes the list dialog.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.dialog.ListDialog;

final class RemoveItemListener implements View.OnClickListener {
    private final PreferenceActivity activity;
    private final int position;
    private final ListDialog dialog;

    RemoveItemListener(PreferenceActivity activity, int position, ListDialog dialog) {
        this.activity = activity;
        this.position = position;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        final PreferenceActivity activity = this.activity;
        final int position = this.position;
        final ListDialog dialog = this.dialog;
        // The entry is removed before saving so the saved list no longer contains it; the position
        // was captured when the confirmation opened, so the list must not have shifted since then.
        activity.getAutoTasks().remove(position);
        activity.saveAutoTasks();
        dialog.dismiss();
    }
}
