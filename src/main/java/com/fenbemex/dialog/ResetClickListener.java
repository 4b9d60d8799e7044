package com.fenbemex.dialog;

import android.view.View;
import android.widget.AdapterView;

/**
 * Saves the options, then rebuilds the dictionary and word size lists through updateDictionaryCombos.
 */
final class ResetClickListener implements AdapterView.OnItemClickListener {
    private final ArchiveDialog owner;

    ResetClickListener(ArchiveDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArchiveDialog dialog = this.owner;
        dialog.saveOptions();
        dialog.updateDictionaryCombos();
    }
}
