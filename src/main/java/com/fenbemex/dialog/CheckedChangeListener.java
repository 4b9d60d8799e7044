/*
 * Copies a checkbox's state into the archive dialog's encryptNames setting and saves the options
 * at once, so each toggle is stored as it happens.
 */
package com.fenbemex.dialog;

import android.widget.CompoundButton;

final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final ArchiveDialog owner;

    CheckedChangeListener(ArchiveDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        ArchiveDialog dialog = this.owner;
        dialog.settings.encryptNames = checked;
        dialog.saveOptions();
    }
}
