/*
 * Stores the tapped position unchanged as the archive dialog's blockSize and saves the options, so
 * position 0 gives a blockSize of 0.
 */
package com.fenbemex.dialog;

import android.view.View;
import android.widget.AdapterView;

final class ThreadCountListener implements AdapterView.OnItemClickListener {
    private final ArchiveDialog owner;

    ThreadCountListener(ArchiveDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArchiveDialog dialog = this.owner;
        dialog.settings.blockSize = position;
        dialog.saveOptions();
    }
}
