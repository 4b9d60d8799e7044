/*
 * Shared long-click listener that never consumes the event: returning false leaves the long press
 * unhandled by this view.
 */
package com.fenbemex;

import android.view.View;

final class NoOpLongClickListener implements View.OnLongClickListener {
    static final View.OnLongClickListener INSTANCE = new NoOpLongClickListener();

    private NoOpLongClickListener() {
    }

    @Override
    public final boolean onLongClick(View view) {
        return false;
    }
}
