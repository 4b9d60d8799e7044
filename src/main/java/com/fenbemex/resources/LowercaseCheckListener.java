/*
 * Listens on a check box and, on any change, checked or not, unchecks the sibling lowercase check
 * box through RenameHelper, sharing the re-entry flag with its counterpart.
 */
package com.fenbemex.resources;

import android.widget.CompoundButton;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LowercaseCheckListener implements CompoundButton.OnCheckedChangeListener {
    private final AtomicBoolean flag;

    public LowercaseCheckListener(AtomicBoolean flag) {
        this.flag = flag;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        RenameHelper.uncheckLowercase(this.flag, buttonView);
    }
}
