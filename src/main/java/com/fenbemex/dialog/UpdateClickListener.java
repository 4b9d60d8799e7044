/*
 * Saves the archive dialog's options whenever an item is tapped, whatever its position.
 */
package com.fenbemex.dialog;

import android.view.View;
import android.widget.AdapterView;

final class UpdateClickListener implements AdapterView.OnItemClickListener {
    private final ArchiveDialog owner;

    UpdateClickListener(ArchiveDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.owner.saveOptions();
    }
}
