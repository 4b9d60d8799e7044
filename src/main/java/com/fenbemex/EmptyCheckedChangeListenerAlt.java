/*
 * A second shared checked-change listener, also with an empty callback, so toggling a box it is
 * attached to has no side effect.
 */
package com.fenbemex;

import android.widget.CompoundButton;

final class EmptyCheckedChangeListenerAlt implements CompoundButton.OnCheckedChangeListener {
    static final CompoundButton.OnCheckedChangeListener INSTANCE = new EmptyCheckedChangeListenerAlt();

    private EmptyCheckedChangeListenerAlt() {
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
    }
}
