/*
 * Provides one shared check-change listener that ignores every change; show attaches it to the
 * capitalize check box.
 */
package com.fenbemex.resources;

import android.widget.CompoundButton;

public final class NoOpCheckListener implements CompoundButton.OnCheckedChangeListener {
    public static final CompoundButton.OnCheckedChangeListener INSTANCE = new NoOpCheckListener();

    private NoOpCheckListener() {
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        RenameHelper.doNothing();
    }
}
