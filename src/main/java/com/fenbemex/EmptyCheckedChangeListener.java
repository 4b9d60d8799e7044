/*
 * Shared checked-change listener with an empty callback, for places that need a listener object
 * but no reaction to toggles.
 */
package com.fenbemex;

import android.widget.CompoundButton;

final class EmptyCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    static final CompoundButton.OnCheckedChangeListener INSTANCE = new EmptyCheckedChangeListener();

    private EmptyCheckedChangeListener() {
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
    }
}
