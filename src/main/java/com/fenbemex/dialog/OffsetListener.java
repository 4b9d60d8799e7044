/*
 * Stores the tapped position plus one as the archive dialog's threadCount and saves the options,
 * so position 0 gives a threadCount of 1.
 */
package com.fenbemex.dialog;

import android.view.View;
import android.widget.AdapterView;

final class OffsetListener implements AdapterView.OnItemClickListener {
    private final ArchiveDialog owner;

    OffsetListener(ArchiveDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArchiveDialog dialog = this.owner;
        dialog.settings.threadCount = position + 1;
        dialog.saveOptions();
    }
}
