/*
 * Saves the archive dialog's options on any tap, whatever position was tapped.
 */
package com.fenbemex.dialog;

import android.view.View;
import android.widget.AdapterView;

final class ReloadClickListener implements AdapterView.OnItemClickListener {
    private final ArchiveDialog owner;

    ReloadClickListener(ArchiveDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.owner.saveOptions();
    }
}
