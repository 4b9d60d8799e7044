/*
 * A shared, stateless check listener that saves the file-contents search option through
 * SearchDialog each time its checkbox is toggled.
 */
package com.fenbemex.dialog;

import android.widget.CompoundButton;

final class FileContentCheckListener implements CompoundButton.OnCheckedChangeListener {
    static final CompoundButton.OnCheckedChangeListener fileContentListener = new FileContentCheckListener();

    private FileContentCheckListener() {
    }

    @Override
    public final void onCheckedChanged(CompoundButton v, boolean checked) {
        SearchDialog.setFileContent(checked);
    }
}
