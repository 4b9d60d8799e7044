/*
 * Stores the tapped list position directly as the archive dialog's encryption setting and saves
 * the options, so the list order must match the encryption values.
 */
package com.fenbemex.dialog;

import android.view.View;
import android.widget.AdapterView;

final class ItemIndexListener implements AdapterView.OnItemClickListener {
    private final ArchiveDialog owner;

    ItemIndexListener(ArchiveDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArchiveDialog dialog = this.owner;
        dialog.settings.encryption = position;
        dialog.saveOptions();
    }
}
