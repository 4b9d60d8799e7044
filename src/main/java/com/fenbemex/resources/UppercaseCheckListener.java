/*
 * Listens on a check box and, on any change, checked or not, unchecks the sibling uppercase check
 * box through RenameHelper, using the re-entry flag it shares with its counterpart.
 */
package com.fenbemex.resources;

import android.widget.CompoundButton;

import java.util.concurrent.atomic.AtomicBoolean;

public final class UppercaseCheckListener implements CompoundButton.OnCheckedChangeListener {
    private final AtomicBoolean flag;

    public UppercaseCheckListener(AtomicBoolean flag) {
        this.flag = flag;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        RenameHelper.uncheckUppercase(this.flag, buttonView);
    }
}
