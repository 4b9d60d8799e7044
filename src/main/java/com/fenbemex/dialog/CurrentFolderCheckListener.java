/*
 * A shared, stateless check listener that saves the current-folder search option through
 * SearchDialog each time its checkbox is toggled.
 */
package com.fenbemex.dialog;

import android.widget.CompoundButton;

final class CurrentFolderCheckListener implements CompoundButton.OnCheckedChangeListener {
    static final CompoundButton.OnCheckedChangeListener currentFolderListener = new CurrentFolderCheckListener();

    private CurrentFolderCheckListener() {
    }

    @Override
    public final void onCheckedChanged(CompoundButton v, boolean checked) {
        SearchDialog.setCurrentFolder(checked);
    }
}
