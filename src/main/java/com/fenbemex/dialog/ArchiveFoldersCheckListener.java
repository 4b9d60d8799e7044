/*
 * A shared, stateless check listener that saves the archive-folders search option through
 * SearchDialog each time its checkbox is toggled.
 */
package com.fenbemex.dialog;

import android.widget.CompoundButton;

final class ArchiveFoldersCheckListener implements CompoundButton.OnCheckedChangeListener {
    static final CompoundButton.OnCheckedChangeListener archiveFoldersListener = new ArchiveFoldersCheckListener();

    private ArchiveFoldersCheckListener() {
    }

    @Override
    public final void onCheckedChanged(CompoundButton v, boolean checked) {
        SearchDialog.setArchiveFolders(checked);
    }
}
