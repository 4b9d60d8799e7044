package com.fenbemex.dialog;

import android.view.View;
import android.widget.AdapterView;

/**
 * Re-evaluates the close button, then clears the owner's item list through updateButtonSeparator.
 */
final class ResetClickListener implements AdapterView.OnItemClickListener {
    private final ArchiveDialog owner;

    ResetClickListener(ArchiveDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArchiveDialog dialog = this.owner;
        dialog.updateCloseButton();
        dialog.updateButtonSeparator();
    }
}
